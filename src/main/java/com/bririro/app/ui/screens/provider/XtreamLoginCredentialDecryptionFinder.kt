/*
 * Predicate matching CredentialDecryptionException instances; null and all other throwables fail
 * the test.
 */
package com.bririro.app.ui.screens.provider

import com.bririro.data.security.CredentialDecryptionException

object XtreamLoginCredentialDecryptionFinder : kotlin.jvm.functions.Function1<Any?, Boolean> {
    override fun invoke(p1: Any?): Boolean = p1 is CredentialDecryptionException
}
