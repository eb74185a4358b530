/*
 * Sends a live shortcut to its category's live TV route, or to the plain live_tv route when no
 * category id is set.
 */
package com.bririro.app.ui.screens.dashboard

import com.bririro.app.navigation.Routes

internal class LiveShortcutNavigator(
    private val onNavigate: (String) -> Unit
) : (DashboardLiveShortcut) -> Unit {
    override fun invoke(shortcut: DashboardLiveShortcut) {
        shortcut.categoryId?.let { categoryId ->
            onNavigate(Routes.liveTv(categoryId))
            // The return stops the fallback below from navigating a second time.
            return
        }
        onNavigate("live_tv")
    }
}
