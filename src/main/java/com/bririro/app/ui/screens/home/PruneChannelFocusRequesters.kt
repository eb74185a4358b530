/*
 * Drops cached focus requesters for channel ids missing from the current filtered channels.
 */
package com.bririro.app.ui.screens.home

import androidx.compose.ui.focus.FocusRequester

internal suspend fun pruneChannelFocusRequesters(
    channelFocusRequesters: MutableMap<Long, FocusRequester>,
    uiState: () -> HomeUiState
) {
    val activeIds = uiState().filteredChannels.mapTo(linkedSetOf()) { it.id }
    // Removing keys from the keys view also removes their map entries.
    channelFocusRequesters.keys.retainAll(activeIds)
}
