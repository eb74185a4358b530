/*
 * True when the value is an XtreamResponseTooLargeException or a subclass; null and anything else
 * give false.
 */
package com.bririro.app.ui.screens.provider

import com.bririro.data.remote.xtream.XtreamResponseTooLargeException

object XtreamLoginResponseTooLargeCheck : kotlin.jvm.functions.Function1<Any?, Boolean> {
    override fun invoke(p1: Any?): Boolean = p1 is XtreamResponseTooLargeException
}
