/*
 * Predicate that is true for an InterruptedIOException or any subclass; null gives false.
 */
package com.bririro.app.ui.screens.provider

import java.io.InterruptedIOException

object InterruptedIOExceptionCheck : (Throwable?) -> Boolean {
    override fun invoke(current: Throwable?): Boolean = current is InterruptedIOException
}
