/*
 * Decides what a click on one channel row does, checking in a fixed order: reorder mode, a click
 * swallowed after a long press, an open dialog, a PIN lock, then pro-mode preview. Only a click
 * that passes all of these reaches onChannelClick. It shares ignoreNextClick with
 * ShowChannelDialogAction and ResetIgnoreNextClick, and draggingChannel with the reorder handlers.
 */
package com.bririro.app.ui.screens.home

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Stable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import com.bririro.domain.model.ActiveLiveSource
import com.bririro.domain.model.Category
import com.bririro.domain.model.Channel
import com.bririro.domain.model.Provider

@Stable
internal class ChannelClickAction(
    private val isReorderMode: Boolean,
    private val isDraggingThis: Boolean,
    private val channel: Channel,
    private val isLocked: Boolean,
    private val isProMode: Boolean,
    private val viewModel: HomeViewModel,
    private val onChannelClick: (Channel, Category?, Provider?, Long?, Long?) -> Unit,
    private val resolveProviderForChannel: (Channel) -> Provider?,
    private val draggingChannel: MutableState<Channel?>,
    private val ignoreNextClick: MutableState<Boolean>,
    private val uiState: State<HomeUiState>,
    private val pendingUnlockChannel: MutableState<Channel?>,
    private val showPinDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        if (isReorderMode) {
            // Clicking the dragged channel again drops it; clicking any other row picks that one
            // up in its place.
            draggingChannel.value = if (isDraggingThis) null else channel
            return
        }
        // A long press has just opened the dialog; swallow the click that follows it.
        if (ignoreNextClick.value) {
            ignoreNextClick.value = false
            return
        }
        // State is read when the click happens, not when this object is built, so the checks below
        // see the current dialog and preview.
        val uiState by uiState
        // While a dialog is showing, clicks do nothing.
        if (uiState.showDialog) return
        if (isLocked) {
            // The channel is parked for the PIN dialog and is not opened on this click.
            pendingUnlockChannel.value = channel
            showPinDialog.value = true
            return
        }
        if (isProMode) {
            // First click previews the channel, a second click on the previewed one opens it.
            val isPreviewing = uiState.previewChannelId == channel.id
            if (!isPreviewing) {
                viewModel.previewChannel(channel)
            } else {
                // When the handoff returns false, the preview is cleared before the channel is
                // opened.
                if (!viewModel.beginPreviewHandoff(channel)) {
                    viewModel.clearPreview()
                }
                onChannelClick(
                    channel,
                    uiState.selectedCategory,
                    resolveProviderForChannel(channel),
                    (uiState.activeLiveSource as? ActiveLiveSource.CombinedM3uSource)?.profileId,
                    uiState.selectedCombinedSourceProviderId
                )
            }
        } else {
            // Same arguments as the pro-mode path, without a preview step.
            onChannelClick(
                channel,
                uiState.selectedCategory,
                resolveProviderForChannel(channel),
                (uiState.activeLiveSource as? ActiveLiveSource.CombinedM3uSource)?.profileId,
                uiState.selectedCombinedSourceProviderId
            )
        }
    }
}
