/*
 * True only for ConnectException and its subclasses; null gives false.
 */
package com.bririro.app.ui.screens.provider

import java.net.ConnectException

object StalkerLoginConnectCheck : kotlin.jvm.functions.Function1<Any?, Boolean> {
    override fun invoke(p1: Any?): Boolean = p1 is ConnectException
}
