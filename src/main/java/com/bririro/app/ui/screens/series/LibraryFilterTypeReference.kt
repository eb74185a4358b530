/*
 * Wraps a SeriesViewModel as a one-argument function value that hands each LibraryFilterType to
 * its setSelectedLibraryFilterType, so the screen can pass the view model as a plain callback.
 */
package com.bririro.app.ui.screens.series

import com.bririro.domain.model.LibraryFilterType
import kotlin.jvm.internal.FunctionReferenceImpl

internal class LibraryFilterTypeReference(
    viewModel: SeriesViewModel
) : FunctionReferenceImpl(1, viewModel, SeriesViewModel::class.java, "setSelectedLibraryFilterType", "setSelectedLibraryFilterType(Lcom/bririro/domain/model/LibraryFilterType;)V", 0), (LibraryFilterType) -> Any? {
    override fun invoke(filterType: LibraryFilterType) = (receiver as SeriesViewModel).setSelectedLibraryFilterType(filterType)
}
