/*
 * Passes each search string to the bound SeriesViewModel's setSearchQuery, so the view model fits
 * where a String callback is expected.
 */
package com.bririro.app.ui.screens.series

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SearchQueryReference(
    viewModel: SeriesViewModel
) : FunctionReferenceImpl(1, viewModel, SeriesViewModel::class.java, "setSearchQuery", "setSearchQuery(Ljava/lang/String;)V", 0), (String) -> Any? {
    override fun invoke(query: String) = (receiver as SeriesViewModel).setSearchQuery(query)
}
