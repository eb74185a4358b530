/*
 * Top-level composable lambdas supply hints, headers and scroll cues for the player overlays; each
 * is created once, when the file's class loads, and shared by every caller. The lambdas typed on
 * LazyItemScope are meant to be passed as item content in a lazy list. The ones typed on
 * AnimatedVisibilityScope are meant to be the content of an AnimatedVisibility block. None of them
 * holds state. All read their colours from AppColors and their text styles from the ambient
 * MaterialTheme at composition. There are two pairs of scroll cues: one draws its own gradient and
 * arrow glyph, the other hands a character to DiagnosticsScrollCue.
 */
package com.bririro.app.ui.screens.player.overlay

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme

import com.bririro.app.R
import com.bririro.app.ui.design.AppColors

/**
 * A small tertiary-coloured hint row with only horizontal padding, so it sits flush vertically
 * with the lazy-list items around it.
 */
internal val lastGroupHint: @Composable LazyItemScope.() -> Unit =
    {
        androidx.tv.material3.Text(
            text = stringResource(R.string.player_last_group_hint),
            modifier = androidx.compose.ui.Modifier.padding(horizontal = 8.dp),
            color = AppColors.textTertiary,
            style = MaterialTheme.typography.bodySmall
        )
    }

/**
 * Same styling as lastGroupHint, but with 4dp of vertical padding added around the text.
 */
internal val channelListHint: @Composable LazyItemScope.() -> Unit =
    {
        androidx.tv.material3.Text(
            text = stringResource(R.string.player_channel_list_hint),
            modifier = androidx.compose.ui.Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            color = AppColors.textTertiary,
            style = MaterialTheme.typography.bodySmall
        )
    }

/**
 * The fill fades from the canvas colour at 90% alpha at the top edge to fully transparent 48dp
 * lower. List content scrolled under it is dimmed most at the very top. Only the two top corners
 * are rounded (26dp), which clips the gradient to that shape.
 */
internal val topScrollCueBackground: @Composable AnimatedVisibilityScope.() -> Unit =
    {
        Box(
            modifier = androidx.compose.ui.Modifier
                .fillMaxWidth()
                .height(48.dp)
                .background(
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            AppColors.canvas.copy(alpha = 0.9f),
                            Color.Transparent
                        )
                    ),
                    shape = RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp)
                ),
            contentAlignment = Alignment.TopCenter
        ) {
            // The arrow is aligned to the top centre by the Box and inset 8dp from the top. It is
            // drawn in white at 55% alpha.
            androidx.tv.material3.Text(
                text = "▲",
                modifier = androidx.compose.ui.Modifier.padding(top = 8.dp),
                color = Color.White.copy(alpha = 0.55f),
                style = MaterialTheme.typography.labelMedium
            )
        }
    }

/**
 * Mirrors topScrollCueBackground: the gradient runs transparent to 90% canvas, so the darkest band
 * is at the bottom edge. Only the bottom corners are rounded.
 */
internal val bottomScrollCueBackground: @Composable AnimatedVisibilityScope.() -> Unit =
    {
        Box(
            modifier = androidx.compose.ui.Modifier
                .fillMaxWidth()
                .height(48.dp)
                .background(
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            Color.Transparent,
                            AppColors.canvas.copy(alpha = 0.9f)
                        )
                    ),
                    shape = RoundedCornerShape(bottomEnd = 26.dp, bottomStart = 26.dp)
                ),
            contentAlignment = Alignment.BottomCenter
        ) {
            androidx.tv.material3.Text(
                text = "▼",
                modifier = androidx.compose.ui.Modifier.padding(bottom = 8.dp),
                color = Color.White.copy(alpha = 0.55f),
                style = MaterialTheme.typography.labelMedium
            )
        }
    }

/**
 * Content is emitted in this order: 8dp gap, divider in the elevated-surface colour, 8dp gap, then
 * the bold brand-coloured "upcoming schedule" label.
 */
internal val upcomingScheduleHeader: @Composable LazyItemScope.() -> Unit =
    {
        Spacer(modifier = androidx.compose.ui.Modifier.height(8.dp))
        HorizontalDivider(color = AppColors.surfaceElevated)
        Spacer(modifier = androidx.compose.ui.Modifier.height(8.dp))
        androidx.tv.material3.Text(
            text = stringResource(R.string.epg_upcoming_schedule),
            color = AppColors.brand,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelMedium
        )
    }

/**
 * Passes a plain caret string to DiagnosticsScrollCue instead of drawing the gradient cue above.
 */
internal val topScrollCue: @Composable AnimatedVisibilityScope.() -> Unit =
    {
        DiagnosticsScrollCue("^")
    }

internal val bottomScrollCue: @Composable AnimatedVisibilityScope.() -> Unit =
    {
        DiagnosticsScrollCue("v")
    }

/**
 * A brand-coloured title, padded more vertically (12dp) than the hint rows.
 */
internal val categoriesHeader: @Composable LazyItemScope.() -> Unit =
    {
        androidx.tv.material3.Text(
            text = stringResource(R.string.label_categories),
            modifier = androidx.compose.ui.Modifier.padding(horizontal = 8.dp, vertical = 12.dp),
            color = AppColors.brand,
            style = MaterialTheme.typography.titleMedium
        )
    }
