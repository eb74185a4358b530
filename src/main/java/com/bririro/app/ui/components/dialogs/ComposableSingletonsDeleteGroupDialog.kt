/*
 * Stores the cancel and confirm button bodies of the delete-group dialog as RowScope composable
 * lambdas, built once and reused, with both labels read from string resources.
 */
package com.bririro.app.ui.components.dialogs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.tv.material3.Text

import com.bririro.app.R

@Suppress("FunctionName")
internal object ComposableSingletonsDeleteGroupDialog {

    internal val deleteGroupCancelLambda: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.home_delete_group_cancel)
        )
    }

    /**
     * Has the same RowScope shape as cancel, so either lambda can fill a button's Row content
     * slot.
     */
    internal val deleteGroupConfirmLambda: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.home_delete_group_confirm)
        )
    }
}
