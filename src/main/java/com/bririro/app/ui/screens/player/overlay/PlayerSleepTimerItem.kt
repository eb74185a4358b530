/*
 * Renders one sleep timer preset row. It reads minutes from items at index, labels it with
 * formatTimerPresetLabel, and marks it selected when it equals selectedMinutes. The row whose
 * minutes equal the first entry of options receives firstItemFocusRequester. options.first()
 * throws NoSuchElementException when options is empty.
 */
package com.bririro.app.ui.screens.player.overlay

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

@Composable
fun LazyItemScope.PlayerSleepTimerItem(
    items: List<Int>,
    selectedMinutes: Int,
    onSelectMinutes: (Int) -> Unit,
    options: List<Int>,
    firstItemFocusRequester: FocusRequester,
    index: Int,
) {
    val minutes: Int = items[index]
    val label: String = formatTimerPresetLabel(minutes = minutes)
    val isSelected: Boolean = minutes == selectedMinutes
    TrackSelectionItem(
        label = label,
        isSelected = isSelected,
        onClick = { onSelectMinutes(minutes) },
        modifier = if ((minutes == options.first())) {
            Modifier.focusRequester(firstItemFocusRequester)
        } else {
            Modifier
        },
    )
}
