/*
 * Turns a caught import exception into an error string via resolveFileImportError and writes it
 * into the shared fileImportError state.
 */
package com.bririro.app.ui.screens.provider

import android.content.Context
import androidx.compose.runtime.MutableState

internal class ImportM3uUriErrorHandler(
    private val context: Context,
    private val e: Exception,
    private val fileImportError: MutableState<String?>
) {
    /**
     * The exception is fixed at construction, so each instance reports one failure and overwrites
     * any earlier message.
     */
    operator fun invoke() {
        fileImportError.value = resolveFileImportError(context, e)
    }
}
