/*
 * Wraps the view model's onSearchQueryChange as a one-argument (String) function object bound to
 * that view model instance. Its invoke casts the stored receiver back and forwards the query.
 */
package com.bririro.app.ui.screens.settings.parental

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SearchQueryChangeReference(
    viewModel: ParentalControlGroupViewModel
) : FunctionReferenceImpl(
    1,
    viewModel,
    ParentalControlGroupViewModel::class.java,
    "onSearchQueryChange",
    "onSearchQueryChange(Ljava/lang/String;)V",
    0
), (String) -> Any? {
    override fun invoke(query: String) {
        (receiver as ParentalControlGroupViewModel).onSearchQueryChange(query)
    }
}
