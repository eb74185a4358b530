/*
 * Checks externalNavigationRequest, which turns a deep link on the app's scheme, or an opened
 * file's URI with an optional MIME type, into a typed request, or into null when nothing matches.
 */
package com.bririro.app.navigation

import org.junit.Assert.assertEquals
import org.junit.Test

/** How deep links and opened files become requests. */
class ExternalNavigationRequestRulesTest {
    @Test
    fun linksAndFilesBecomeRequests() {
        assertEquals(ExternalNavigationRequest.Destination(ExternalDestination.GUIDE), externalNavigationRequest("bririro://guide"))
        // The percent-encoded query is decoded, so %20 becomes the space in "news one".
        assertEquals(ExternalNavigationRequest.Search("news one"), externalNavigationRequest("bririro://search?query=news%20one"))
        // Without a query, a search link just opens the search screen.
        assertEquals(ExternalNavigationRequest.Destination(ExternalDestination.SEARCH), externalNavigationRequest("bririro://search"))
        assertEquals(null, externalNavigationRequest("bririro://nowhere"))
        // The link names no content type, yet the expected request carries LIVE.
        assertEquals(
            ExternalNavigationRequest.Player(PlayerNavigationRequest("http://h/a.ts", "A", 7, 1, "LIVE", seasonNumber = 2)),
            externalNavigationRequest("bririro://player?streamUrl=http%3A%2F%2Fh%2Fa.ts&title=A&contentId=7&providerId=1&seasonNumber=2")
        )
        // A player link without a streamUrl is rejected.
        assertEquals(null, externalNavigationRequest("bririro://player?title=News"))
        // Opened files: playlists and backups by name or type.
        assertEquals(ExternalNavigationRequest.ImportM3u("file:///sdcard/List.M3U8"), externalNavigationRequest("file:///sdcard/List.M3U8"))
        // This content URI has no file extension, so the MIME type alone marks it as a playlist.
        assertEquals(ExternalNavigationRequest.ImportM3u("content://docs/5"), externalNavigationRequest("content://docs/5", "audio/x-mpegurl"))
        assertEquals(ExternalNavigationRequest.ImportBackup("file:///b/backup.json"), externalNavigationRequest("file:///b/backup.json"))
        // Neither the .txt name nor text/plain matches anything, so the result is null.
        assertEquals(null, externalNavigationRequest("file:///b/notes.txt", "text/plain"))
    }
}
