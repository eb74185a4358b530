/*
 * Key function that returns null for every item, so no explicit key is supplied.
 */
package com.bririro.app.ui.screens.series

private object SeriesGridDefaultKey : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
