package com.bririro.app.ui.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.tv.material3.Text
import com.bririro.app.R
import com.bririro.app.ui.theme.onSurface
import com.bririro.app.ui.theme.primary

// Shared composable lambdas used by the dialogs in SettingsScreenDialogs.kt
object ComposableSingletonsSettingsScreenDialogsKt {
    /**
     * Each label is held in an object so it stays one instance, letting Compose skip unchanged
     * slots on recomposition. Strings still resolve at composition, so locale changes apply.
     */
    internal val `lambda$2003798142`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.settings_clear_history_confirm),
            color = primary
        )
    }

    internal val `lambda$-1104191812`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.settings_cancel),
            color = onSurface
        )
    }

    internal val `lambda$1891539415`: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.settings_clear_history_dialog_title))
    }

    internal val `lambda$-1809939210`: @Composable () -> Unit = {
        Text(
            text = stringResource(id = R.string.settings_clear_history_dialog_body),
            color = onSurface
        )
    }

    /**
     * Close reuses the player string and gets primary while delete stays onSurface, so primary
     * marks the dismissing action here, unlike clear-history, where it marks confirm.
     */
    internal val `lambda$1080399162`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.player_close),
            color = primary
        )
    }

    internal val `lambda$-2121782852`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.settings_crash_report_delete),
            color = onSurface
        )
    }

    internal val `lambda$-512874111`: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.settings_crash_report_view_title))
    }
}
