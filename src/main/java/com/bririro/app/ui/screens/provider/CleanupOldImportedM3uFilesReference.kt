/*
 * Exposes cleanupOldImportedM3uFilesAsync as a callable object, passing the import directory,
 * protected names and file limit straight through.
 */
package com.bririro.app.ui.screens.provider

import java.io.File

internal object CleanupOldImportedM3uFilesReference {
    suspend operator fun invoke(
        importDir: File,
        protectedNames: Set<String>,
        maxFiles: Int
    ) = cleanupOldImportedM3uFilesAsync(importDir, protectedNames, maxFiles)
}
