/*
 * True for XtreamParsingException and its subclasses; false for null and every other value.
 */
package com.bririro.app.ui.screens.provider

import com.bririro.data.remote.xtream.XtreamParsingException

object XtreamLoginParsingCheck : kotlin.jvm.functions.Function1<Any?, Boolean> {
    override fun invoke(p1: Any?): Boolean = p1 is XtreamParsingException
}
