/*
 * Hands each LibrarySortBy to the bound SeriesViewModel's setSelectedLibrarySortBy, packaging the
 * view model as a callback value that carries the method name and signature Kotlin reflection
 * reads.
 */
package com.bririro.app.ui.screens.series

import com.bririro.domain.model.LibrarySortBy
import kotlin.jvm.internal.FunctionReferenceImpl

internal class LibrarySortByReference(
    viewModel: SeriesViewModel
) : FunctionReferenceImpl(1, viewModel, SeriesViewModel::class.java, "setSelectedLibrarySortBy", "setSelectedLibrarySortBy(Lcom/bririro/domain/model/LibrarySortBy;)V", 0), (LibrarySortBy) -> Any? {
    override fun invoke(sortBy: LibrarySortBy) = (receiver as SeriesViewModel).setSelectedLibrarySortBy(sortBy)
}
