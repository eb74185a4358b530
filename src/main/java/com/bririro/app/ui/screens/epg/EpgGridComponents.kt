/*
 * Renders a TV program guide: a fixed channel column beside a horizontally scrolling timeline,
 * where each program is a focusable block placed by its start and end time. EpgGrid sizes the
 * timeline from the window length, then draws GuideTimelineHeader above a lazy list whose items
 * are drawn by EpgGridItemContent. The header gets the same ScrollState as every list item, so all
 * the timelines scroll sideways together. The header ticks, the row grid lines and the program
 * blocks all use one rule for position: the fraction of the window duration times the timeline
 * width. Focus callbacks fire only when an element gains focus, using a remembered flag that holds
 * the previous focus state.
 */
package com.bririro.app.ui.screens.epg

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.bririro.app.R
import com.bririro.app.ui.components.ChannelLogoBadge
import com.bririro.app.ui.interaction.TvButton
import com.bririro.app.ui.interaction.TvClickableSurface
import com.bririro.app.ui.model.guideLookupKey
import com.bririro.app.ui.time.LocalAppTimeFormat
import com.bririro.app.ui.time.createTimeFormatter
import com.bririro.domain.model.Channel
import com.bririro.domain.model.Program
import java.time.Instant
import java.time.ZoneId

/**
 * Centers a column in all the available space. The message is shown only when it is non-blank. The
 * button appears only when both actionLabel and onAction are non-null, so passing either one as
 * null hides the action.
 */
@Composable
fun GuideMessageState(
    modifier: Modifier = Modifier,
    title: String,
    message: String?,
    actionLabel: String?,
    onAction: (() -> Unit)?
) {
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 32.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleLarge,
                color = com.bririro.app.ui.theme.onSurface
            )
            if (!message.isNullOrBlank()) {
                Text(
                    text = message,
                    style = MaterialTheme.typography.bodyMedium,
                    color = com.bririro.app.ui.theme.onSurfaceDim
                )
            }
            if (actionLabel != null && onAction != null) {
                TvButton(
                    onClick = onAction,
                    colors = ButtonDefaults.colors(
                        containerColor = com.bririro.app.ui.theme.primary,
                        contentColor = Color.White
                    )
                ) {
                    Text(actionLabel)
                }
            }
        }
    }
}

/**
 * Matches on the half-open range [startTime, endTime), so a program from 1000 to 2000 covers now =
 * 1999 but not now = 2000. When programs overlap, list order decides which one wins. The result is
 * null for an empty list or when no program covers now.
 */
private fun currentProgramAt(programs: List<Program>, now: Long): Program? {
    return programs.firstOrNull { now < it.endTime && it.startTime <= now }
}

/**
 * Hours are the whole count of HOUR_MS in the duration, and minutes are the remainder within the
 * hour. The minute part is dropped when it is zero. For example, 5,400,000 ms is 90 whole minutes,
 * so minutes = 30 and the result ends in "h 30m".
 */
internal fun formatWindowDuration(durationMs: Long): String {
    val hours = durationMs / HOUR_MS
    val minutes = (durationMs / 60_000L) % 60L
    return if (minutes == 0L) "${hours}h" else "${hours}h ${minutes}m"
}

/**
 * The key joins id, streamId, the lookup key (empty when null), the trimmed name and the list
 * position. The index keeps keys distinct when two channels match in every other field, which
 * matters because a lazy list rejects duplicate keys. As a result, a channel's key changes
 * whenever its position in the list changes.
 */
internal fun epgChannelKey(channel: Channel, index: Int): String {
    val lookupKey = channel.guideLookupKey().orEmpty()
    val normalizedName = channel.name.trim()
    return "channel:${channel.id}:${channel.streamId}:$lookupKey:$normalizedName:$index"
}

@Composable
fun EpgGrid(
    modifier: Modifier = Modifier,
    channels: List<Channel>,
    favoriteChannelIds: Set<Long>,
    programsByChannel: Map<String, List<Program>>,
    windowStartMs: Long,
    windowEndMs: Long,
    density: GuideDensity,
    onChannelClick: (Channel) -> Unit,
    onProgramClick: (Channel, Program) -> Unit,
    onChannelFocused: (Channel, Program?, Boolean) -> Unit,
    onProgramFocused: (Channel, Program, Boolean) -> Unit,
    onEmptyChannelClick: () -> Unit = {},
    onRequestMoreChannels: () -> Unit = {}
) {
    // A single ScrollState is shared by the header and every row, so scrolling any timeline moves
    // all of them by the same offset.
    val scrollState = rememberScrollState()
    val channelColumnWidth = 180.dp
    val timelineGap = 4.dp
    // Thirty-minute spacing for the header time labels and the row grid lines.
    val slotDurationMs = 30 * 60_000L
    // Row height follows density. This when has no else branch, so every GuideDensity value needs
    // its own case here.
    val rowHeight = when (density) {
        GuideDensity.COMPACT -> 38.dp
        GuideDensity.COMFORTABLE -> 44.dp
        GuideDensity.CINEMATIC -> 52.dp
    }

    BoxWithConstraints(modifier = modifier.fillMaxSize().padding(horizontal = 12.dp, vertical = 2.dp)) {
        // The viewport is whatever is left after the channel column and the gap, but never less
        // than 640dp. With maxWidth 960dp it is 960 - 180 - 4 = 776dp. For a 6-hour window the
        // ratio is 2, so timelineWidth is 1552dp. For a 2-hour window the ratio of 0.67 is raised
        // to 1, so the timeline just fills the viewport. The coerceAtLeast(1L) keeps the divisor
        // positive when the window is empty or inverted.
        val availableWidth = (maxWidth - channelColumnWidth - timelineGap).coerceAtLeast(640.dp)
        // The visible viewport spans three hours; longer windows widen the scrollable timeline.
        val timelineWidth = availableWidth * (
            (windowEndMs - windowStartMs).coerceAtLeast(1L).toFloat() / (3 * 60 * 60_000L).toFloat()
        ).coerceAtLeast(1f)

        Column(modifier = Modifier.fillMaxSize()) {
            // The header gets the same column width, gap, widths and scroll state as the rows, so
            // its labels line up with the row grid lines underneath.
            GuideTimelineHeader(
                windowStartMs = windowStartMs,
                windowEndMs = windowEndMs,
                channelColumnWidth = channelColumnWidth,
                timelineGap = timelineGap,
                timelineViewportWidth = availableWidth,
                timelineWidth = timelineWidth,
                slotDurationMs = slotDurationMs,
                scrollState = scrollState
            )
            Spacer(modifier = Modifier.height(4.dp))
            // Only the visible channel rows are composed, which keeps long channel lists cheap to
            // scroll.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                // Keys and content types are derived from the channels list. Each item builds an
                // EpgGridItemContent holding the layout values, shared scroll state and callbacks,
                // then renders it for its own index.
                items(
                    count = channels.size,
                    key = EpgGridItemKey({ index, channel -> epgChannelKey(channel, index) }, channels),
                    contentType = EpgGridItemContentType(channels)
                ) { index ->
                    EpgGridItemContent(
                        channels, channels, onRequestMoreChannels, favoriteChannelIds, windowStartMs, windowEndMs,
                        channelColumnWidth, timelineGap, availableWidth, timelineWidth, density, rowHeight, slotDurationMs,
                        scrollState, onChannelClick, onChannelFocused, onProgramClick, onProgramFocused, programsByChannel
                    ).Content(index)
                }
            }
        }
    }
}

/**
 * Draws a caption line with the window length, a scrollable strip of time labels with tick marks,
 * and a now marker. The strip is offset by the channel column width plus the gap, so its ticks sit
 * over the row timelines.
 */
@Composable
private fun GuideTimelineHeader(
    windowStartMs: Long,
    windowEndMs: Long,
    channelColumnWidth: Dp,
    timelineGap: Dp,
    timelineViewportWidth: Dp,
    timelineWidth: Dp,
    slotDurationMs: Long,
    scrollState: ScrollState
) {
    // currentGuideNow() is used as epoch milliseconds and compared directly with the window
    // bounds.
    val now = currentGuideNow()
    val timeFormat = LocalAppTimeFormat.current
    // The formatter is rebuilt only when the app's time-format setting changes, not on every
    // recomposition.
    val formatter = remember(timeFormat) { createTimeFormatter(timeFormat) }
    // The zone is remembered without a key, so it stays fixed for as long as this header remains
    // in the composition.
    val zone = remember { ZoneId.systemDefault() }
    val totalDurationMs = (windowEndMs - windowStartMs).coerceAtLeast(1L)
    // Now is clamped into the window before dividing, so the fraction stays between 0 and 1. In a
    // 3-hour window with now 45 minutes after the start, the fraction is 0.25 and the marker sits
    // a quarter of the way along timelineWidth.
    val nowOffsetFraction = ((now.coerceIn(windowStartMs, windowEndMs) - windowStartMs).toFloat() / totalDurationMs.toFloat())
        .coerceIn(0f, 1f)
    // Both ends are inclusive, so a now exactly at windowEndMs still shows the marker and the time
    // text.
    val isNowVisible = now in windowStartMs..windowEndMs
    val nowStatusText = if (isNowVisible) {
        stringResource(
            R.string.epg_now_marker,
            formatter.format(Instant.ofEpochMilli(now).atZone(zone))
        )
    } else {
        stringResource(R.string.epg_outside_window)
    }
    // Adds a label every slotDurationMs from the start, then appends windowEndMs if the last slot
    // did not land on it. For a window of 0 to 100 minutes with 30-minute slots, this gives 0, 30,
    // 60, 90 and 100.
    val slots = buildList {
        var current = windowStartMs
        while (current <= windowEndMs) {
            add(current)
            current += slotDurationMs
        }
        if (lastOrNull() != windowEndMs) add(windowEndMs)
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Bottom
    ) {
        // This empty space matches the row's channel cell plus its gap, keeping the label strip
        // aligned with the program area.
        Spacer(modifier = Modifier.width(channelColumnWidth + timelineGap))
        Column(
            modifier = Modifier.width(timelineViewportWidth),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = stringResource(R.string.epg_timeline_label),
                    style = MaterialTheme.typography.labelSmall,
                    color = com.bririro.app.ui.theme.onSurfaceDim
                )
                Text(
                    text = stringResource(R.string.epg_timeline_range_label, formatWindowDuration(totalDurationMs)),
                    style = MaterialTheme.typography.labelSmall,
                    color = com.bririro.app.ui.theme.onSurfaceDim
                )
            }
            Box(
                modifier = Modifier
                    .width(timelineViewportWidth)
                    .height(20.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // width(timelineWidth) is limited by the viewport Box's constraints, so the Row is
                // only viewport-wide. horizontalScroll then scrolls over the full timelineWidth
                // content inside it.
                Row(
                    modifier = Modifier
                        .width(timelineWidth)
                        .horizontalScroll(scrollState),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    Box(
                        modifier = Modifier
                            .width(timelineWidth)
                            .height(20.dp)
                    ) {
                        // Each label column is placed by start padding equal to its fraction of
                        // the window times timelineWidth. All the labels sit stacked in one Box
                        // rather than flowing in a row.
                        slots.forEach { slotStart ->
                            val offsetFraction = ((slotStart - windowStartMs).toFloat() / totalDurationMs.toFloat())
                                .coerceIn(0f, 1f)
                            Column(
                                modifier = Modifier.padding(start = timelineWidth * offsetFraction),
                                verticalArrangement = Arrangement.spacedBy(2.dp)
                            ) {
                                Text(
                                    text = formatter.format(Instant.ofEpochMilli(slotStart).atZone(zone)),
                                    style = MaterialTheme.typography.labelSmall,
                                    color = com.bririro.app.ui.theme.onSurfaceDim
                                )
                                Box(
                                    modifier = Modifier
                                        .width(1.dp)
                                        .height(8.dp)
                                        .background(Color.White.copy(alpha = 0.16f))
                                )
                            }
                        }
                        // The 2dp now line is drawn only inside the window, at the same fraction
                        // as nowOffsetFraction.
                        if (isNowVisible) {
                            Box(
                                modifier = Modifier
                                    .padding(start = timelineWidth * nowOffsetFraction)
                                    .width(2.dp)
                                    .fillMaxHeight()
                                    .background(com.bririro.app.ui.theme.primary)
                            )
                        }
                    }
                }
            }
            // Shows the formatted current time when now is inside the window, otherwise the
            // outside-window text. The primary color marks the visible case.
            Text(
                text = nowStatusText,
                style = MaterialTheme.typography.labelSmall,
                color = if (isNowVisible) com.bririro.app.ui.theme.primary else com.bririro.app.ui.theme.onSurfaceDim
            )
        }
    }
}

/**
 * Lays out one channel as a focusable channel cell, a gap, and a timeline cell holding grid lines
 * and program blocks. The timeline cell scrolls with the shared scrollState. Clicks and focus go
 * to the callbacks: channel focus reports the program airing now, and program focus reports that
 * program.
 */
@Composable
fun EpgRow(
    channel: Channel,
    isFavorite: Boolean,
    programs: List<Program>,
    windowStartMs: Long,
    windowEndMs: Long,
    channelColumnWidth: Dp,
    timelineGap: Dp,
    timelineViewportWidth: Dp,
    timelineWidth: Dp,
    density: GuideDensity,
    rowHeight: Dp,
    slotDurationMs: Long,
    scrollState: ScrollState,
    onChannelClick: () -> Unit,
    onChannelFocused: (Program?) -> Unit,
    onProgramClick: (Program) -> Unit,
    onProgramFocused: (Program) -> Unit
) {
    // Holds the previous focus state so onChannelFocused fires once per gain of focus, not on
    // every focus event.
    var channelFocused by remember { mutableStateOf(false) }
    val now = currentGuideNow()
    // Recomputed whenever the program list or the current time changes. It is null when nothing in
    // programs covers now.
    val nowProgram by remember(programs, now) { derivedStateOf { currentProgramAt(programs, now) } }
    val totalDurationMs = (windowEndMs - windowStartMs).coerceAtLeast(1L)
    // Padding and logo size grow with density, alongside the row height chosen by the grid.
    val channelVerticalPadding = when (density) {
        GuideDensity.COMPACT -> 3.dp
        GuideDensity.COMFORTABLE -> 4.dp
        GuideDensity.CINEMATIC -> 5.dp
    }
    val channelLogoSize = when (density) {
        GuideDensity.COMPACT -> 22.dp
        GuideDensity.COMFORTABLE -> 24.dp
        GuideDensity.CINEMATIC -> 26.dp
    }
    // Unlike the header, this list never appends windowEndMs. A grid line at the window end
    // appears only when the end falls exactly on a slot boundary.
    val slots = remember(windowStartMs, windowEndMs, slotDurationMs) {
        buildList {
            var current = windowStartMs
            while (current <= windowEndMs) {
                add(current)
                current += slotDurationMs
            }
        }
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(rowHeight),
        verticalAlignment = Alignment.CenterVertically
    ) {
        TvClickableSurface(
            onClick = onChannelClick,
            modifier = Modifier
                .width(channelColumnWidth)
                .fillMaxHeight()
                .onFocusChanged { focusState ->
                    if (focusState.isFocused && !channelFocused) {
                        // Passes the program airing now, which may be null when this channel has
                        // no current entry.
                        onChannelFocused(nowProgram)
                    }
                    channelFocused = focusState.isFocused
                },
            shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(8.dp)),
            colors = ClickableSurfaceDefaults.colors(
                containerColor = com.bririro.app.ui.theme.surfaceElevated,
                focusedContainerColor = com.bririro.app.ui.theme.surfaceHighlight
            ),
            border = ClickableSurfaceDefaults.border(
                focusedBorder = Border(
                    border = BorderStroke(2.dp, com.bririro.app.ui.theme.focusBorder),
                    shape = RoundedCornerShape(8.dp)
                )
            )
        ) {
            Row(
                modifier = Modifier
                    .padding(horizontal = 7.dp, vertical = channelVerticalPadding)
                    .fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                ChannelLogoBadge(
                    name = channel.name,
                    logoUrl = channel.logoUrl,
                    modifier = Modifier
                        .width(channelLogoSize)
                        .height(channelLogoSize),
                    shape = RoundedCornerShape(6.dp)
                )
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(0.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // The number prefix is added only for positive numbers. Number 7 with name
                    // "News" gives "7. News", while number 0 shows the name alone.
                    val channelLabel = if (channel.number > 0) "${channel.number}. ${channel.name}" else channel.name
                    Text(
                        text = channelLabel,
                        style = MaterialTheme.typography.labelLarge,
                        color = if (channelFocused) com.bririro.app.ui.theme.textPrimary else com.bririro.app.ui.theme.onSurface,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1,
                        modifier = if (channelFocused) {
                            Modifier.basicMarquee(
                                iterations = Int.MAX_VALUE,
                                repeatDelayMillis = 1200,
                                initialDelayMillis = 900,
                                velocity = 24.dp
                            )
                        } else {
                            Modifier
                        }
                    )
                    // The second line shows the title of the program on now, or the short
                    // no-schedule text when there is none.
                    Text(
                        text = nowProgram?.title ?: stringResource(R.string.epg_no_schedule_short),
                        style = MaterialTheme.typography.labelSmall,
                        color = com.bririro.app.ui.theme.onSurfaceDim,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1
                    )
                }
                // The pill appears for favorites or catch-up channels. When both are true, the
                // archive text wins over the favorite text.
                if (isFavorite || channel.catchUpSupported) {
                    Box(
                        modifier = Modifier
                            .background(com.bririro.app.ui.theme.primary.copy(alpha = 0.16f), CircleShape)
                            .padding(horizontal = 5.dp, vertical = 1.dp)
                    ) {
                        Text(
                            text = stringResource(
                                if (channel.catchUpSupported) {
                                    R.string.player_archive_badge
                                } else {
                                    R.string.epg_favorite_badge
                                }
                            ),
                            style = MaterialTheme.typography.labelSmall,
                            color = com.bririro.app.ui.theme.primary,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false,
                            maxLines = 1
                        )
                    }
                }
            }
        }

        Spacer(modifier = Modifier.width(timelineGap))

        // The background and the clip use the same rounded shape, so program blocks scrolled under
        // the corners are cut to the cell outline.
        Box(
            modifier = Modifier
                .width(timelineViewportWidth)
                .fillMaxHeight()
                .background(com.bririro.app.ui.theme.surfaceElevated, RoundedCornerShape(8.dp))
                .clip(RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.TopStart
        ) {
            Row(
                modifier = Modifier
                    .width(timelineWidth)
                    .horizontalScroll(scrollState),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                Box(
                    modifier = Modifier
                        .width(timelineWidth)
                        .fillMaxHeight()
                ) {
                    // Faint vertical lines mark each slot, using the same fraction-of-window
                    // placement as the header ticks.
                    slots.forEach { slotStart ->
                        val offsetFraction = ((slotStart - windowStartMs).toFloat() / totalDurationMs.toFloat())
                            .coerceIn(0f, 1f)
                        Box(
                            modifier = Modifier
                                .padding(start = timelineWidth * offsetFraction)
                                .width(1.dp)
                                .fillMaxHeight()
                                .background(Color.White.copy(alpha = 0.08f))
                        )
                    }
                    // With no programs, the whole timeline shows a centered no-schedule label
                    // instead of blocks.
                    if (programs.isEmpty()) {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = stringResource(R.string.epg_no_schedule_short),
                                color = com.bririro.app.ui.theme.onSurfaceDim
                            )
                        }
                    } else {
                        // Every block is placed in the same Box, each using absolute start padding
                        // from ProgramItem. Blocks do not push each other along, so a widened
                        // short block can overlap the next one.
                        programs.forEach { program ->
                            ProgramItem(
                                program = program,
                                density = density,
                                windowStartMs = windowStartMs,
                                windowEndMs = windowEndMs,
                                timelineWidth = timelineWidth,
                                onClick = { onProgramClick(program) },
                                onFocused = { onProgramFocused(program) }
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one program as a focusable block whose left offset and width come from its time span
 * clipped to the guide window. Its width then picks one of three layouts, each with its own
 * padding and text styles. A live program is tinted, and onFocused fires once each time the block
 * gains focus.
 */
@Composable
fun ProgramItem(
    program: Program,
    density: GuideDensity,
    windowStartMs: Long,
    windowEndMs: Long,
    timelineWidth: Dp,
    onClick: () -> Unit,
    onFocused: () -> Unit
) {
    var isFocused by remember { mutableStateOf(false) }
    val now = currentGuideNow()
    // Live uses the half-open range, the same as currentProgramAt, so a program is no longer live
    // at its exact end time.
    val isLive = now in program.startTime until program.endTime
    val timeFormat = LocalAppTimeFormat.current
    val formatter = remember(timeFormat) { createTimeFormatter(timeFormat) }
    val zone = remember { ZoneId.systemDefault() }
    // Start and end times are formatted in the system zone, even when they fall outside the
    // window.
    val startText = formatter.format(Instant.ofEpochMilli(program.startTime).atZone(zone))
    val endText = formatter.format(Instant.ofEpochMilli(program.endTime).atZone(zone))
    val totalDurationMs = (windowEndMs - windowStartMs).coerceAtLeast(1L)
    // Clipping to the window: with a window of 18:00 to 21:00 (10,800,000 ms) and a program from
    // 17:30 to 18:45, clampedStart is 18:00 and clampedEnd is 18:45. That gives a start fraction
    // of 0 and a duration fraction of 45/180 = 0.25.
    val clampedStart = program.startTime.coerceAtLeast(windowStartMs)
    // The lower bound keeps the span at least 1 ms. A program that ends before windowStartMs
    // therefore becomes a 1 ms span at the left edge, and minWidth then widens it.
    val clampedEnd = program.endTime.coerceAtMost(windowEndMs).coerceAtLeast(clampedStart + 1L)
    val startOffsetFraction = ((clampedStart - windowStartMs).toFloat() / totalDurationMs.toFloat()).coerceIn(0f, 1f)
    val durationFraction = ((clampedEnd - clampedStart).toFloat() / totalDurationMs.toFloat()).coerceIn(0f, 1f)
    val minWidth = when (density) {
        GuideDensity.COMPACT -> 40.dp
        GuideDensity.COMFORTABLE -> 48.dp
        GuideDensity.CINEMATIC -> 56.dp
    }
    // Continuing the example with timelineWidth 776dp gives 194dp. Short spans are raised to the
    // density minimum so every block stays large enough to focus.
    val width = (timelineWidth * durationFraction).coerceAtLeast(minWidth)
    // Below 148dp is tight and below 116dp is dense, so every dense block is also tight. A 194dp
    // block is neither and gets 8dp padding and the large title.
    val tightLayout = width < 148.dp
    val denseLayout = width < 116.dp
    val verticalInset = when (density) {
        GuideDensity.COMPACT -> 2.dp
        GuideDensity.COMFORTABLE -> 2.dp
        GuideDensity.CINEMATIC -> 3.dp
    }
    val innerHorizontalPadding = when {
        denseLayout -> 5.dp
        tightLayout -> 6.dp
        else -> 8.dp
    }
    val innerVerticalPadding = when (density) {
        GuideDensity.COMPACT -> 2.dp
        GuideDensity.COMFORTABLE -> 3.dp
        GuideDensity.CINEMATIC -> 4.dp
    }
    // Dense blocks drop the start-end time line and keep only the title.
    val showTimestampLine = !denseLayout
    // Dense gets the smallest title. Tight, or compact density, gets the middle size. Everything
    // else uses the largest.
    val resolvedTitleStyle = when {
        denseLayout -> MaterialTheme.typography.labelSmall.copy(
            fontSize = 10.sp,
            lineHeight = 11.sp
        )
        tightLayout || density == GuideDensity.COMPACT -> MaterialTheme.typography.labelMedium.copy(
            fontSize = 11.sp,
            lineHeight = 12.sp
        )
        else -> MaterialTheme.typography.labelLarge.copy(
            fontSize = 12.sp,
            lineHeight = 14.sp
        )
    }
    val timestampStyle = when {
        tightLayout || density == GuideDensity.COMPACT -> MaterialTheme.typography.labelSmall.copy(
            fontSize = 9.sp,
            lineHeight = 10.sp
        )
        else -> MaterialTheme.typography.labelSmall.copy(
            fontSize = 10.sp,
            lineHeight = 11.sp
        )
    }

    // The block is positioned by start padding of startOffsetFraction times timelineWidth, with a
    // small top and bottom inset from the row edges.
    TvClickableSurface(
        onClick = onClick,
        modifier = Modifier
            .padding(
                start = timelineWidth * startOffsetFraction,
                top = verticalInset,
                bottom = verticalInset
            )
            .width(width)
            .fillMaxHeight()
            .onFocusChanged { focusState ->
                if (focusState.isFocused && !isFocused) {
                    onFocused()
                }
                isFocused = focusState.isFocused
            },
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(8.dp)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = if (isLive) com.bririro.app.ui.theme.primary.copy(alpha = 0.2f) else com.bririro.app.ui.theme.surfaceElevated,
            focusedContainerColor = com.bririro.app.ui.theme.surfaceHighlight
        ),
        border = ClickableSurfaceDefaults.border(
            border = Border(
                border = BorderStroke(1.dp, Color.White.copy(alpha = 0.12f)),
                shape = RoundedCornerShape(8.dp)
            ),
            focusedBorder = Border(
                border = BorderStroke(2.dp, com.bririro.app.ui.theme.focusBorder),
                shape = RoundedCornerShape(8.dp)
            )
        )
    ) {
        Column(
            modifier = Modifier
                .padding(horizontal = innerHorizontalPadding, vertical = innerVerticalPadding)
                .fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = program.title,
                color = when {
                    isFocused -> com.bririro.app.ui.theme.textPrimary
                    isLive -> com.bririro.app.ui.theme.primary
                    else -> com.bririro.app.ui.theme.onSurface
                },
                style = resolvedTitleStyle,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1
            )
            if (showTimestampLine) {
                val timestampText = "$startText - $endText"
                Text(
                    text = timestampText,
                    style = timestampStyle,
                    color = if (isFocused) com.bririro.app.ui.theme.textSecondary else com.bririro.app.ui.theme.onSurfaceDim,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1
                )
            }
        }
    }
}
