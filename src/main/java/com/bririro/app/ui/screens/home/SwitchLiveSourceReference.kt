/*
 * Wraps HomeViewModel.switchLiveSource as a function value that takes an ActiveLiveSource and
 * forwards each call unchanged.
 */
package com.bririro.app.ui.screens.home

import com.bririro.domain.model.ActiveLiveSource

internal class SwitchLiveSourceReference(
    private val viewModel: HomeViewModel
) : (com.bririro.domain.model.ActiveLiveSource) -> Unit {
    override fun invoke(source: ActiveLiveSource) {
        viewModel.switchLiveSource(source)
    }
}
