/*
 * Tests for XtreamRequestException or a subclass; null and any other type return false.
 */
package com.bririro.app.ui.screens.provider

import com.bririro.data.remote.xtream.XtreamRequestException

object XtreamLoginRequestFinderSecond : kotlin.jvm.functions.Function1<Any?, Boolean> {
    override fun invoke(p1: Any?): Boolean = p1 is XtreamRequestException
}
