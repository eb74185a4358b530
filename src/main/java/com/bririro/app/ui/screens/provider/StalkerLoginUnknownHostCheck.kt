/*
 * True when the value is an UnknownHostException; null or other values return false.
 */
package com.bririro.app.ui.screens.provider

import java.net.UnknownHostException

object StalkerLoginUnknownHostCheck : kotlin.jvm.functions.Function1<Any?, Boolean> {
    override fun invoke(p1: Any?): Boolean = p1 is UnknownHostException
}
