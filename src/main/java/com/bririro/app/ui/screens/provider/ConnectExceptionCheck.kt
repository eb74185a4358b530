/*
 * Predicate that is true only for a ConnectException; null gives false.
 */
package com.bririro.app.ui.screens.provider

import java.net.ConnectException

object ConnectExceptionCheck : (Throwable?) -> Boolean {
    override fun invoke(current: Throwable?): Boolean = current is ConnectException
}
