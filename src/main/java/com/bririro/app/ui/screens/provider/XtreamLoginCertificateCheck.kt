/*
 * True for CertificateException and its subclasses; null and unrelated values give false.
 */
package com.bririro.app.ui.screens.provider

import java.security.cert.CertificateException

object XtreamLoginCertificateCheck : kotlin.jvm.functions.Function1<Any?, Boolean> {
    override fun invoke(p1: Any?): Boolean = p1 is CertificateException
}
