/*
 * Copies a playlist document chosen in the form, or opened from outside, into a private folder
 * under the app's files dir, and hands the copy to the setup form. `importM3uUri` first names the
 * copy, then copies the bytes on the IO dispatcher. It then hands the copy to the completion step
 * and prunes older imports. The view model's known local playlist URLs decide which files pruning
 * must keep. Any exception on this path goes to the error handler, which fills `fileImportError`,
 * and `resolveFileImportError` picks one of three messages by exception type.
 */
package com.bririro.app.ui.screens.provider

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.runtime.MutableState
import com.bririro.app.R
import java.io.File
import java.io.FileNotFoundException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Where imported playlists are kept; a saved M3U source points at its file here. */
internal fun importedM3uDir(context: Context): File = File(context.filesDir, "imported_m3u").apply { mkdirs() }

/**
 * Copies a picked playlist into the import folder and fills the form from it; old imports are
 * pruned except the ones saved sources use.
 */
internal suspend fun importM3uUri(
    context: Context,
    viewModel: ProviderSetupViewModel,
    uri: Uri,
    m3uUrl: MutableState<String>,
    name: MutableState<String>,
    fileImportError: MutableState<String?>
) {
    try {
        val importDir = importedM3uDir(context)
        // The name is tried in order: the provider's display name, then the URI's last path
        // segment after its last '/', then a fixed default.
        val fileName = displayName(context, uri) ?: uri.lastPathSegment?.substringAfterLast('/') ?: "playlist.m3u"
        val outFile = withContext(Dispatchers.IO) {
            // The millisecond prefix keeps two imports of the same name apart. Every character
            // outside A-Za-z0-9._- becomes '_', so no '/' survives and the copy stays directly in
            // importDir; for example "My List (1).m3u" becomes "My_List__1_.m3u".
            val target = File(importDir, "${System.currentTimeMillis()}_${fileName.replace(Regex("[^A-Za-z0-9._-]"), "_")}")
            // openInputStream may return null, and then the whole block yields null. In that case
            // no target file has been written.
            context.contentResolver.openInputStream(uri)?.use { input ->
                target.outputStream().use { input.copyTo(it) }
                target
            }
        }
        // A null result means the provider gave no stream, which takes the failure path instead of
        // the completion step.
        if (outFile == null) {
            SetupFileImportFailed(context, fileImportError)()
            return
        }
        ImportedM3uUriCompletion(viewModel, outFile, fileName, m3uUrl, name, fileImportError)()
        val protectedNames = viewModel._knownLocalM3uUrls.value.map { File(it.removePrefix("file://")).name }.toSet() + outFile.name
        CleanupOldImportedM3uFilesReference(importDir, protectedNames, MAX_IMPORTED_FILES)
    } catch (e: Exception) {
        ImportM3uUriErrorHandler(context, e, fileImportError)()
    }
}

/**
 * Returns null when the query gives no cursor or an empty one. The caller then falls back to the
 * URI path.
 */
private fun displayName(context: Context, uri: Uri): String? =
    context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) cursor.getString(0) else null
    }

/** The message for a failed import: a missing file and a refused permission get their own. */
internal fun resolveFileImportError(context: Context, e: Exception): String = context.getString(
    when (e) {
        is FileNotFoundException -> R.string.setup_file_import_not_found
        is SecurityException -> R.string.setup_file_import_permission
        else -> R.string.setup_file_import_failed
    }
)

/**
 * Deletes the oldest imports beyond [maxFiles]; files named in [protectedNames] always stay and
 * do not count. Returns how many files were deleted.
 */
internal suspend fun cleanupOldImportedM3uFilesAsync(importDir: File, protectedNames: Set<String>, maxFiles: Int): Int =
    withContext(Dispatchers.IO) {
        // A null `listFiles` result, such as for a missing folder, becomes an empty list.
        // Protected names and directories are left out, and the newest files come first.
        val candidates = importDir.listFiles().orEmpty()
            .filter { it.isFile && it.name !in protectedNames }
            .sortedByDescending { it.lastModified() }
        // Keeps the `maxFiles` newest unprotected files and deletes the rest. With 8 candidates
        // and a limit of 5, the 3 oldest are tried, and only deletions that succeed are counted.
        candidates.drop(maxFiles).count { it.delete() }
    }

/**
 * The number of unprotected imports kept after each new import.
 */
private const val MAX_IMPORTED_FILES = 5
