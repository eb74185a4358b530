/*
 * Checks for CredentialDecryptionException, including subclasses; any other value, null included,
 * yields false.
 */
package com.bririro.app.ui.screens.provider

import com.bririro.data.security.CredentialDecryptionException

object XtreamLoginCredentialDecryptionCheck : kotlin.jvm.functions.Function1<Any?, Boolean> {
    override fun invoke(p1: Any?): Boolean = p1 is CredentialDecryptionException
}
