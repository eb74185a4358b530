/*
 * Narrower than an SSLException test: true only for SSLPeerUnverifiedException and its subclasses,
 * never for null.
 */
package com.bririro.app.ui.screens.provider

import javax.net.ssl.SSLPeerUnverifiedException

object StalkerLoginSslPeerUnverifiedCheck : kotlin.jvm.functions.Function1<Any?, Boolean> {
    override fun invoke(p1: Any?): Boolean = p1 is SSLPeerUnverifiedException
}
