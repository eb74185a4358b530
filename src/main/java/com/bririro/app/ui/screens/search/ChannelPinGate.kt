/*
 * Routes a channel tap either straight to onChannelClick or into a PIN prompt, depending on the
 * restriction flag given with it.
 */
package com.bririro.app.ui.screens.search

import androidx.compose.runtime.MutableState
import com.bririro.domain.model.Channel

internal class ChannelPinGate(private val onChannelClick: (Channel) -> Unit, private val pendingChannel: MutableState<Channel?>, private val showPinDialog: MutableState<Boolean>) :
        Function2<Channel, Boolean, Unit> {
    public override operator fun invoke(
        channel: Channel,
        categoryRestricted: Boolean
    ) {
        if (categoryRestricted) {
            // Kept so the PIN confirmation can open it after unlocking.
            pendingChannel.value = channel
            showPinDialog.value = true
        } else {
            onChannelClick(channel)
        }
    }
}
