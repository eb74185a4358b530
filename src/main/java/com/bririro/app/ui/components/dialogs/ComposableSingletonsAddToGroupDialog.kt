/*
 * Holds the fixed parts of the add-to-group dialog as composable lambdas stored in object
 * properties. Each lambda is built once, and the same instance is passed to its slot on every
 * recomposition. The receiver of each lambda shows which slot it fits: Box content, a lazy list
 * item, or Row content such as a button body. All text is read from string resources when the
 * lambda is composed.
 */
package com.bririro.app.ui.components.dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Icon
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text

import com.bririro.app.R
import com.bririro.app.ui.design.AppColors

@Suppress("FunctionName")
internal object ComposableSingletonsAddToGroupDialog {

    /**
     * Close icon for a BoxScope slot. Its content description comes from resources, so
     * accessibility services announce a localized label.
     */
    internal val addToGroupCloseIconLambda: @Composable BoxScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = stringResource(R.string.add_group_close_cd)
        )
    }

    /**
     * Divider and title above the custom groups. Padding is applied before height, so the 1dp bar
     * sits between 8dp above and 8dp below (17dp in all). Background is applied last, so only the
     * 1dp strip is tinted, at 70% alpha.
     */
    internal val addToGroupSectionHeaderLambda: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp)
                .height(1.dp)
                .background(AppColors.surfaceAccent.copy(alpha = 0.7f))
        )
        Text(
            text = stringResource(R.string.add_group_custom_groups_title),
            modifier = Modifier.padding(bottom = 8.dp),
            color = AppColors.textPrimary,
            style = MaterialTheme.typography.titleMedium
        )
    }

    /**
     * Button body with an icon, an 8dp gap and a label. The icon's content description reuses the
     * label string, so the icon and the text carry the same wording.
     */
    internal val addToGroupCreateButtonLambda: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = stringResource(R.string.add_group_create_new_btn)
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = stringResource(R.string.add_group_create_new_btn)
        )
    }
}
