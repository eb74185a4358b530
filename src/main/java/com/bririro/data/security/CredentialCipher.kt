/*
 * Turns source passwords into stored strings and back with AES-GCM under a 256-bit key. The key is
 * generated on first use and kept Base64-encoded in its own preferences file, apart from the
 * settings store. encrypt and decrypt share the lazily loaded key, so whichever runs first creates
 * and saves it. A value can only be read back with the key it was written under.
 */
package com.bririro.data.security

import android.content.Context
import android.util.Base64
import java.security.GeneralSecurityException
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Encrypts stored source passwords (AES-GCM) with a key kept in the app's private preferences.
 * Stored values are "iv:ciphertext" in Base64; one that cannot be decrypted throws
 * [CredentialDecryptionException].
 */
class CredentialCipher(context: Context) {
    private val prefs = context.getSharedPreferences("credential_key", Context.MODE_PRIVATE)

    /**
     * A stored key is decoded and reused. Otherwise 32 random bytes are generated and saved before
     * first use, so later calls and later runs get the same key.
     */
    private val key: SecretKeySpec by lazy {
        val stored = prefs.getString(KEY_NAME, null)
        val bytes = stored?.let { Base64.decode(it, Base64.NO_WRAP) } ?: ByteArray(KEY_BYTES).also {
            SecureRandom().nextBytes(it)
            prefs.edit().putString(KEY_NAME, Base64.encodeToString(it, Base64.NO_WRAP)).apply()
        }
        SecretKeySpec(bytes, "AES")
    }

    fun encrypt(plain: String): String {
        // Empty maps to empty without touching the key, so an unset password stays "" both ways.
        if (plain.isEmpty()) return ""
        // A fresh random 12-byte IV is drawn on every call, so the same password gives a different
        // stored string each time, and no IV is reused under the key.
        val iv = ByteArray(IV_BYTES).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORMATION).apply { init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(TAG_BITS, iv)) }
        val sealed = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(iv, Base64.NO_WRAP) + ":" + Base64.encodeToString(sealed, Base64.NO_WRAP)
    }

    fun decrypt(stored: String): String {
        if (stored.isEmpty()) return ""
        try {
            // Splits at the first colon; Base64 never contains one. A string with no colon yields
            // a single part, and destructuring the second then throws IndexOutOfBoundsException,
            // which is caught below. Invalid Base64 throws IllegalArgumentException.
            val (iv, sealed) = stored.split(':', limit = 2).map { Base64.decode(it, Base64.NO_WRAP) }
            val cipher = Cipher.getInstance(TRANSFORMATION).apply { init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, iv)) }
            return String(cipher.doFinal(sealed), Charsets.UTF_8)
        } catch (e: GeneralSecurityException) {
            // A wrong key or altered text fails GCM's tag check here.
            throw CredentialDecryptionException("Stored credentials could not be decrypted", e)
        } catch (e: IllegalArgumentException) {
            throw CredentialDecryptionException("Stored credentials are malformed", e)
        } catch (e: IndexOutOfBoundsException) {
            throw CredentialDecryptionException("Stored credentials are malformed", e)
        }
    }

    private companion object {
        const val KEY_NAME = "aes_key"
        const val KEY_BYTES = 32
        const val IV_BYTES = 12
        /**
         * doFinal appends a 16-byte tag to the ciphertext on encrypt and checks it on decrypt.
         */
        const val TAG_BITS = 128
        const val TRANSFORMATION = "AES/GCM/NoPadding"
    }
}
