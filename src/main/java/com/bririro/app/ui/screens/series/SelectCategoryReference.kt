package com.bririro.app.ui.screens.series

import kotlin.jvm.internal.FunctionReferenceImpl

private class SelectCategoryReference(
    viewModel: SeriesViewModel
) : FunctionReferenceImpl(1, viewModel, SeriesViewModel::class.java, "selectCategory", "selectCategory(Ljava/lang/String;)V", 0), (String?) -> Unit {
    /**
     * A null category name is passed through unchanged to selectCategory.
     */
    override fun invoke(categoryName: String?) = (receiver as SeriesViewModel).selectCategory(categoryName)
}
