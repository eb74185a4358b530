/*
 * Predicate that is true for XtreamAuthenticationException and its subclasses; any other value,
 * null included, gives false.
 */
package com.bririro.app.ui.screens.provider

import com.bririro.data.remote.xtream.XtreamAuthenticationException

object XtreamLoginAuthenticationCheck : kotlin.jvm.functions.Function1<Any?, Boolean> {
    override fun invoke(p1: Any?): Boolean = p1 is XtreamAuthenticationException
}
