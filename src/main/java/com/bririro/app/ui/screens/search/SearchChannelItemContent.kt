/*
 * Draws one row of the channel search grid for a lazy list index by handing that row, and the
 * current recording and scheduled channel id sets, to SearchChannelGridRow. Its click and
 * long-press handlers are built from the state holders passed in, so the PIN and actions dialog
 * state belongs to whoever constructs this class.
 */
package com.bririro.app.ui.screens.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.bririro.domain.model.Channel
import com.bririro.domain.model.Movie
import com.bririro.domain.model.Series

internal class SearchChannelItemContent(
    private val items: List<List<Channel>>,
    private val uiState: State<SearchUiState>,
    private val onChannelClick: (Channel) -> Unit,
    private val recordingChannelIds: State<Set<Long>>,
    private val scheduledChannelIds: State<Set<Long>>,
    private val pendingChannel: MutableState<Channel?>,
    private val showPinDialog: MutableState<Boolean>,
    private val actionsChannel: MutableState<Channel?>,
    private val actionsMovie: MutableState<Movie?>,
    private val actionsSeries: MutableState<Series?>,
    private val actionsIsFavorite: MutableState<Boolean>,
    private val showActionsDialog: MutableState<Boolean>
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie in 0 until items.size, or the lookup throws
        // IndexOutOfBoundsException.
        val channelRow = items[index]
        // Reading both sets during composition makes this item recompose whenever either set
        // changes.
        val recordingIds = recordingChannelIds.value
        val scheduledIds = scheduledChannelIds.value
        SearchChannelGridRow(
            channelRow = channelRow,
            recordingIds = recordingIds,
            scheduledIds = scheduledIds,
            uiState = remember(uiState) { ChannelLockFilter(uiState) },
            onChannelClick = remember(onChannelClick) {
                // Rebuilt only when a different onChannelClick is passed; the pending-channel and
                // dialog holders are not keys.
                ChannelPinGate(onChannelClick, pendingChannel, showPinDialog)
            },
            onChannelLongPress = remember {
                // A keyless remember builds this once per item slot, so it keeps the holders it
                // first captured.
                ChannelActionsOpener(
                    actionsChannel = actionsChannel,
                    actionsMovie = actionsMovie,
                    actionsSeries = actionsSeries,
                    actionsIsFavorite = actionsIsFavorite,
                    showActionsDialog = showActionsDialog
                )
            }
        )
    }
}
