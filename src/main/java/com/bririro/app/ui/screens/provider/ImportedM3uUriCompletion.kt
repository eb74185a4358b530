/*
 * Applies a finished M3U file import to the setup form: it switches the M3U tab, points the URL at
 * the copied file and clears any import error.
 */
package com.bririro.app.ui.screens.provider

import androidx.compose.runtime.MutableState
import com.bririro.data.util.ProviderInputSanitizer
import java.io.File

internal class ImportedM3uUriCompletion(
    private val viewModel: ProviderSetupViewModel,
    private val outFile: File,
    private val fileName: String,
    private val m3uUrl: MutableState<String>,
    private val name: MutableState<String>,
    private val fileImportError: MutableState<String?>
) {
    operator fun invoke() {
        viewModel.updateM3uTab(1)
        m3uUrl.value = "file://" + outFile.absolutePath
        // The name is filled only when empty, so a name the user already typed is kept.
        if (name.value.isEmpty()) {
            name.value = ProviderInputSanitizer.sanitizeProviderNameForEditing(fileName)
        }
        fileImportError.value = null
    }
}
