/*
 * Talks to a Stalker portal as a set-top box. Every call goes through fetch, which builds a
 * load.php GET with the MAC cookie, adds a bearer token once connect's handshake has given one,
 * and returns the answer's js element. connect must run first, because its StalkerSession carries
 * the API URL, MAC and token into every later call. Answers are decoded leniently: list skips
 * non-object items, text treats null or blank as absent, and guide entries fall back through
 * several time fields.
 */
package com.bririro.data.remote.stalker

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * Speaks the Stalker (Ministra) portal API (`stalker_portal/server/load.php`) as a set-top box
 * with a MAC address: handshake, profile, live genres and channels, links, guide, VOD and series.
 *
 * Failures: the portal does not know the MAC (or answers 401/403) → [StalkerAuthenticationException];
 * other non-2xx → [StalkerRequestException]; unreadable JSON → [StalkerParsingException]; OkHttp's
 * IOExceptions pass unchanged. An invalid MAC or portal URL throws IllegalArgumentException first.
 */
class StalkerClient(private val httpClient: OkHttpClient) {

    /** Handshake, then `get_profile`: returns a session for the other calls. */
    suspend fun connect(portalUrl: String, macAddress: String): StalkerSession {
        val mac = normalizeMacAddress(macAddress)
        // The handshake itself must go out without a token, because fetch omits the Authorization
        // header while the token is empty.
        val anonymous = StalkerSession(normalizePortalUrl(portalUrl).toString(), mac, token = "", profile = StalkerProfile())
        // A js that is not an object, a missing token or a blank token all lead to the parsing
        // error, so a session with an empty token is never returned.
        val token = (fetch(anonymous, "stb", "handshake", "token" to "") as? JsonObject)?.text("token")
            ?: throw StalkerParsingException("The portal's handshake gave no token. Check that this is a Stalker portal.")
        val session = anonymous.copy(token = token)
        val js = fetch(session, "stb", "get_profile") as? JsonObject // {"js":[]}: not registered either
        // A missing or unreadable status counts as 0, so registration then rests on id: no id, or
        // any status other than 0, rejects the MAC below.
        val profile = StalkerProfile(
            id = js?.text("id"), name = js?.text("name"), status = js?.text("status")?.toIntOrNull() ?: 0,
            expireBillingDate = (js?.get("account_info") as? JsonObject)?.text("expire_billing_date")
        )
        if (profile.id == null || profile.status != 0) throw StalkerAuthenticationException(mac)
        return session.copy(profile = profile)
    }

    /** Live genres, without the portal's "All" (`*`) entry. */
    suspend fun getGenres(session: StalkerSession): List<StalkerCategory> =
        list(fetch(session, "itv", "get_genres"), StalkerCategory.serializer()).filter { it.id != "*" }

    suspend fun getAllChannels(session: StalkerSession): List<StalkerChannel> =
        list((fetch(session, "itv", "get_all_channels") as? JsonObject)?.get("data"), StalkerChannel.serializer())

    /** The playable URL for [cmd]: the answer's `cmd` without its `ffmpeg `/`ffrt ` prefix. [episode] is for series. */
    suspend fun createLink(
        session: StalkerSession,
        cmd: String,
        type: StalkerMediaType = StalkerMediaType.LIVE,
        episode: Int? = null
    ): String {
        // The series parameter is added only for an episode, so episode 3 sends cmd and series=3,
        // while a live or movie link sends cmd alone.
        val params = listOfNotNull("cmd" to cmd, episode?.let { "series" to "$it" }).toTypedArray()
        val answer = (fetch(session, type.wire, "create_link", *params) as? JsonObject)?.text("cmd")
        // The prefix is matched case-insensitively and only at the start, so "ffrt <url>" becomes
        // "<url>"; a blank result is treated like no link.
        return answer?.replace(LINK_PREFIX, "")?.trim()?.takeIf { it.isNotEmpty() }
            ?: throw StalkerParsingException("The portal has nothing to play for this item.")
    }

    /** The next [size] guide entries of one channel, or [StalkerShortEpg.bulkShaped] when the portal answers in bulk. */
    suspend fun getShortEpg(session: StalkerSession, channelId: String, size: Int = 10): StalkerShortEpg =
        when (val js = fetch(session, "itv", "get_short_epg", "ch_id" to channelId, "size" to "$size")) {
            is JsonArray -> StalkerShortEpg(entries(js, channelId), bulkShaped = false)
            is JsonObject -> when (val data = js["data"]) {
                is JsonObject -> StalkerShortEpg(emptyList(), bulkShaped = true)
                else -> StalkerShortEpg(entries(data, channelId), bulkShaped = false)
            }
            else -> throw StalkerParsingException("The portal's guide for channel $channelId could not be read.")
        }

    /** The guide of every channel for the next [periodHours] hours, keyed by channel id. */
    suspend fun getBulkEpg(session: StalkerSession, periodHours: Int = 6): Map<String, List<StalkerEpgEntry>> {
        // Anything but a data object, including a missing one, gives an empty map; each key is a
        // channel id, which also serves as the fallback channel of its entries.
        val data = (fetch(session, "itv", "get_epg_info", "period" to "$periodHours") as? JsonObject)?.get("data")
        return (data as? JsonObject).orEmpty().mapValues { (channelId, items) -> entries(items, channelId) }
    }

    suspend fun getVodCategories(session: StalkerSession): List<StalkerCategory> =
        list(fetch(session, "vod", "get_categories"), StalkerCategory.serializer())

    suspend fun getVodItems(session: StalkerSession, categoryId: String): List<StalkerVodItem> =
        orderedList(session, "vod", categoryId)

    suspend fun getSeriesCategories(session: StalkerSession): List<StalkerCategory> =
        list(fetch(session, "series", "get_categories"), StalkerCategory.serializer())

    suspend fun getSeriesItems(session: StalkerSession, categoryId: String): List<StalkerVodItem> =
        orderedList(session, "series", categoryId)

    /** A series' seasons (`movie_id`); each lists the episode numbers [createLink] takes with its `cmd`. */
    suspend fun getSeriesSeasons(session: StalkerSession, seriesId: String): List<StalkerSeason> = list(
        (fetch(session, "series", "get_ordered_list", "movie_id" to seriesId, "season_id" to "0", "episode_id" to "0") as? JsonObject)?.get("data"),
        StalkerSeason.serializer()
    )

    /** Reads `p=1..` until `total_items` are read (or a page comes back empty); without a total, one page. */
    private suspend fun orderedList(session: StalkerSession, type: String, categoryId: String): List<StalkerVodItem> {
        val items = mutableListOf<StalkerVodItem>()
        var page = 1
        while (true) {
            // page++ sends the current number and then advances it, so requests carry p=1, p=2 and
            // so on; a non-object answer ends the loop with what was read so far.
            val js = fetch(session, type, "get_ordered_list", "category" to categoryId, "p" to "${page++}") as? JsonObject ?: break
            val data = list(js["data"], StalkerVodItem.serializer())
            items += data
            // With no readable total_items the bound is 0, so the loop stops after the first page.
            // With a total of 25 and pages of 14, page 1 gives 14 and continues, and page 2 brings
            // the count to 28 and stops.
            if (data.isEmpty() || items.size >= (js.text("total_items")?.toIntOrNull() ?: 0)) break
        }
        // Items repeated across pages are dropped by id, keeping the first occurrence.
        return items.distinctBy { it.id }
    }

    private fun entries(element: JsonElement?, channelId: String): List<StalkerEpgEntry> =
        list(element, StalkerEpgListing.serializer()).mapNotNull { item ->
            val start = item.startTimestamp ?: parseUtc(item.time) ?: return@mapNotNull null
            // The end comes from stop_timestamp, else from start plus duration, else from time_to.
            // A start of 1000 with a duration of 1800 gives an end of 2800 seconds, stored as
            // 2800000 ms.
            val end = item.stopTimestamp ?: item.duration?.let { start + it } ?: parseUtc(item.timeTo) ?: return@mapNotNull null
            StalkerEpgEntry(item.channelId ?: channelId, item.name, item.descr, start * 1000, end * 1000)
        }

    /**
     * A non-array element gives an empty list and non-object items are skipped, but a single
     * object that fails to decode fails the whole list through decode.
     */
    private fun <T> list(element: JsonElement?, item: DeserializationStrategy<T>): List<T> =
        (element as? JsonArray).orEmpty().filterIsInstance<JsonObject>().map { decode(item, it) }

    private fun <T> decode(strategy: DeserializationStrategy<T>, element: JsonElement): T = try {
        json.decodeFromJsonElement(strategy, element)
    } catch (e: IllegalArgumentException) { // SerializationException included
        throw StalkerParsingException("The portal's answer could not be read: ${e.message}", e)
    }

    /**
     * GETs `load.php?type=[type]&action=[action]&...` with the MAC cookie (and the token once there is
     * one) on the IO dispatcher and returns the answer's `js`. Cancelling the caller cancels the call,
     * also while its body is being read.
     */
    private suspend fun fetch(session: StalkerSession, type: String, action: String, vararg params: Pair<String, String>): JsonElement {
        val url = session.apiUrl.toHttpUrl().newBuilder().addQueryParameter("type", type).addQueryParameter("action", action)
            .apply { params.forEach { (name, value) -> addQueryParameter(name, value) } }
            .addQueryParameter("JsHttpRequest", "1-xml").build()
        val request = Request.Builder().url(url)
            .header("Cookie", "mac=${session.macAddress}; stb_lang=en; timezone=UTC")
            .apply { if (session.token.isNotEmpty()) header("Authorization", "Bearer ${session.token}") }
            .build()
        // The Call is created outside the coroutine so that both the blocking execute and the
        // cancellation handler below reach the same instance.
        val call = httpClient.newCall(request)
        return withContext(Dispatchers.IO) {
            // execute blocks and does not react to coroutine cancellation, so the request runs in
            // a child while the parent waits in await, which is cancellable.
            val answer = async {
                try {
                    call.execute().use { read(it, session.macAddress, action) }
                } catch (e: IOException) { // a cancelled call fails with "Socket closed" or "Canceled": report the cancellation
                    throw if (call.isCanceled()) CancellationException("Portal call cancelled", e) else e
                }
            }
            try {
                answer.await()
            } catch (e: CancellationException) {
                // Cancelling the Call closes its connection, which unblocks the child's execute or
                // body read.
                call.cancel()
                throw e
            }
        }
    }

    /**
     * The 401 and 403 checks must come before isSuccessful, or those codes would surface as
     * StalkerRequestException instead of an authentication failure.
     */
    private fun read(response: Response, mac: String, action: String): JsonElement {
        if (response.code == 401 || response.code == 403) throw StalkerAuthenticationException(mac)
        if (!response.isSuccessful) throw StalkerRequestException(response.code)
        val root = try {
            json.parseToJsonElement(response.body?.string().orEmpty())
        } catch (e: IllegalArgumentException) { // SerializationException included
            throw StalkerParsingException("The portal's answer to $action could not be read. Check that this is a Stalker portal.", e)
        }
        // A js of null comes back as JsonNull rather than null, and the callers' as? casts then
        // treat it as no data.
        return (root as? JsonObject)?.get("js")
            ?: throw StalkerParsingException("The portal's answer to $action could not be read. Check that this is a Stalker portal.")
    }

    companion object {
        /**
         * Unknown keys are ignored and unquoted values accepted, and a null for a non-null field
         * with a default takes that default.
         */
        private val json = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true }
        private val LINK_PREFIX = Regex("^\\s*(?:ffmpeg|ffrt)\\s+", RegexOption.IGNORE_CASE)
        /**
         * The backreference makes all five separators equal, so 00-1A-79-12-34-56 and 001A79123456
         * pass while a mix of ':' and '-' does not.
         */
        private val MAC = Regex("^[0-9A-Fa-f]{2}([:-]?)[0-9A-Fa-f]{2}(?:\\1[0-9A-Fa-f]{2}){4}$")
        private val EPG_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

        /**
         * The portal's API URL `{root}/stalker_portal/server/load.php` from what the user typed: adds
         * `http://` when no scheme is given; drops query, fragment, `stalker_portal` and what follows it,
         * or else a trailing `c/`, `server/` or `*.php`/`*.html`. A path before them is kept.
         */
        fun normalizePortalUrl(portalUrl: String): HttpUrl {
            val text = portalUrl.trim().let { if ("://" in it) it else "http://$it" }
            val url = text.toHttpUrlOrNull() ?: throw IllegalArgumentException("\"$portalUrl\" is not a valid portal address.")
            val segments = url.pathSegments.filter { it.isNotEmpty() }
            val cut = segments.indexOfFirst { it.equals("stalker_portal", ignoreCase = true) }
            // With a stalker_portal segment, that segment and everything after it is dropped.
            // Otherwise trailing c, server and page names are stripped, so /iptv/c/index.html
            // keeps only iptv and becomes /iptv/stalker_portal/server/load.php.
            val root = if (cut >= 0) segments.take(cut) else segments.dropLastWhile {
                it == "c" || it == "server" || it.endsWith(".php", ignoreCase = true) || it.endsWith(".html", ignoreCase = true)
            }
            return url.newBuilder().query(null).fragment(null).username("").password("").encodedPath("/")
                .apply { root.forEach { addPathSegment(it) } }.addPathSegments("stalker_portal/server/load.php").build()
        }

        /** `XX:XX:XX:XX:XX:XX` in upper case from six hex pairs joined by `:`, `-` or nothing. */
        fun normalizeMacAddress(macAddress: String): String {
            val text = macAddress.trim()
            require(MAC.matches(text)) {
                "\"$macAddress\" is not a valid MAC address. Enter six pairs of hex digits, such as 00:1A:79:12:34:56."
            }
            // The separators are already validated, so keeping letters and digits leaves twelve
            // hex characters, which are upper-cased and rejoined in pairs with ':'.
            return text.filter { it.isLetterOrDigit() }.uppercase().chunked(2).joinToString(":")
        }

        /**
         * Reads the portal's text times as UTC into epoch seconds, matching the timezone the
         * cookie sends; null or unparseable text gives null.
         */
        private fun parseUtc(text: String?): Long? = text?.let {
            runCatching { LocalDateTime.parse(it, EPG_TIME).toEpochSecond(ZoneOffset.UTC) }.getOrNull()
        }

        /**
         * JsonNull is itself a JsonPrimitive, hence the explicit check. Numbers and booleans come
         * back as their text, and blank values count as missing.
         */
        private fun JsonObject.text(key: String): String? =
            (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content?.trim()?.takeIf { it.isNotEmpty() }
    }
}
