/*
 * Matches SocketTimeoutException and its subclasses; null and other exceptions return false.
 */
package com.bririro.app.ui.screens.provider

import java.net.SocketTimeoutException

object XtreamLoginSocketTimeoutCheck : kotlin.jvm.functions.Function1<Any?, Boolean> {
    override fun invoke(p1: Any?): Boolean = p1 is SocketTimeoutException
}
