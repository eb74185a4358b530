/*
 * Writes each emitted parental control level into the view model's parentalControlLevelFlow,
 * overwriting the prior level.
 */
package com.bririro.app.ui.screens.player

import kotlinx.coroutines.flow.FlowCollector

internal class ParentalControlLevelCollector(private val viewModel: PlayerViewModel) : FlowCollector<Int> {
    override suspend fun emit(value: Int) = viewModel.run { parentalControlLevelFlow.value = value }
}
