/*
 * Holds the state of the screen for overriding a channel's guide mapping: the channel, its current
 * mapping, the search query and candidates, and the loading, saving and error values. The defaults
 * give an empty state with no channel.
 */
package com.bririro.app.ui.screens.epg

import com.bririro.domain.model.Channel
import com.bririro.domain.model.ChannelEpgMapping
import com.bririro.domain.model.EpgOverrideCandidate

data class EpgOverrideUiState(
    val channel: Channel? = null,
    val currentMapping: ChannelEpgMapping? = null,
    val searchQuery: String = "",
    val candidates: List<EpgOverrideCandidate> = emptyList(),
    val isLoading: Boolean = false,
    val isSaving: Boolean = false,
    val error: String? = null
)
