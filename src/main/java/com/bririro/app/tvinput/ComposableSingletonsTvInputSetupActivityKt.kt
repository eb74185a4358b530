package com.bririro.app.tvinput

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.bririro.app.R

/**
 * Stable lambda singletons holding the button labels of the TV input setup screen.
 * Using these avoids allocating a new lambda per recomposition.
 */
internal object ComposableSingletonsTvInputSetupActivityKt {

    /**
     * The RowScope receiver fits Row-scoped content slots such as a material3 Button's.
     * stringResource resolves during composition, so labels follow the current locale.
     */
    internal val tvInputSetupOpenSetupLambda: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.tv_input_setup_open_setup))
    }

    internal val tvInputSetupTryScanAgainLambda: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.tv_input_setup_try_scan_again))
    }

    /**
     * Shows the same cancel text as tvInputSetupRetryScanCancelLambda, but the two remain separate values.
     */
    internal val tvInputSetupTryScanAgainCancelLambda: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.settings_cancel))
    }

    internal val tvInputSetupRetryScanLambda: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.tv_input_setup_retry_scan))
    }

    internal val tvInputSetupRetryScanCancelLambda: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.settings_cancel))
    }
}
