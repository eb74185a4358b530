/*
 * Matches XtreamRequestException and its subclasses only; null never matches this predicate.
 */
package com.bririro.app.ui.screens.provider

import com.bririro.data.remote.xtream.XtreamRequestException

object XtreamLoginRequestFinderThird : kotlin.jvm.functions.Function1<Any?, Boolean> {
    override fun invoke(p1: Any?): Boolean = p1 is XtreamRequestException
}
