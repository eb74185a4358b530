/*
 * Renders one row of the program guide for a channel picked by list index. It looks up that
 * channel's programs by its guide lookup key and checks whether it is a favorite. It then passes
 * the guide window, widths, density and a shared horizontal scroll state to EpgRow. Each callback
 * is wrapped so it also carries the row's channel, and the focus callbacks also say whether this
 * is row 0. Composing a row near the end of the loaded channels also asks for more channels.
 */
package com.bririro.app.ui.screens.epg

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.unit.Dp
import com.bririro.app.ui.model.guideLookupKey
import com.bririro.domain.model.Channel
import com.bririro.domain.model.Program

internal class EpgGridItemContent(
    private val items: List<Channel>,
    private val channels: List<Channel>,
    private val onRequestMoreChannels: () -> Unit,
    private val favoriteChannelIds: Set<Long>,
    private val guideWindowStart: Long,
    private val guideWindowEnd: Long,
    private val channelRailWidth: Dp,
    private val timelineGap: Dp,
    private val timelineViewportWidth: Dp,
    private val totalTimelineWidth: Dp,
    private val density: GuideDensity,
    private val rowHeight: Dp,
    private val markerStepMs: Long,
    private val horizontalScrollState: ScrollState,
    private val onChannelClick: (Channel) -> Unit,
    private val onChannelFocused: (Channel, Program?, Boolean) -> Unit,
    private val onProgramClick: (Channel, Program) -> Unit,
    private val onProgramFocused: (Channel, Program, Boolean) -> Unit,
    private val programsByChannel: Map<String, List<Program>>,
) {
    @Composable
    fun Content(index: Int) {
        // The channel comes from items, but the paging threshold below is measured against
        // channels.size.
        val channel: Channel = items[index]
        // Ask for more channels once a row within the last 15 loaded channels is composed.
        if (index >= channels.size - 15) {
            // Keying on channels.size means each qualifying row's effect runs when it enters
            // composition and again only when the loaded count changes, not on every
            // recomposition. With 100 channels loaded, rows 85 through 99 qualify.
            LaunchedEffect(channels.size) {
                onRequestMoreChannels()
            }
        }
        // A channel with no lookup key, or whose key has no entry in the map, gets an empty
        // program list.
        val programs: List<Program> =
            channel.guideLookupKey()?.let { key -> programsByChannel[key] ?: emptyList() } ?: emptyList()
        // Only index 0 is treated as the first visible row, and this flag is passed to both focus
        // callbacks.
        val isFirstVisibleRow: Boolean = index == 0
        val isFavorite: Boolean = favoriteChannelIds.contains(channel.id)
        EpgRow(
            channel = channel,
            isFavorite = isFavorite,
            programs = programs,
            windowStartMs = guideWindowStart,
            windowEndMs = guideWindowEnd,
            channelColumnWidth = channelRailWidth,
            timelineGap = timelineGap,
            timelineViewportWidth = timelineViewportWidth,
            timelineWidth = totalTimelineWidth,
            density = density,
            rowHeight = rowHeight,
            slotDurationMs = markerStepMs,
            scrollState = horizontalScrollState,
            onChannelClick = { onChannelClick(channel) },
            onChannelFocused = { program: Program? -> onChannelFocused(channel, program, isFirstVisibleRow) },
            onProgramClick = { program: Program -> onProgramClick(channel, program) },
            onProgramFocused = { program: Program -> onProgramFocused(channel, program, isFirstVisibleRow) },
        )
    }
}
