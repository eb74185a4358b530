/*
 * Streams an XMLTV document through a pull parser, unzipping it first when it begins with the gzip
 * magic bytes, and hands each channel and programme to the callbacks as soon as its element ends.
 * The main loop reacts only to channel and programme start tags. The read methods consume the
 * whole element through forEachChild, readText and skip, and always leave the parser on the
 * element's end tag, so the loop resumes after it. parseTime turns the start and stop attributes
 * into epoch milliseconds.
 */
package com.bririro.data.remote.xmltv

import android.util.Xml
import org.xmlpull.v1.XmlPullParser
import java.io.BufferedInputStream
import java.io.InputStream
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.zip.GZIPInputStream

/** A guide channel: `<channel id>` with its first display-name and icon. */
data class XmltvChannel(val id: String, val displayName: String, val iconUrl: String?)

/** A guide entry; times are epoch milliseconds, [endMillis] null when `stop` is missing. */
data class XmltvProgramme(
    val channelId: String,
    val startMillis: Long,
    val endMillis: Long?,
    val title: String,
    val description: String
)

/**
 * Streams an XMLTV document (plain or gzip) to callbacks, so a large guide is never held whole.
 * Programmes without a channel or a readable start are skipped. Malformed XML throws
 * XmlPullParserException after the items before it were delivered.
 */
class XmltvParser {
    fun parse(input: InputStream, onChannel: (XmltvChannel) -> Unit, onProgramme: (XmltvProgramme) -> Unit) {
        val parser = Xml.newPullParser()
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        runCatching { parser.setFeature(RELAXED, true) } // unknown entities such as &nbsp; in real guides
        parser.setInput(ungzipped(input), null)
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType != XmlPullParser.START_TAG) continue
            when (parser.name) {
                "channel" -> readChannel(parser)?.let(onChannel)
                "programme" -> readProgramme(parser)?.let(onProgramme)
            }
        }
    }

    private fun readChannel(parser: XmlPullParser): XmltvChannel? {
        // Attributes are read before the children are walked, since they are only available while
        // the parser sits on the start tag.
        val id = parser.getAttributeValue(null, "id")?.trim()
        var name: String? = null
        var icon: String? = null
        // Only the first non-empty display-name and icon src are kept, and a channel without a
        // display-name is named after its id.
        forEachChild(parser) {
            when (parser.name) {
                "display-name" -> readText(parser).takeIf { name == null && it.isNotEmpty() }?.let { name = it }
                "icon" -> if (icon == null) icon = parser.getAttributeValue(null, "src")?.trim()?.takeIf { it.isNotEmpty() }
            }
        }
        // An element without an id has still been consumed in full by this point, so the parser
        // stays in step when it is dropped.
        if (id.isNullOrEmpty()) return null
        return XmltvChannel(id, name ?: id, icon)
    }

    private fun readProgramme(parser: XmlPullParser): XmltvProgramme? {
        val channel = parser.getAttributeValue(null, "channel")?.trim()
        val start = parseTime(parser.getAttributeValue(null, "start"))
        val stop = parseTime(parser.getAttributeValue(null, "stop"))
        var title: String? = null
        var desc: String? = null
        forEachChild(parser) {
            when (parser.name) {
                "title" -> readText(parser).takeIf { title == null && it.isNotEmpty() }?.let { title = it }
                "desc" -> readText(parser).takeIf { desc == null && it.isNotEmpty() }?.let { desc = it }
            }
        }
        if (channel.isNullOrEmpty() || start == null) return null
        return XmltvProgramme(channel, start, stop, title.orEmpty(), desc.orEmpty())
    }

    /** Calls [block] at each child START_TAG of the current element; leaves the parser on its END_TAG. */
    private inline fun forEachChild(parser: XmlPullParser, block: () -> Unit) {
        val depth = parser.depth
        while (true) {
            val event = parser.next()
            if (event == XmlPullParser.END_DOCUMENT || (event == XmlPullParser.END_TAG && parser.depth == depth)) return
            if (event == XmlPullParser.START_TAG && parser.depth == depth + 1) {
                block()
                // display-name, title and desc leave the parser on their end tag, but icon and
                // unknown children are still on their start tag, so they are skipped here to keep
                // the depth counting right.
                if (parser.eventType == XmlPullParser.START_TAG) skip(parser)
            }
        }
    }

    /** The text of the current element (nested markup ignored); leaves the parser on its END_TAG. */
    private fun readText(parser: XmlPullParser): String {
        val depth = parser.depth
        val text = StringBuilder()
        while (true) {
            when (parser.next()) {
                // Text inside nested child elements is appended too; only the tags themselves are
                // dropped.
                XmlPullParser.TEXT -> text.append(parser.text)
                XmlPullParser.END_TAG -> if (parser.depth == depth) return text.toString().trim()
                XmlPullParser.END_DOCUMENT -> return text.toString().trim()
            }
        }
    }

    private fun skip(parser: XmlPullParser) {
        val depth = parser.depth
        while (true) {
            val event = parser.next()
            if (event == XmlPullParser.END_DOCUMENT || (event == XmlPullParser.END_TAG && parser.depth == depth)) return
        }
    }

    private fun ungzipped(input: InputStream): InputStream {
        val buffered = BufferedInputStream(input)
        buffered.mark(2)
        // An empty or one-byte stream returns -1 here and is treated as plain XML, and reset
        // returns to the marked start either way.
        val gzip = buffered.read() == 0x1f && buffered.read() == 0x8b
        buffered.reset()
        return if (gzip) GZIPInputStream(buffered) else buffered
    }

    companion object {
        private const val RELAXED = "http://xmlpull.org/v1/doc/features.html#relaxed"
        private val TIME = Regex("""(\d{4})(\d{2})(\d{2})(\d{2})?(\d{2})?(\d{2})?\s*(?:([+-])(\d{2}):?(\d{2}))?.*""")

        /**
         * XMLTV time `yyyyMMddHHmmss +HHMM` to epoch milliseconds. Seconds, minutes and hours may be
         * missing (taken as 0); a missing or unreadable offset means UTC. Null when no date is there.
         */
        fun parseTime(value: String?): Long? {
            val match = value?.trim()?.let(TIME::matchEntire) ?: return null
            // Empty optional groups map to 0, so a time of only yyyyMMdd means midnight and a
            // missing offset means +00:00.
            val g = match.groupValues.map { it.toIntOrNull() ?: 0 }
            // The sign applies to both hours and minutes, as ofHoursMinutes requires, so -0530
            // gives -5 and -30.
            val sign = if (match.groupValues[7] == "-") -1 else 1
            // Out-of-range fields, such as month 13 or an offset beyond 18 hours, throw and yield
            // null.
            return runCatching {
                val offset = ZoneOffset.ofHoursMinutes(sign * g[8], sign * g[9])
                LocalDateTime.of(g[1], g[2], g[3], g[4], g[5], g[6]).toInstant(offset).toEpochMilli()
            }.getOrNull()
        }
    }
}
