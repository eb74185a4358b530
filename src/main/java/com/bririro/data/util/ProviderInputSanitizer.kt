/*
 * Cleans a playlist file name into a source name, so " my_list.M3U8 " becomes "my list".
 */
package com.bririro.data.util

object ProviderInputSanitizer {
    /**
     * Anchored at the end, so "a.txt.m3u" loses only its final ".m3u".
     */
    private val playlistExtension = Regex("\\.(m3u8?|txt)$", RegexOption.IGNORE_CASE)

    /** A file name made into a source name: no playlist extension, separators as spaces. */
    fun sanitizeProviderNameForEditing(name: String): String =
        name.trim()
            .replace(playlistExtension, "")
            .replace('_', ' ')
            .replace(Regex("\\s+"), " ")
            .trim()
}
