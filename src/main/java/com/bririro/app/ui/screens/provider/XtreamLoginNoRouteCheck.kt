/*
 * Matches NoRouteToHostException and its subclasses; null or other values give false.
 */
package com.bririro.app.ui.screens.provider

import java.net.NoRouteToHostException

object XtreamLoginNoRouteCheck : kotlin.jvm.functions.Function1<Any?, Boolean> {
    override fun invoke(p1: Any?): Boolean = p1 is NoRouteToHostException
}
