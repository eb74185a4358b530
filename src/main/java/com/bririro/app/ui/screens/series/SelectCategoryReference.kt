/*
 * Hands a category name to the bound SeriesViewModel's selectCategory; the parameter is nullable,
 * so a null name reaches selectCategory unchanged.
 */
package com.bririro.app.ui.screens.series

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SelectCategoryReference(
    viewModel: SeriesViewModel
) : FunctionReferenceImpl(1, viewModel, SeriesViewModel::class.java, "selectCategory", "selectCategory(Ljava/lang/String;)V", 0), (String?) -> Any? {
    override fun invoke(categoryName: String?) = (receiver as SeriesViewModel).selectCategory(categoryName)
}
