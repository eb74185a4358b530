package com.bririro.app.ui.screens.provider

// Generic form of the reified type check; matches any non-null value.
object FindCauseAnyFilter : kotlin.jvm.functions.Function1<Any?, Boolean> {
    /**
     * Any type passes, so this filters nothing but null.
     */
    override fun invoke(p1: Any?): Boolean = p1 is Any
}
