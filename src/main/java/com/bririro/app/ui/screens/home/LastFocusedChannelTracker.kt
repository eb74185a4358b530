/*
 * Focus callback for one channel row that stores the row's channel id in shared state when the row
 * gains focus.
 */
package com.bririro.app.ui.screens.home

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Stable
import androidx.compose.ui.focus.FocusState
import com.bririro.domain.model.Channel

@Stable
internal class LastFocusedChannelTracker(
    private val channel: Channel,
    private val lastFocusedChannelId: MutableState<Long?>
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        // Losing focus leaves the stored id unchanged, so it keeps the last focused row.
        if (focusState.isFocused) {
            lastFocusedChannelId.value = channel.id
        }
    }
}
