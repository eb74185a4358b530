/*
 * Stores the category options dialog's cancel label as one RowScope composable lambda, built once
 * and reused, with its text read from string resources when composed.
 */
package com.bririro.app.ui.components.dialogs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.tv.material3.Text

import com.bririro.app.R

@Suppress("FunctionName")
internal object ComposableSingletonsCategoryOptionsDialog {

    internal val categoryOptionsCancelLambda: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.category_options_cancel))
    }
}
