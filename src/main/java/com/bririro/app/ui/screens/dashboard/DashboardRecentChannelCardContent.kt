/*
 * Renders a channel as a ChannelCard that is flagged as recording or scheduled when its id is in
 * the matching id set. A click passes the channel along with the current combined profile id.
 */
package com.bririro.app.ui.screens.dashboard

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.bririro.app.ui.components.ChannelCard
import com.bririro.domain.model.Channel

internal class DashboardRecentChannelCardContent(
    private val onRecentChannelClick: (Channel, Long) -> Unit,
    private val uiState: State<DashboardUiState>,
    private val recordingChannelIds: State<Set<Long>>,
    private val scheduledChannelIds: State<Set<Long>>
) {
    @Composable
    operator fun invoke(channel: Channel) {
        // Both State values are read during composition, so a change to either id set recomposes
        // this card.
        val isRecording = channel.id in recordingChannelIds.value
        val isScheduled = channel.id in scheduledChannelIds.value
        ChannelCard(
            channel = channel,
            onClick = { onRecentChannelClick(channel, uiState.value.currentCombinedProfileId) },
            isRecording = isRecording,
            isScheduled = isScheduled
        )
    }
}
