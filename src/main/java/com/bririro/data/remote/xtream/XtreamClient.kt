/*
 * Calls an Xtream Codes panel. URLs are built from the credentials' lazily normalised base URL,
 * and each request is enqueued on OkHttp and awaited. Its body is then read on the IO dispatcher
 * through a byte-counting stream that enforces a size cap and stops on cancellation. fetch is the
 * single path for JSON and XMLTV answers and maps HTTP statuses and read failures to
 * XtreamExceptions. decode applies the same lenient Json to sub-trees where an answer's shape
 * varies, and stream URLs for playback are built without any request.
 */
@file:OptIn(ExperimentalSerializationApi::class)

package com.bririro.data.remote.xtream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromStream
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.xmlpull.v1.XmlPullParserException
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** One Xtream Codes account. [serverUrl] is taken as typed; the client normalises it. */
data class XtreamCredentials(val serverUrl: String, val username: String, val password: String) {
    /**
     * Computed once per credentials object on first use, so an unreadable server URL throws
     * IllegalArgumentException when the first URL is built.
     */
    internal val baseUrl: HttpUrl by lazy { XtreamClient.normalizeServerUrl(serverUrl) }
}

/**
 * Speaks the Xtream Codes panel API (`player_api.php`, `xmltv.php`, stream paths).
 *
 * Failures surface as [XtreamException]s: unreachable panel → [XtreamNetworkException] (cause: the
 * IOException), refused credentials (`auth == 0`, HTTP 401/403) → [XtreamAuthenticationException],
 * other non-2xx → [XtreamRequestException], unreadable JSON → [XtreamParsingException], an answer
 * over [maxResponseBytes] ([maxGuideBytes] for the XMLTV guide) → [XtreamResponseTooLargeException].
 * A server URL that cannot be read as a URL throws IllegalArgumentException before any request.
 */
class XtreamClient(
    private val httpClient: OkHttpClient,
    private val maxResponseBytes: Long = 64L * 1024 * 1024,
    private val maxGuideBytes: Long = 512L * 1024 * 1024
) {
    /** Logs in; returns the account (status, expiry, max_connections) and server info. */
    suspend fun authenticate(serverUrl: String, username: String, password: String): XtreamAccountInfo {
        // A null action gives player_api.php with only the credentials in the query.
        val root = fetchJson(apiUrl(XtreamCredentials(serverUrl, username, password), null), JsonElement.serializer())
        val userInfo = (root as? JsonObject)?.get("user_info")
        // user_info is checked on the raw tree first, so an answer of another shape is reported as
        // such instead of failing inside the full decode.
        if (userInfo !is JsonObject) throw XtreamParsingException("Login answer has no user_info")
        val account = decode(XtreamAccountInfo.serializer(), root)
        // Only an auth of 0 is refused here.
        if (account.userInfo.auth == 0) throw XtreamAuthenticationException()
        return account
    }

    suspend fun getLiveCategories(credentials: XtreamCredentials): List<XtreamCategory> =
        fetchList(credentials, "get_live_categories", XtreamCategory.serializer())

    suspend fun getVodCategories(credentials: XtreamCredentials): List<XtreamCategory> =
        fetchList(credentials, "get_vod_categories", XtreamCategory.serializer())

    suspend fun getSeriesCategories(credentials: XtreamCredentials): List<XtreamCategory> =
        fetchList(credentials, "get_series_categories", XtreamCategory.serializer())

    /** All live channels, or those of [categoryId]. */
    suspend fun getLiveStreams(credentials: XtreamCredentials, categoryId: Long? = null): List<XtreamLiveStream> =
        fetchList(credentials, "get_live_streams", XtreamLiveStream.serializer(), categoryId)

    suspend fun getVodStreams(credentials: XtreamCredentials, categoryId: Long? = null): List<XtreamVodStream> =
        fetchList(credentials, "get_vod_streams", XtreamVodStream.serializer(), categoryId)

    suspend fun getSeries(credentials: XtreamCredentials, categoryId: Long? = null): List<XtreamSeries> =
        fetchList(credentials, "get_series", XtreamSeries.serializer(), categoryId)

    /** Seasons and episodes; episodes come as `{"1":[...]}` (season key) or as a plain list. */
    suspend fun getSeriesInfo(credentials: XtreamCredentials, seriesId: Long): XtreamSeriesInfo {
        val url = apiUrl(credentials, "get_series_info").newBuilder().addQueryParameter("series_id", "$seriesId").build()
        val root = fetchJson(url, JsonElement.serializer()) as? JsonObject
            ?: throw XtreamParsingException("get_series_info: not an object")
        // Episodes keyed by season take the key as their season when they lack one, so an item
        // under "2" without a season gets 2, and a non-numeric key leaves it null. A plain list
        // may hold objects or arrays of them, and objects() flattens both.
        val episodes = when (val node = root["episodes"]) {
            is JsonObject -> node.flatMap { (season, items) ->
                items.objects().map { decode(XtreamEpisode.serializer(), it).let { e -> e.copy(season = e.season ?: season.toIntOrNull()) } }
            }
            is JsonArray -> node.flatMap { it.objects() }.map { decode(XtreamEpisode.serializer(), it) }
            else -> emptyList()
        }
        return XtreamSeriesInfo(
            info = (root["info"] as? JsonObject)?.let { decode(XtreamSeries.serializer(), it) },
            seasons = root["seasons"]?.objects().orEmpty().map { decode(XtreamSeason.serializer(), it) },
            episodes = episodes
        )
    }

    /** A movie's details (`get_vod_info`); null when the panel has none for [vodId]. */
    suspend fun getVodInfo(credentials: XtreamCredentials, vodId: Long): XtreamVodInfo? {
        val url = apiUrl(credentials, "get_vod_info").newBuilder().addQueryParameter("vod_id", "$vodId").build()
        // Anything but an info object, including an array or null, is read as no details and gives
        // null.
        val info = (fetchJson(url, JsonElement.serializer()) as? JsonObject)?.get("info") as? JsonObject
        return info?.let { decode(XtreamVodInfo.serializer(), it) }
    }

    /** The next [limit] guide entries of a live stream, the one on air first; entries without times are dropped. */
    suspend fun getShortEpg(credentials: XtreamCredentials, streamId: Long, limit: Int = 4): List<XtreamEpgEntry> {
        val url = apiUrl(credentials, "get_short_epg").newBuilder()
            .addQueryParameter("stream_id", "$streamId").addQueryParameter("limit", "$limit").build()
        val listings = (fetchJson(url, JsonElement.serializer()) as? JsonObject)?.get("epg_listings")
        return listings?.objects().orEmpty().mapNotNull { node ->
            val item = decode(XtreamEpgListing.serializer(), node)
            // Timestamps are in seconds and scaled to milliseconds, while the text fallback is
            // parsed as UTC and is already in milliseconds.
            val start = item.startTimestamp?.times(1000) ?: parseUtc(item.start) ?: return@mapNotNull null
            val end = item.stopTimestamp?.times(1000) ?: parseUtc(item.end) ?: return@mapNotNull null
            // Title and description arrive as base64 in this answer and are decoded, and plain
            // text is kept as it came.
            XtreamEpgEntry(item.channelId, decodeBase64(item.title), decodeBase64(item.description), start, end)
        }
    }

    /** The panel's XMLTV guide URL (credentials in the query). */
    fun getXmltvUrl(credentials: XtreamCredentials): String = xmltvUrl(credentials).toString()

    /**
     * Downloads the XMLTV guide and hands its body to [read] (e.g. `XmltvParser.parse`) on the IO
     * dispatcher, capped at [maxGuideBytes]. From [read], an IOException becomes
     * [XtreamNetworkException], an XmlPullParserException or IllegalArgumentException becomes
     * [XtreamParsingException]; other exceptions pass unchanged.
     */
    suspend fun <T> downloadXmltv(credentials: XtreamCredentials, read: (InputStream) -> T): T =
        fetch(xmltvUrl(credentials), maxGuideBytes, read)

    fun liveStreamUrl(credentials: XtreamCredentials, streamId: Long, extension: String = "ts"): String =
        streamUrl(credentials, "live", streamId, extension)

    fun movieStreamUrl(credentials: XtreamCredentials, streamId: Long, extension: String?): String =
        streamUrl(credentials, "movie", streamId, extension ?: "mp4")

    fun seriesStreamUrl(credentials: XtreamCredentials, episodeId: Long, extension: String?): String =
        streamUrl(credentials, "series", episodeId, extension ?: "mp4")

    /**
     * addPathSegment percent-encodes the username and password, and a leading dot on the extension
     * is dropped: stream 123 with ".mkv" ends in 123.mkv.
     */
    private fun streamUrl(credentials: XtreamCredentials, kind: String, id: Long, extension: String): String =
        credentials.baseUrl.newBuilder()
            .addPathSegment(kind).addPathSegment(credentials.username).addPathSegment(credentials.password)
            .addPathSegment("$id.${extension.trimStart('.')}")
            .build().toString()

    private fun xmltvUrl(credentials: XtreamCredentials): HttpUrl =
        credentials.baseUrl.newBuilder().addPathSegment("xmltv.php").credentialsQuery(credentials).build()

    private fun apiUrl(credentials: XtreamCredentials, action: String?): HttpUrl =
        credentials.baseUrl.newBuilder().addPathSegment("player_api.php").credentialsQuery(credentials)
            .apply { if (action != null) addQueryParameter("action", action) }.build()

    private fun HttpUrl.Builder.credentialsQuery(credentials: XtreamCredentials) =
        addQueryParameter("username", credentials.username).addQueryParameter("password", credentials.password)

    private suspend fun <T> fetchList(
        credentials: XtreamCredentials,
        action: String,
        item: KSerializer<T>,
        categoryId: Long? = null
    ): List<T> {
        // category_id is sent only when given, so a null category asks for every item of that
        // kind.
        val url = apiUrl(credentials, action).newBuilder()
            .apply { if (categoryId != null) addQueryParameter("category_id", "$categoryId") }.build()
        return fetchJson(url, ListSerializer(item))
    }

    /**
     * The body is decoded straight from the stream rather than being read into a string first.
     */
    private suspend fun <T> fetchJson(url: HttpUrl, strategy: DeserializationStrategy<T>): T =
        fetch(url, maxResponseBytes) { json.decodeFromStream(strategy, it) }

    private fun <T> decode(strategy: DeserializationStrategy<T>, element: JsonElement): T = try {
        json.decodeFromJsonElement(strategy, element)
    } catch (e: IllegalArgumentException) { // SerializationException included
        throw XtreamParsingException("Unexpected JSON: ${e.message}", e)
    }

    /** GETs [url] and reads its body with [read] on the IO dispatcher, mapping every failure. */
    private suspend fun <T> fetch(url: HttpUrl, limit: Long, read: (InputStream) -> T): T {
        // Names the request in error messages: the action when there is one, otherwise the path,
        // such as xmltv.php.
        val what = url.queryParameter("action") ?: url.encodedPath
        // CapExceeded is an IOException, so its branch must stay ahead of the IOException branch,
        // or an oversized answer would be reported as a network failure.
        try {
            // The call is enqueued and awaited, so connecting does not block a coroutine thread,
            // and cancelling the caller cancels the call.
            val response = httpClient.newCall(Request.Builder().url(url).build()).await()
            return withContext(Dispatchers.IO) {
                response.use {
                    when {
                        it.code == 401 || it.code == 403 -> throw XtreamAuthenticationException()
                        !it.isSuccessful -> throw XtreamRequestException(it.code, "HTTP ${it.code} for $what from ${url.host}")
                    }
                    val body = it.body ?: throw XtreamParsingException("Empty answer for $what")
                    // A declared length over the cap fails before any reading. An unknown length
                    // is -1, so such bodies are capped while they are read instead.
                    if (body.contentLength() > limit) throw CapExceeded()
                    // The stream gets this coroutine's job, so a cancelled caller stops a long
                    // guide read at the next read call.
                    read(CappedInputStream(body.byteStream(), limit, coroutineContext.job))
                }
            }
        } catch (e: CapExceeded) {
            throw XtreamResponseTooLargeException(limit)
        } catch (e: IOException) {
            throw XtreamNetworkException("Could not reach ${url.host} ($what): ${e.message}", e)
        } catch (e: IllegalArgumentException) { // SerializationException included
            throw XtreamParsingException("Unexpected answer for $what: ${e.message}", e)
        } catch (e: XmlPullParserException) {
            throw XtreamParsingException("Unexpected XML for $what: ${e.message}", e)
        }
    }

    companion object {
        internal val json = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true }

        private val SHORT_EPG_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

        /**
         * The panel root as an absolute URL ending in `/`: adds `http://` when no scheme is given and
         * drops query, fragment and a trailing `*.php` (e.g. a pasted `.../get.php?username=...`).
         * A path before it is kept (panels behind a proxy prefix).
         */
        fun normalizeServerUrl(serverUrl: String): HttpUrl {
            val text = serverUrl.trim().let { if ("://" in it) it else "http://$it" }
            val url = text.toHttpUrlOrNull() ?: throw IllegalArgumentException("Not a server URL: $serverUrl")
            // Encoded segments keep any percent-escapes as typed, and only a last segment ending
            // in .php is dropped, so a pasted /proxy/get.php gives /proxy/.
            val segments = url.encodedPathSegments.filter { it.isNotEmpty() }
                .let { if (it.lastOrNull()?.endsWith(".php", ignoreCase = true) == true) it.dropLast(1) else it }
            // Each kept segment gets a trailing slash, so the path always ends in /, and user info
            // is removed.
            return url.newBuilder().query(null).fragment(null).username("").password("")
                .encodedPath("/" + segments.joinToString("") { "$it/" }).build()
        }

        /**
         * Reads the short guide's text times as UTC into epoch milliseconds; null or unparseable
         * text gives null.
         */
        private fun parseUtc(text: String?): Long? = text?.let {
            runCatching { LocalDateTime.parse(it, SHORT_EPG_TIME).toInstant(ZoneOffset.UTC).toEpochMilli() }.getOrNull()
        }

        /** Base64 (UTF-8) as the short EPG sends it; text that is not valid base64 UTF-8 is kept as is. */
        private fun decodeBase64(text: String?): String {
            // An empty or null field gives an empty string, never null.
            if (text.isNullOrEmpty()) return ""
            return try {
                // Text outside the base64 alphabet, or with bad padding, throws
                // IllegalArgumentException here and is kept as is.
                val bytes = Base64.getDecoder().decode(text)
                // REPORT makes invalid UTF-8 throw instead of being replaced. A plain title that
                // happens to be valid base64, such as News, decodes to bytes that are not UTF-8
                // and is returned unchanged.
                Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString()
            } catch (e: IllegalArgumentException) {
                text
            } catch (e: CharacterCodingException) {
                text
            }
        }

        /**
         * A lone object is treated as a one-item list and scalars as empty, for panels that send
         * either shape.
         */
        private fun JsonElement.objects(): List<JsonObject> = when (this) {
            is JsonArray -> filterIsInstance<JsonObject>()
            is JsonObject -> listOf(this)
            else -> emptyList()
        }
    }
}

/** Thrown inside the read when the body passes its cap; [XtreamClient] turns it into [XtreamResponseTooLargeException]. */
private class CapExceeded : IOException("Response over cap")

/** Counts what is read and stops past [cap]; also stops when [job] is cancelled. */
private class CappedInputStream(input: InputStream, private val cap: Long, private val job: Job) : FilterInputStream(input) {
    private var count = 0L

    override fun read(): Int {
        job.ensureActive()
        // The end-of-stream marker -1 is not counted.
        return super.read().also { if (it >= 0) add(1) }
    }

    /**
     * Cancellation is checked before each read, so a cancelled job throws CancellationException
     * instead of reading on.
     */
    override fun read(b: ByteArray, off: Int, len: Int): Int {
        job.ensureActive()
        return super.read(b, off, len).also { if (it > 0) add(it.toLong()) }
    }

    /**
     * Skipped bytes count toward the cap as well.
     */
    override fun skip(n: Long): Long = super.skip(n).also { add(it) }

    private fun add(n: Long) {
        count += n
        // The check is strict: with a cap of 10, reading exactly 10 bytes is allowed and the 11th
        // throws.
        if (count > cap) throw CapExceeded()
    }
}

private suspend fun Call.await(): Response = suspendCancellableCoroutine { continuation ->
    continuation.invokeOnCancellation { cancel() }
    enqueue(object : Callback {
        override fun onResponse(call: Call, response: Response) {
            // If the coroutine is already cancelled when the response arrives, the response is
            // closed so its connection is not leaked.
            continuation.resume(response) { _, value, _ -> value.close() }
        }

        override fun onFailure(call: Call, e: IOException) {
            continuation.resumeWithException(e)
        }
    })
}
