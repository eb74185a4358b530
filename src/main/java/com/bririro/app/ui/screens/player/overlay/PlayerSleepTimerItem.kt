package com.bririro.app.ui.screens.player.overlay

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

/**
 * Renders one sleep-timer preset row. Each entry of items is a duration in minutes, and the index
 * must be within bounds.
 */
class PlayerSleepTimerItem(
    private val items: List<Int>,
    private val selectedMinutes: Int,
    private val onSelectMinutes: (Int) -> Unit,
    private val options: List<Int>,
    private val firstItemFocusRequester: FocusRequester,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override operator fun invoke(
        itemsScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        // The row content is a composable lambda; it is run here through its compiled Composer-taking form.
        @Suppress("UNCHECKED_CAST")
        (itemContent as Function4<LazyItemScope, Int, Composer, Int, Unit>)(itemsScope, index, composer, changed)
    }

    /**
     * Selection compares values, so every row equal to selectedMinutes shows as selected.
     */
    private val itemContent: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val minutes: Int = items[index]
        val label: String = formatTimerPresetLabel(minutes = minutes)
        val isSelected: Boolean = minutes == selectedMinutes
        TrackSelectionItem(
            label = label,
            isSelected = isSelected,
            onClick = { onSelectMinutes(minutes) },
            modifier = if ((minutes == options.first())) {
                // Rows whose minutes equal options.first() get the focus requester, so a repeated
                // value attaches it twice. An empty options list makes first() throw.
                Modifier.focusRequester(firstItemFocusRequester)
            } else {
                Modifier
            },
        )
    }
}
