/*
 * Parses two small playlists with M3uParser, one from a byte stream and one from a reader, and
 * compares the EPG URLs and entries with expected M3uEntry values.
 */
package com.bririro.data.remote.m3u

import org.junit.Assert.assertEquals
import org.junit.Test

class M3uParserTest {
    private val parser = M3uParser()

    @Test
    fun readsHeaderEntriesAndQuotedCommasAcrossCrlfAndBom() {
        val playlist = parser.parse(
            ("\uFEFF#EXTM3U url-tvg=\"http://a/epg.xml, http://b/epg.xml.gz\" x-tvg-url=\"http://a/epg.xml\"\r\n" +
                "\r\n" +
                "#EXTINF:-1 tvg-id=\"news.one\" tvg-name=\"News, One\" tvg-logo=\"http://l/1.png\" group-title=\"News, World\" tvg-chno=\"7\",News, One HD\r\n" +
                "#EXTVLCOPT:http-user-agent=x\r\n" +
                "http://s/live/1.ts\r\n" +
                "#EXTINF:-1 tvg-name=\"Only Tvg\",\r\n" +
                "#EXTGRP:Misc\r\n" +
                "http://s/live/2.ts\r\n" +
                "#EXTINF:0,\r\n" +
                "http://s/live/3.ts\r\n" +
                "# a comment\r\n" +
                "http://s/bare.ts").byteInputStream()
        )
        // The url-tvg value is split on its comma and trimmed, and x-tvg-url, which repeats the
        // first address, adds no second copy.
        assertEquals(listOf("http://a/epg.xml", "http://b/epg.xml.gz"), playlist.epgUrls)
        // An empty title falls back to tvg-name and then to the URL; a URL with no #EXTINF before
        // it still becomes an entry, and #EXTGRP supplies the group.
        assertEquals(
            listOf(
                M3uEntry("News, One HD", "http://s/live/1.ts", "news.one", "News, One", "http://l/1.png", "News, World", 7),
                M3uEntry("Only Tvg", "http://s/live/2.ts", tvgName = "Only Tvg", group = "Misc"),
                M3uEntry("http://s/live/3.ts", "http://s/live/3.ts"),
                M3uEntry("http://s/bare.ts", "http://s/bare.ts")
            ),
            playlist.entries
        )
    }

    @Test
    fun toleratesUnquotedAndSingleQuotedValuesAndDropsInfoWithoutUrl() {
        val entries = parser.parse(
            "#EXTM3U\n#EXTINF:-1 tvg-id=plain group-title='Films',Movie A\n#EXTINF:-1,Lost\n#EXTINF:-1 TVG-LOGO=\"x\",Kept\nhttp://s/k\n".reader()
        ).entries
        // Movie A and Lost have no URL before the next #EXTINF, so they are dropped; the
        // upper-case TVG-LOGO key is still read as the logo.
        assertEquals(listOf(M3uEntry("Kept", "http://s/k", logo = "x")), entries)
    }
}
