/*
 * Composes the shortcut card at one lazy-list index and wraps its click in a no-argument lambda.
 */
package com.bririro.app.ui.screens.dashboard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class DashboardShortcutItemContent(private val items: List<DashboardLiveShortcut>, private val onShortcutClick: (DashboardLiveShortcut) -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
            val shortcut = items[index]
            // Keyed on both values, so a different shortcut at this index gets a fresh lambda.
            val click = remember(onShortcutClick, shortcut) { { onShortcutClick(shortcut) } }
            DashboardShortcutCard(shortcut, click)
    }
}
