/*
 * True only when the value is an XtreamNetworkException or a subclass; null returns false.
 */
package com.bririro.app.ui.screens.provider

import com.bririro.data.remote.xtream.XtreamNetworkException

object XtreamLoginNetworkCheck : kotlin.jvm.functions.Function1<Any?, Boolean> {
    override fun invoke(p1: Any?): Boolean = p1 is XtreamNetworkException
}
