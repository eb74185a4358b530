/*
 * Lets the user place a pending channel into one of the multi-view slots, or review, clear and
 * launch the current arrangement when no new channel is waiting. MultiViewPlannerDialog reads the
 * layout flag and the slot list from MultiViewViewModel and derives a few flags from them. The
 * main one is "assign mode": a channel was passed in and no slot already holds its id. It then
 * lays out MultiViewSlotCard cards in a grid. Each card either assigns the pending channel to its
 * slot or clears that slot through the view model. Assign mode also decides which footer buttons
 * appear and what the subtitle and card texts say.
 */
package com.bririro.app.ui.screens.multiview

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.bririro.app.R
import com.bririro.app.ui.components.dialogs.PremiumDialog
import com.bririro.app.ui.components.dialogs.PremiumDialogFooterButton
import com.bririro.app.ui.components.shell.AppMessageState
import com.bririro.app.ui.components.shell.StatusPill
import com.bririro.app.ui.design.AppColors
import com.bririro.app.ui.design.FocusSpec
import com.bririro.app.ui.interaction.TvClickableSurface
import com.bririro.domain.model.Channel
import kotlinx.coroutines.delay

/**
 * Shows the planner. channel is the candidate to place, or null when the dialog is opened only to
 * manage existing slots. onLaunch is only reachable when at least one slot is filled.
 */
@Composable
fun MultiViewPlannerDialog(
    channel: Channel? = null,
    onDismiss: () -> Unit,
    onLaunch: () -> Unit,
    viewModel: MultiViewViewModel = hiltViewModel()
) {
    // Both flows are collected with lifecycle awareness, so each view model update recomposes the
    // dialog.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // slots is read as a position-indexed list where null means an empty slot. Each card looks up
    // its own index with getOrNull, so a shorter list simply shows the missing slots as empty.
    val slots by viewModel.slotsFlow.collectAsStateWithLifecycle()
    val centerTwoSlotLayout = uiState.centerTwoSlotLayout

    val hasChannel = channel != null
    // Drives the Launch button's enabled state and label, the subtitle, and whether the
    // empty-state message is shown.
    val hasAssigned = slots.any { it != null }
    // Matching is by id, not by object equality. A channel already sitting in any slot takes the
    // dialog out of assign mode, so it cannot be placed twice.
    val isChannelAlreadyAdded = channel != null && slots.any { it?.id == channel.id }
    // remember keeps one requester across recompositions. It is attached only to the card for slot
    // index 0.
    val firstFocusRequester = remember { FocusRequester() }

    // Auto-focus first slot on open
    LaunchedEffect(Unit) {
        // The short delay gives the dialog content time to compose and attach the requester.
        // requestFocus throws if no node is attached yet, and runCatching drops that error so the
        // dialog still opens, just without initial focus.
        delay(150)
        runCatching { firstFocusRequester.requestFocus() }
    }

    // Keyed on the flag, so it reruns each time the flag changes. Only the switch to true calls
    // the view model; switching back to false does nothing here.
    LaunchedEffect(centerTwoSlotLayout) {
        if (centerTwoSlotLayout) {
            viewModel.normalizeCenteredTwoSlotLayoutIfNeeded()
        }
    }

    // Branch order matters. For example, a pending channel that is not yet in any slot hits the
    // first branch, while the same channel already placed hits the second. Both branches require a
    // non-null channel, so the !! cannot throw.
    val dialogSubtitle = when {
        hasChannel && !isChannelAlreadyAdded -> stringResource(R.string.multiview_planner_pick_slot, channel!!.name)
        isChannelAlreadyAdded -> stringResource(R.string.multiview_planner_added, channel!!.name)
        hasAssigned -> stringResource(R.string.multiview_planner_ready_subtitle)
        else -> stringResource(R.string.multiview_planner_empty)
    }

    PremiumDialog(
        title = stringResource(R.string.multiview_planner_title),
        subtitle = dialogSubtitle,
        onDismissRequest = onDismiss,
        widthFraction = 0.58f,
        content = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                StatusPill(
                    text = stringResource(R.string.multiview_policy_balanced),
                    containerColor = AppColors.brandMuted
                )
                // The second argument is the number of non-null slots, e.g. two filled slots out
                // of four gives 2.
                StatusPill(
                    text = stringResource(R.string.multiview_policy_summary, stringResource(R.string.multiview_policy_auto), slots.count { it != null }),
                    containerColor = AppColors.surfaceEmphasis
                )
            }

            val rows = if (centerTwoSlotLayout) {
                // Centered two-slot mode renders only indices 0 and 1. Any slots at 2 and 3 are
                // not shown.
                listOf(listOf(0, 1))
            } else {
                // The default layout is a 2x2 grid: indices 0 and 1 on top, 2 and 3 below.
                listOf(listOf(0, 1), listOf(2, 3))
            }
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // rowIndex together with rowPosition picks out the top-left card, which is always
                // slot 0, for the initial focus requester.
                rows.forEachIndexed { rowIndex, rowIndices ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        rowIndices.forEachIndexed { rowPosition, index ->
                            val slotChannel = slots.getOrNull(index)
                            // The same value applies to every card. In assign mode, clicking a
                            // filled card replaces its channel instead of clearing it.
                            val canAssignToSlot = hasChannel && !isChannelAlreadyAdded
                            // weight(1f) splits the row width equally. The card's 16:9 aspectRatio
                            // then sets its height from that width.
                            MultiViewSlotCard(
                                slotIndex = index,
                                channel = slotChannel,
                                canAssign = canAssignToSlot,
                                modifier = Modifier
                                    .weight(1f)
                                    .then(
                                        if (rowIndex == 0 && rowPosition == 0)
                                            Modifier.focusRequester(firstFocusRequester)
                                        else Modifier
                                    ),
                                onAssign = {
                                    channel?.let { viewModel.assignChannelToSlot(index, it) }
                                },
                                onClear = {
                                    viewModel.clearSlot(index)
                                }
                            )
                        }
                    }
                }
            }

            if (!hasAssigned && !hasChannel) {
                // Shown only when there is nothing to manage: no filled slot and no pending
                // channel.
                AppMessageState(
                    title = stringResource(R.string.multiview_empty_slot),
                    subtitle = stringResource(R.string.multiview_planner_empty)
                )
            }
        },
        footer = {
            if (!(hasChannel && !isChannelAlreadyAdded)) {
                // Clear everything
                PremiumDialogFooterButton(
                    label = stringResource(R.string.multiview_planner_clear),
                    onClick = {
                        viewModel.clearAll()
                        onDismiss()
                    },
                    isLive = true
                )
            }

            // Cancel / Back
            PremiumDialogFooterButton(
                label = if (hasChannel && !isChannelAlreadyAdded) {
                    // The two cancel labels separate "abandon this assignment" in assign mode from
                    // closing the planner otherwise.
                    stringResource(R.string.settings_cancel)
                } else {
                    stringResource(R.string.category_options_cancel)
                },
                onClick = onDismiss
            )

            // Launch
            if (!(hasChannel && !isChannelAlreadyAdded)) {
                // Like the Clear button, Launch is hidden in assign mode. Outside it, Launch stays
                // visible but is disabled and relabelled until some slot holds a channel.
                PremiumDialogFooterButton(
                    label = if (hasAssigned) stringResource(R.string.multiview_planner_launch)
                    else stringResource(R.string.multiview_planner_launch_disabled),
                    onClick = onLaunch,
                    enabled = hasAssigned,
                    isBrand = true
                )
            }
        }
    )
}

/**
 * One slot tile. canAssign decides both what a click does and which wording and accent colour the
 * tile shows.
 */
@Composable
private fun MultiViewSlotCard(
    slotIndex: Int,
    channel: Channel?,
    canAssign: Boolean,
    modifier: Modifier = Modifier,
    onAssign: () -> Unit,
    onClear: () -> Unit
) {
    val isEmpty = channel == null
    // Checks run top-down. Example: canAssign true on a filled slot gives warning (replace), on an
    // empty slot gives success. canAssign false on an empty slot gives textTertiary, and on a
    // filled slot gives brand.
    val accent = when {
        canAssign && !isEmpty -> AppColors.warning // Replace mode
        canAssign -> AppColors.success            // Assign mode
        isEmpty -> AppColors.textTertiary         // Empty slot
        else -> AppColors.brand                   // Filled with channel
    }

    // There is a single click action. It assigns in assign mode and clears otherwise, so clicking
    // an empty slot outside assign mode still calls onClear.
    TvClickableSurface(
        onClick = { if (canAssign) onAssign() else onClear() },
        modifier = modifier.aspectRatio(16f / 9f),
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(18.dp)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = AppColors.surfaceElevated,
            focusedContainerColor = AppColors.surfaceEmphasis,
            pressedContainerColor = AppColors.surfaceEmphasis
        ),
        border = ClickableSurfaceDefaults.border(
            border = Border(
                border = BorderStroke(1.dp, accent.copy(alpha = 0.35f))
            ),
            focusedBorder = Border(
                border = BorderStroke(FocusSpec.borderWidth, AppColors.focus)
            )
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.06f)
    ) {
        // The gradient covers the whole card surface beneath the padded content.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            AppColors.surfaceElevated,
                            AppColors.surface
                        )
                    )
                )
                .padding(16.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // Empty slots center their texts. The wording depends on whether a channel can be
            // dropped in here.
            if (isEmpty) {
                // Empty slot
                androidx.compose.foundation.layout.Column(
                    modifier = Modifier.align(Alignment.Center),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    StatusPill(
                        text = stringResource(R.string.multiview_empty_slot),
                        containerColor = AppColors.surfaceEmphasis
                    )
                    Text(
                        text = if (canAssign) stringResource(R.string.multiview_add_to_split) else stringResource(R.string.multiview_empty_slot),
                        color = AppColors.textPrimary,
                        style = MaterialTheme.typography.titleSmall
                    )
                    Text(
                        text = if (canAssign) stringResource(R.string.multiview_planner_slot_hint)
                        else stringResource(R.string.multiview_replace_empty),
                        color = AppColors.textSecondary,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            } else {
                androidx.compose.foundation.layout.Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.SpaceBetween
                ) {
                    androidx.compose.foundation.layout.Column(
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // slotIndex is zero-based, so the label shows slotIndex + 1, e.g. index 2
                        // is labelled 3.
                        StatusPill(
                            text = stringResource(R.string.multiview_slot_label, slotIndex + 1),
                            containerColor = AppColors.brandMuted
                        )
                        // This branch is reached only when channel is non-null, so the !! holds.
                        // After it, channel is used directly without another check.
                        Text(
                            text = channel!!.name,
                            color = AppColors.textPrimary,
                            fontWeight = FontWeight.Bold,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.titleMedium
                        )
                        // A null or blank category adds no line at all, rather than leaving an
                        // empty text.
                        channel.categoryName?.takeIf { it.isNotBlank() }?.let { category ->
                            Text(
                                text = category,
                                color = AppColors.textSecondary,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                    // The hint uses the accent colour and names the action a click performs:
                    // replace in assign mode, remove otherwise.
                    Text(
                        text = if (canAssign) stringResource(R.string.multiview_replace_slot)
                        else stringResource(R.string.multiview_remove_slot),
                        color = accent,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
            }
        }
    }
}
