/*
 * Hands a category name to the bound SeriesViewModel's showCategoryOptions, packaged as a callback
 * value carrying the method name and signature for Kotlin reflection.
 */
package com.bririro.app.ui.screens.series

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ShowCategoryOptionsReference(
    viewModel: SeriesViewModel
) : FunctionReferenceImpl(1, viewModel, SeriesViewModel::class.java, "showCategoryOptions", "showCategoryOptions(Ljava/lang/String;)V", 0), (String) -> Any? {
    override fun invoke(categoryName: String) = (receiver as SeriesViewModel).showCategoryOptions(categoryName)
}
