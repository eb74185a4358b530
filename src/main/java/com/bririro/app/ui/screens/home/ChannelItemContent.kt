/*
 * Renders one channel row of a lazy list and connects its focus, key and click behaviour to screen
 * state owned by the caller. This function reads the focus-requester map and the mutable holders,
 * then passes them to tracker, key-handler and action objects. It memoizes those objects with
 * remember, so recompositions reuse them until a listed key changes.
 */
package com.bririro.app.ui.screens.home

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.Dp

import com.bririro.app.ui.components.shell.LiveChannelRowSurface
import com.bririro.domain.model.Category
import com.bririro.domain.model.Channel
import com.bririro.domain.model.Provider

@Composable
internal fun LazyItemScope.ChannelItemContent(
    channel: Channel,
    isChannelLocked: (Channel) -> Boolean,
    channelFocusRequesters: MutableMap<Long, FocusRequester>,
    lastFocusedChannelId: MutableState<Long?>,
    uiState: State<HomeUiState>,
    viewModel: HomeViewModel,
    isReorderMode: Boolean,
    showPinDialog: MutableState<Boolean>,
    isProMode: Boolean,
    onChannelClick: (Channel, Category?, Provider?, Long?, Long?) -> Unit,
    resolveProviderForChannel: (Channel) -> Provider?,
    preferredRestoreTarget: MutableState<String?>,
    channelRowHeight: Dp,
    draggingChannel: MutableState<Channel?>,
    providerNameById: Map<Long, String>,
    ignoreNextClick: MutableState<Boolean>,
    pendingUnlockChannel: MutableState<Channel?>
) {
    // getOrPut keeps one requester per channel id in the caller's map, so the instance survives
    // recomposition and the caller can focus a row by id. Channels with the same id share one
    // requester.
    val focusRequester = channelFocusRequesters.getOrPut(channel.id) { FocusRequester() }
    val isLocked = isChannelLocked(channel)
    // The check uses Channel equality, so the row counts as dragged only while draggingChannel
    // holds a value equal to this channel. A null value means no row is dragged.
    val isDragged = draggingChannel.value == channel
    // Provider label is only shown for combined live sources; a blank member name falls back to the provider lookup.
    val providerLabel = uiState.value.currentCombinedProfileMembers
        .firstOrNull { it.providerId == channel.providerId }
        ?.providerName
        ?.ifBlank { providerNameById[channel.providerId] }
        ?.takeIf { uiState.value.isCombinedLiveSource }
    LiveChannelRowSurface(
        channel = channel,
        providerLabel = providerLabel,
        isLocked = isLocked,
        isDraggable = uiState.value.isChannelReorderMode,
        isDragged = isDragged,
        rowHeight = channelRowHeight,
        modifier = Modifier
            .fillMaxWidth()
            .focusRequester(focusRequester)
            .onFocusChanged(
                remember(lastFocusedChannelId, channel) {
                    // The listener is rebuilt only when the channel or the lastFocusedChannelId
                    // holder changes, so focus events keep one instance across recompositions.
                    LastFocusedChannelTracker(channel, lastFocusedChannelId)
                }
            )
            .onPreviewKeyEvent(
                remember(uiState, isDragged, viewModel, channel) {
                    ReorderKeyHandler(isDragged, viewModel, channel, uiState)
                }
            ),
        onClick = remember(
            isReorderMode,
            isDragged,
            channel,
            uiState,
            isLocked,
            showPinDialog,
            isProMode,
            viewModel,
            onChannelClick,
            resolveProviderForChannel
        ) {
            // The action is recreated when any listed key changes, such as lock status or reorder
            // mode. The holders passed after resolveProviderForChannel are not keys.
            ChannelClickAction(
                isReorderMode,
                isDragged,
                channel,
                isLocked,
                isProMode,
                viewModel,
                onChannelClick,
                resolveProviderForChannel,
                draggingChannel,
                ignoreNextClick,
                uiState,
                pendingUnlockChannel,
                showPinDialog
            )
        },
        onLongClick = remember(isReorderMode, preferredRestoreTarget, viewModel, channel) {
            // The long-click action is remembered separately and shares ignoreNextClick with the
            // click action.
            ShowChannelDialogAction(isReorderMode, viewModel, channel, ignoreNextClick, preferredRestoreTarget)
        }
    )
}
