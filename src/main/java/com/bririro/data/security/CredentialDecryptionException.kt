package com.bririro.data.security

/** A stored source password could not be decrypted (e.g. the key was lost with a backup restore). */
class CredentialDecryptionException(message: String? = null, cause: Throwable? = null) : Exception(message, cause)
