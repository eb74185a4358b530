/*
 * A function object that maps any item to null; the series detail screen hands it to the season
 * row's content type.
 */
package com.bririro.app.ui.screens.series

object SeasonItemsNullContentType : (Any?) -> Any? {
    /**
     * Ignores its argument and maps every item to null.
     */
    override fun invoke(item: Any?): Any? = null
}
