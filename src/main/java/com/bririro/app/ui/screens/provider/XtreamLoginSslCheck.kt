/*
 * Any SSLException matches, SSLPeerUnverifiedException included; null does not.
 */
package com.bririro.app.ui.screens.provider

import javax.net.ssl.SSLException

object XtreamLoginSslCheck : kotlin.jvm.functions.Function1<Any?, Boolean> {
    override fun invoke(p1: Any?): Boolean = p1 is SSLException
}
