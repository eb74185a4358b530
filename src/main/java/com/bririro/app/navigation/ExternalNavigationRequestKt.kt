/*
 * Turns an incoming link or opened file into an ExternalNavigationRequest.
 * Intent.toExternalNavigationRequest accepts only VIEW intents and hands their data string and
 * MIME type to externalNavigationRequest. Links without the bririro prefix are sorted into
 * playlist or backup imports by file extension or MIME type. Prefixed links are split with
 * pathSegments and queryParameters to choose a search, the player or a named destination.
 */
@file:JvmName("ExternalNavigationRequestKt")

package com.bririro.app.navigation

import android.content.Intent
import com.bririro.domain.model.ContentType
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

/**
 * The query is cut off first, and blank pieces from leading, doubled or trailing slashes are
 * dropped, so "search/?query=x" gives ["search"].
 */
internal fun String.pathSegments(): List<String> {
    return substringBefore('?')
        .split('/')
        .filter { it.isNotBlank() }
}

internal fun String.queryParameters(): Map<String, String> {
    val queryPart = substringAfter('?', "")
    if (queryPart.isBlank()) return emptyMap()
    // With a repeated key, toMap keeps the last value.
    return queryPart.split('&')
        .mapNotNull { pair ->
            val key = pair.substringBefore('=', missingDelimiterValue = "")
            // A piece with no '=' has an empty key here, so it is dropped along with pieces like
            // "=x".
            if (key.isBlank()) {
                null
            } else {
                key to URLDecoder.decode(pair.substringAfter('=', missingDelimiterValue = ""), StandardCharsets.UTF_8)
            }
        }
        .toMap()
}

internal const val DEEP_LINK_PREFIX = "bririro://"

/** The request a VIEW intent carries; null for any other intent. */
internal fun Intent.toExternalNavigationRequest(): ExternalNavigationRequest? =
    dataString?.takeIf { action == Intent.ACTION_VIEW }?.let { externalNavigationRequest(it, type) }

/**
 * Parses a `bririro://` deep link (`bririro://settings`, `bririro://search?query=...`,
 * `bririro://` + [Routes.player]) or an opened playlist or backup file; null when it is neither.
 */
internal fun externalNavigationRequest(link: String, mimeType: String? = null): ExternalNavigationRequest? {
    if (!link.startsWith(DEEP_LINK_PREFIX)) {
        // The query is ignored and case folded, so "List.M3U?token=1" counts as a playlist.
        val name = link.substringBefore('?').lowercase()
        return when {
            name.endsWith(".m3u") || name.endsWith(".m3u8") || mimeType?.contains("mpegurl") == true -> ExternalNavigationRequest.ImportM3u(link)
            name.endsWith(".json") || mimeType == "application/json" -> ExternalNavigationRequest.ImportBackup(link)
            else -> null
        }
    }
    val target = link.removePrefix(DEEP_LINK_PREFIX)
    val segment = target.pathSegments().firstOrNull()
    val query = target.queryParameters()
    return when {
        // A blank or absent query falls through to the else branch and opens the plain search
        // screen.
        segment == Routes.SEARCH && !query["query"].isNullOrBlank() -> ExternalNavigationRequest.Search(query.getValue("query"))
        // A missing streamUrl makes the whole call return null; unparsable numbers become 0 or
        // null, and contentType defaults to LIVE.
        segment == Routes.PLAYER -> ExternalNavigationRequest.Player(
            PlayerNavigationRequest(
                streamUrl = query["streamUrl"] ?: return null,
                title = query["title"].orEmpty(),
                contentId = query["contentId"]?.toLongOrNull() ?: 0L,
                providerId = query["providerId"]?.toLongOrNull() ?: 0L,
                contentType = query["contentType"] ?: ContentType.LIVE.name,
                posterUrl = query["posterUrl"],
                seriesId = query["seriesId"]?.toLongOrNull(),
                seasonNumber = query["seasonNumber"]?.toIntOrNull(),
                episodeNumber = query["episodeNumber"]?.toIntOrNull()
            )
        )
        else -> ExternalDestination.entries.find { it.route == segment }?.let { ExternalNavigationRequest.Destination(it) }
    }
}
