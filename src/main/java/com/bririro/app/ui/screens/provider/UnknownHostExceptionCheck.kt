/*
 * Predicate that is true for an UnknownHostException or any subclass; null gives false.
 */
package com.bririro.app.ui.screens.provider

import java.net.UnknownHostException

object UnknownHostExceptionCheck : (Throwable?) -> Boolean {
    override fun invoke(current: Throwable?): Boolean = current is UnknownHostException
}
