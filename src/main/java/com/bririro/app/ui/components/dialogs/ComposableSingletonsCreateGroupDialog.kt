/*
 * Stores the create-group dialog's fixed labels as composable lambdas that are built once and
 * reused. They are a name hint and the bodies of the cancel and create buttons, each with text
 * read from string resources when composed.
 */
package com.bririro.app.ui.components.dialogs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.tv.material3.Text

import com.bririro.app.R

@Suppress("FunctionName")
internal object ComposableSingletonsCreateGroupDialog {

    /**
     * Has no receiver scope, so it can fill any parameterless composable slot, unlike the RowScope
     * button bodies below.
     */
    internal val createGroupNameHintLambda: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.add_group_name_hint)
        )
    }

    internal val createGroupCancelLambda: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.add_group_cancel)
        )
    }

    internal val createGroupCreateLambda: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.add_group_create)
        )
    }
}
