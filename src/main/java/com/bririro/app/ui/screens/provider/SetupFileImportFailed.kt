/*
 * Sets the shared fileImportError state to the generic setup_file_import_failed string resource,
 * replacing any earlier message.
 */
package com.bririro.app.ui.screens.provider

import android.content.Context
import androidx.compose.runtime.MutableState
import com.bririro.app.R

internal class SetupFileImportFailed(
    private val context: Context,
    private val fileImportError: MutableState<String?>
) {
    operator fun invoke() {
        fileImportError.value = context.getString(R.string.setup_file_import_failed)
    }
}
