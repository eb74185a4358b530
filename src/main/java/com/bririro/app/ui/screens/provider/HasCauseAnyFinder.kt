package com.bririro.app.ui.screens.provider

// Generic form of the reified type check; matches any non-null value.
object HasCauseAnyFinder : kotlin.jvm.functions.Function1<Any?, Boolean> {
    /**
     * Same test as FindCauseAnyFilter; only null returns false.
     */
    override fun invoke(p1: Any?): Boolean = p1 is Any
}
