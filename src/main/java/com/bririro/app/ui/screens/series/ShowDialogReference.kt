/*
 * Hands a Series to the bound SeriesViewModel's onShowDialog, so the view model can be passed
 * directly where a Series callback is expected.
 */
package com.bririro.app.ui.screens.series

import com.bririro.domain.model.Series
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ShowDialogReference(
    viewModel: SeriesViewModel
) : FunctionReferenceImpl(1, viewModel, SeriesViewModel::class.java, "onShowDialog", "onShowDialog(Lcom/bririro/domain/model/Series;)V", 0), (Series) -> Any? {
    override fun invoke(series: Series) = (receiver as SeriesViewModel).onShowDialog(series)
}
