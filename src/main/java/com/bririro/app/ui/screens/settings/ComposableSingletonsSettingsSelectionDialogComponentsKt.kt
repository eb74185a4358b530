/*
 * Provides one reusable cancel label lambda for selection dialogs; its BoxScope receiver lets it
 * drop into a box-shaped button slot.
 */
package com.bririro.app.ui.screens.settings

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.bririro.app.R
import com.bririro.app.ui.theme.primary

// Shared composable lambdas used by SettingsSelectionDialogComponents.kt
object ComposableSingletonsSettingsSelectionDialogComponentsKt {
    /**
     * The 14dp by 9dp padding sits on the text itself, so the label's spacing goes wherever the
     * lambda is placed; labelMedium and primary set its look.
     */
    internal val cancelContent: @Composable BoxScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.settings_cancel),
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 9.dp),
            color = primary,
            style = MaterialTheme.typography.labelMedium
        )
    }
}
