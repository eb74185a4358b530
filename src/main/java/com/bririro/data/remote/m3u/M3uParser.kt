/*
 * Parses M3U playlist text into entries and collects the guide URLs from its header. The three
 * parse overloads share one loop: the stream form decodes UTF-8, and the list form gathers what
 * the callback form emits. The loop holds the last #EXTINF attributes and name, plus any #EXTGRP
 * group. The next line that is not a comment becomes the entry's URL, and then both are cleared.
 * parseAttributes scans the key=value pairs of both header and #EXTINF lines.
 */
package com.bririro.data.remote.m3u

import java.io.BufferedReader
import java.io.InputStream
import java.io.Reader

/**
 * One playlist entry. [name] is the `#EXTINF` display name, else `tvg-name`, else the URL.
 * [group] is `group-title`, else the `#EXTGRP` line; [channelNumber] is `tvg-chno`.
 */
data class M3uEntry(
    val name: String,
    val url: String,
    val tvgId: String? = null,
    val tvgName: String? = null,
    val logo: String? = null,
    val group: String? = null,
    val channelNumber: Int? = null
)

/** [epgUrls]: the guide URLs of the `#EXTM3U` header (`url-tvg`, `x-tvg-url`, `tvg-url`), in order. */
data class M3uPlaylist(val epgUrls: List<String>, val entries: List<M3uEntry>)

/** Reads M3U/M3U8 playlists line by line; [parse] with a callback holds no entry list. */
class M3uParser {
    fun parse(input: InputStream): M3uPlaylist = parse(input.reader(Charsets.UTF_8))

    fun parse(reader: Reader): M3uPlaylist {
        val entries = ArrayList<M3uEntry>()
        val epgUrls = parse(reader) { entries += it }
        return M3uPlaylist(epgUrls, entries)
    }

    /** Streams the entries to [onEntry]; returns the header's guide URLs. Does not close [reader]. */
    fun parse(reader: Reader, onEntry: (M3uEntry) -> Unit): List<String> {
        // The linked set keeps header order and drops a URL that several keys repeat.
        val epgUrls = LinkedHashSet<String>()
        var info: Pair<Map<String, String>, String>? = null // attributes, display name
        var extGroup: String? = null
        // A reader that is already a BufferedReader is used as given.
        val lines = if (reader is BufferedReader) reader else BufferedReader(reader)
        var first = true
        while (true) {
            var line = lines.readLine() ?: break
            // Only the first line can carry a UTF-8 byte order mark.
            if (first) line = line.removePrefix("\uFEFF").also { first = false }
            line = line.trim()
            when {
                line.isEmpty() -> Unit
                line.startsWith("#EXTM3U", ignoreCase = true) -> {
                    val attributes = parseAttributes(line, "#EXTM3U".length).first
                    for (key in GUIDE_KEYS) {
                        // Example: url-tvg="a.xml, b.xml" adds a.xml and then b.xml; the keys are
                        // read in GUIDE_KEYS order.
                        attributes[key]?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }?.let(epgUrls::addAll)
                    }
                }
                line.startsWith("#EXTINF:", ignoreCase = true) -> {
                    info = parseAttributes(line, "#EXTINF:".length)
                    // A #EXTGRP line before this one is dropped; only a #EXTGRP between #EXTINF
                    // and the URL counts.
                    extGroup = null
                }
                line.startsWith("#EXTGRP:", ignoreCase = true) -> extGroup = line.substring("#EXTGRP:".length).trim()
                line.startsWith("#") -> Unit
                else -> {
                    // A URL with no #EXTINF before it still becomes an entry, named after the URL.
                    val attributes = info?.first.orEmpty()
                    val tvgName = attributes["tvg-name"]?.takeIf { it.isNotBlank() }
                    onEntry(
                        M3uEntry(
                            name = info?.second?.takeIf { it.isNotEmpty() } ?: tvgName ?: line,
                            url = line,
                            tvgId = attributes["tvg-id"]?.takeIf { it.isNotBlank() },
                            tvgName = tvgName,
                            logo = attributes["tvg-logo"]?.takeIf { it.isNotBlank() },
                            group = attributes["group-title"]?.takeIf { it.isNotBlank() } ?: extGroup?.takeIf { it.isNotEmpty() },
                            channelNumber = attributes["tvg-chno"]?.trim()?.toIntOrNull()
                        )
                    )
                    info = null
                    extGroup = null
                }
            }
        }
        return epgUrls.toList()
    }

    /**
     * Reads `key="value"` pairs (quotes `"` or `'`, or a bare value) from [start] up to the first
     * comma outside quotes; keys are lower-cased. Returns them and the text after that comma.
     * A leading token without `=` (the `#EXTINF` duration) is skipped.
     */
    private fun parseAttributes(line: String, start: Int): Pair<Map<String, String>, String> {
        val attributes = HashMap<String, String>()
        var i = start
        while (i < line.length) {
            val c = line[i]
            when {
                // Example: in #EXTINF:-1 tvg-id="x" group-title="A, B",News the -1 is skipped, the
                // comma inside quotes stays in the group, and News becomes the name.
                c == ',' -> return attributes to line.substring(i + 1).trim()
                c.isWhitespace() -> i++
                else -> {
                    var end = i
                    while (end < line.length && line[end] != '=' && line[end] != ',' && !line[end].isWhitespace()) end++
                    if (end >= line.length || line[end] != '=') {
                        i = end // a token without a value
                        continue
                    }
                    val key = line.substring(i, end).lowercase()
                    i = end + 1
                    val quote = line.getOrNull(i)?.takeIf { it == '"' || it == '\'' }
                    val value: String
                    if (quote != null) {
                        val close = line.indexOf(quote, i + 1)
                        // An unclosed quote takes the rest of the line as the value, which leaves
                        // no display name.
                        value = line.substring(i + 1, if (close < 0) line.length else close)
                        i = if (close < 0) line.length else close + 1
                    } else {
                        end = i
                        while (end < line.length && line[end] != ',' && !line[end].isWhitespace()) end++
                        value = line.substring(i, end)
                        i = end
                    }
                    // A repeated key keeps its last value.
                    attributes[key] = value.trim()
                }
            }
        }
        // With no comma the name is empty, and the entry falls back to tvg-name or the URL.
        return attributes to ""
    }

    private companion object {
        val GUIDE_KEYS = listOf("url-tvg", "x-tvg-url", "tvg-url")
    }
}
