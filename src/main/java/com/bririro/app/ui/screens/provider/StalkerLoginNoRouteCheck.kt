/*
 * True for NoRouteToHostException and its subclasses; false for null or other values.
 */
package com.bririro.app.ui.screens.provider

import java.net.NoRouteToHostException

object StalkerLoginNoRouteCheck : kotlin.jvm.functions.Function1<Any?, Boolean> {
    override fun invoke(p1: Any?): Boolean = p1 is NoRouteToHostException
}
