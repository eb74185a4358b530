/*
 * Holds fixed composable lambdas that each draw one Text label for a clear-history confirmation
 * dialog and a crash-report viewer. Button lambdas take a RowScope receiver and title or body
 * lambdas take none, so each fits its own dialog slot. Being vals on an object, each lambda is
 * built once and reused.
 */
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
     * Confirm label uses primary, setting it apart from the onSurface cancel label.
     */
    internal val clearHistoryConfirmContent: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.settings_clear_history_confirm),
            color = primary
        )
    }

    internal val clearHistoryCancelContent: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.settings_cancel),
            color = onSurface
        )
    }

    /**
     * No color is passed, so the title keeps Text's default color.
     */
    internal val clearHistoryTitleContent: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.settings_clear_history_dialog_title))
    }

    /**
     * The string resource is read again on each composition, not cached in the val.
     */
    internal val clearHistoryBodyContent: @Composable () -> Unit = {
        Text(
            text = stringResource(id = R.string.settings_clear_history_dialog_body),
            color = onSurface
        )
    }

    /**
     * The close label uses primary, like the clear-history confirm label.
     */
    internal val crashReportCloseContent: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.player_close),
            color = primary
        )
    }

    /**
     * The delete label uses onSurface, like the cancel label.
     */
    internal val crashReportDeleteContent: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.settings_crash_report_delete),
            color = onSurface
        )
    }

    internal val crashReportTitleContent: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.settings_crash_report_view_title))
    }
}
