/*
 * Checks XmltvParser on one small XMLTV document, plain and gzip-compressed; the helper collects,
 * in document order, the channels and programmes the parser passes to its two callbacks.
 */
package com.bririro.data.remote.xmltv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream

@RunWith(RobolectricTestRunner::class)
class XmltvParserTest {
    private val guide = """<?xml version="1.0" encoding="UTF-8"?>
        <!DOCTYPE tv SYSTEM "xmltv.dtd">
        <tv generator-info-name="test">
          <channel id="news.one"><display-name lang="en">News One</display-name><display-name>N1</display-name><icon src="http://l/1.png"/><url>http://x</url></channel>
          <channel id="bare"/>
          <programme start="20231114220000 +0000" stop="20231114230000 +0000" channel="news.one">
            <title lang="en">Late &amp; Live</title><title lang="de">Spät</title><desc lang="en">Text</desc><category>News</category>
          </programme>
          <programme start="20231114220000 +0100" stop="20231114230000 -0130" channel="news.one"><title>Offsets</title></programme>
          <programme start="20231114220000" channel="bare"><title>No offset, no stop</title></programme>
          <programme start="garbage" channel="bare"><title>Skipped</title></programme>
        </tv>"""

    private fun parse(bytes: ByteArray): Pair<List<XmltvChannel>, List<XmltvProgramme>> {
        val channels = mutableListOf<XmltvChannel>()
        val programmes = mutableListOf<XmltvProgramme>()
        XmltvParser().parse(bytes.inputStream(), channels::add, programmes::add)
        return channels to programmes
    }

    @Test
    fun readsChannelsAndProgrammesWithOffsets() {
        val (channels, programmes) = parse(guide.toByteArray())
        // Only the first display-name is kept, and a channel with none takes its id as its name
        // and a null icon.
        assertEquals(listOf(XmltvChannel("news.one", "News One", "http://l/1.png"), XmltvChannel("bare", "bare", null)), channels)

        val t = 1700000000000L // 2023-11-14 22:13:20 UTC
        // Taking 800 s (13 min 20 s) off t gives 22:00:00 UTC.
        val at2200 = t - 800_000
        // The first title wins, with &amp; decoded, and a missing desc becomes empty. +0100 puts
        // 22:00 at 21:00 UTC, an hour earlier; −0130 puts 23:00 at 00:30 UTC, 5_400_000 ms after
        // 23:00 UTC. A time with no offset is read as UTC, a missing stop gives null, and the
        // unreadable start drops its programme.
        assertEquals(
            listOf(
                XmltvProgramme("news.one", at2200, at2200 + 3_600_000, "Late & Live", "Text"),
                XmltvProgramme("news.one", at2200 - 3_600_000, at2200 + 3_600_000 + 5_400_000, "Offsets", ""),
                XmltvProgramme("bare", at2200, null, "No offset, no stop", "")
            ),
            programmes
        )
    }

    @Test
    fun readsGzipAndShortTimes() {
        val gz = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(guide.toByteArray()) } }.toByteArray()
        // No flag tells the parser the stream is gzip, and the same three programmes come out.
        assertEquals(3, parse(gz).second.size)
        // Twelve digits without seconds or offset equal the full form at +0000, and a year alone
        // gives null.
        assertEquals(XmltvParser.parseTime("20231114220000 +0000"), XmltvParser.parseTime("202311142200"))
        assertNull(XmltvParser.parseTime("2023"))
    }
}
