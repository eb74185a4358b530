/*
 * The same type test as a predicate: CredentialDecryptionException instances match, while null and
 * other throwables do not.
 */
package com.bririro.app.ui.screens.provider

import com.bririro.data.security.CredentialDecryptionException

object StalkerLoginCredentialDecryptionFinder : kotlin.jvm.functions.Function1<Any?, Boolean> {
    override fun invoke(p1: Any?): Boolean = p1 is CredentialDecryptionException
}
