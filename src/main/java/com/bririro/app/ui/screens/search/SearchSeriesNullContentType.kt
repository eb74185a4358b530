/*
 * Content-type function that returns null for every series row, whatever it holds.
 */
package com.bririro.app.ui.screens.search

import com.bririro.domain.model.Series

internal object SearchSeriesNullContentType : (List<Series>) -> Nothing? {

    override operator fun invoke(item: List<Series>): Nothing? = null
}
