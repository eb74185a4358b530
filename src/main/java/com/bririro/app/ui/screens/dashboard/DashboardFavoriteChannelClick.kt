/*
 * Wraps a (Channel, Long) callback as a (Channel) handler, supplying the dashboard state's current
 * combined profile id.
 */
package com.bririro.app.ui.screens.dashboard

import androidx.compose.runtime.State
import com.bririro.domain.model.Channel

internal class DashboardFavoriteChannelClick(
    private val onFavoriteChannelClick: (Channel, Long) -> Unit,
    private val uiState: State<DashboardUiState>
) : (Channel) -> Unit {
    override fun invoke(channel: Channel) {
        // The state is read at click time, so a later profile change is picked up.
        onFavoriteChannelClick(channel, uiState.value.currentCombinedProfileId)
    }
}
