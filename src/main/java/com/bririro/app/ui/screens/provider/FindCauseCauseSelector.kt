/*
 * Maps a throwable to its direct cause, or null at the chain's end.
 */
package com.bririro.app.ui.screens.provider

object FindCauseCauseSelector : kotlin.jvm.functions.Function1<Throwable, Throwable?> {
    override fun invoke(p1: Throwable): Throwable? = p1.cause
}
