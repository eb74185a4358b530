/*
 * Matches InterruptedIOException, which includes its subclass SocketTimeoutException; null never
 * matches.
 */
package com.bririro.app.ui.screens.provider

import java.io.InterruptedIOException

object StalkerLoginInterruptedIoCheck : kotlin.jvm.functions.Function1<Any?, Boolean> {
    override fun invoke(p1: Any?): Boolean = p1 is InterruptedIOException
}
