/*
 * Long-press action that opens the channel dialog and arms ignoreNextClick so ChannelClickAction
 * swallows the following click.
 */
package com.bririro.app.ui.screens.home

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Stable
import com.bririro.domain.model.Channel

@Stable
internal class ShowChannelDialogAction(
    private val isReorderMode: Boolean,
    private val viewModel: HomeViewModel,
    private val channel: Channel,
    private val ignoreNextClick: MutableState<Boolean>,
    private val preferredRestoreTarget: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // In reorder mode no dialog opens and the flag stays unset.
        if (isReorderMode) {
            return
        }
        ignoreNextClick.value = true
        // Both values are set before onShowDialog, so they are already in place when the dialog is
        // shown.
        preferredRestoreTarget.value = "CHANNEL"
        viewModel.onShowDialog(channel)
    }
}
