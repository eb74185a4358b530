/*
 * Provider stand-in server, written for this project (it is not any real provider's software).
 * One small HTTP server on 127.0.0.1 that answers as an Xtream Codes panel, a Stalker (Ministra)
 * portal and plain M3U / XMLTV / DNS-list URLs. Every answer is computed from the data file it is
 * given (provider-data.json): credentials and MACs are checked, filters and paging applied, and
 * guide times computed relative to the current time.
 *
 * Choices the stand-in makes (details in stubs/provider-server/README.md):
 * - guide: per channel, slots of `slot` minutes from now rounded down to the slot, -120..+420 minutes;
 *   titles taken in turn; programme id = channelId*100 + index + 1; the slot at offset 0 is on air.
 * - Xtream: `num` = position in the whole list; short EPG default limit 4, epg_id "1"; unknown action `[]`;
 *   streams check credentials (401) and ids (404) and answer a computed WAV tone (5 s).
 * - get.php: type=m3u -> bare EXTINF lines; output=m3u8 -> .m3u8 live URLs; url-tvg -> xmltv.php.
 *   /playlist.m3u streams are /live/playlist/{id}.ts. dns.json lastUpdated = today (UTC).
 * - Stalker: token bound to the MAC cookie; every action but handshake needs it (else 401 {"js":[]}),
 *   unknown MAC -> not-registered profile, 401 elsewhere; times UTC; short EPG size 10, epg_info
 *   period 6 h; broken flag -> bulk shape for all channels; create_link -> {base}/{live|movie|series}/stalker/...
 * - logos/images: a generated 16x16 PNG for any /logos/NAME.png or /images/NAME.png; everything else 404.
 *
 * Run by hand (from the project root):
 *   mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/test-cp.txt -Dmdep.includeScope=test
 *   java -cp target/test-classes:$(cat target/test-cp.txt) stubs.providerserver.ProviderServerKt [port] [data.json]
 * In tests:     val server = ProviderServer.fromResource(); server.start(); ... server.baseUrl ...; server.stop()
 */
package stubs.providerserver

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import stubs.providerserver.ProviderData.Account
import stubs.providerserver.ProviderData.Category
import stubs.providerserver.ProviderData.Channel
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import kotlin.text.Charsets.UTF_8

class ProviderServer(val data: ProviderData) {
    constructor(json: String) : this(ProviderData.parse(json))

    /** Stalker `get_short_epg` answers with the bulk shape when true (starts from the data file's flag). */
    @Volatile var brokenPerChannelEpg: Boolean = data.stalker.brokenPerChannelEpg
    /** Current time in epoch milliseconds; tests may pin it. */
    @Volatile var clock: () -> Long = System::currentTimeMillis
    /** Optional: each answer waits this long first (lets a test see a sync in progress). */
    @Volatile var delayMillis: Long = 0

    private var http: HttpServer? = null
    private var pool: ExecutorService? = null
    private var port = 0
    /** The path of every stream request answered, in order (what a player was given). */
    val streamRequests: MutableList<String> = java.util.concurrent.CopyOnWriteArrayList()
    private val tokens = ConcurrentHashMap<String, String>() // Stalker token -> MAC it was issued to
    private val random = SecureRandom()

    val baseUrl: String get() = check(port > 0) { "server not started" }.let { "http://127.0.0.1:$port" }
    val stalkerPortalUrl: String get() = "$baseUrl/stalker_portal/c/"
    val playlistUrl: String get() = "$baseUrl/playlist.m3u"
    val epgUrl: String get() = "$baseUrl/epg.xml"
    val dnsUrl: String get() = "$baseUrl/dns.json"
    val updateUrl: String get() = "$baseUrl/update.json"
    val speedTestUrl: String get() = "$baseUrl/speedtest.bin"
    val pluginApkUrl: String get() = "$baseUrl/plugins/${data.pluginApk.name}"

    /** Binds 127.0.0.1 only; port 0 picks a free port. Returns the bound port. */
    fun start(port: Int = 0): Int {
        check(http == null) { "already started" }
        val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        pool = Executors.newCachedThreadPool { r -> Thread(r, "provider-server").apply { isDaemon = true } }
        server.executor = pool
        server.createContext("/") { ex -> handle(ex) }
        server.start()
        http = server
        this.port = server.address.port
        return this.port
    }

    fun stop() {
        http?.stop(0); pool?.shutdownNow()
        http = null; pool = null; port = 0; tokens.clear()
    }

    // ---- plumbing -------------------------------------------------------------------------

    private class Resp(val code: Int, val type: String, val body: ByteArray = ByteArray(0))

    private fun handle(ex: HttpExchange) {
        if (delayMillis > 0) Thread.sleep(delayMillis)
        val r = try { route(ex) } catch (e: IllegalArgumentException) { Resp(400, TEXT, "bad request: ${e.message}".toByteArray()) }
            catch (e: Exception) { Resp(500, TEXT, e.toString().toByteArray()) }
        try {
            ex.responseHeaders.set("Content-Type", r.type)
            val noBody = ex.requestMethod == "HEAD" || r.body.isEmpty()
            ex.sendResponseHeaders(r.code, if (noBody) -1 else r.body.size.toLong())
            if (!noBody) ex.responseBody.write(r.body)
        } finally { ex.close() }
    }

    private fun route(ex: HttpExchange): Resp {
        val q = parseQuery(ex.requestURI.rawQuery).toMutableMap()
        if (ex.requestMethod == "POST" && ex.requestHeaders.getFirst("Content-Type").orEmpty().contains("x-www-form-urlencoded"))
            q.putAll(parseQuery(ex.requestBody.readBytes().toString(UTF_8)))
        val rawPath = ex.requestURI.rawPath
        return when (rawPath) {
            "/player_api.php" -> xtream(q)
            "/xmltv.php" -> if (account(q) == null) Resp(401, TEXT) else xml(xmltv())
            "/get.php" -> account(q)?.let { m3u(playlist(it, q["type"] ?: "m3u_plus", q["output"] ?: "ts")) } ?: Resp(401, TEXT)
            "/playlist.m3u" -> m3u(playlist(null, "m3u_plus", "ts"))
            "/epg.xml" -> xml(xmltv())
            "/dns.json" -> json(o("success" to true, "data" to data.dns.associate { it.name to s(it.url) },
                "lastUpdated" to LocalDate.ofInstant(Instant.ofEpochMilli(clock()), ZoneOffset.UTC).toString()))
            "/update.json" -> json(o("versionName" to data.update.versionName, "versionCode" to data.update.versionCode,
                "url" to "$baseUrl/files/bririro-${data.update.versionName}.apk"))
            "/files/bririro-${data.update.versionName}.apk" -> Resp(200, "application/vnd.android.package-archive", ByteArray(data.update.apkBytes) { (it % 251).toByte() })
            "/plugins/${data.pluginApk.name}" -> Resp(200, "application/vnd.android.package-archive", ByteArray(data.pluginApk.bytes) { (it % 239).toByte() })
            "/speedtest.bin" -> Resp(200, "application/octet-stream", ByteArray(data.speedTestBytes))
            "/stalker_portal/server/load.php", "/stalker_portal/portal.php", "/portal.php" -> stalker(q, ex.requestHeaders)
            "/stalker_portal/c", "/stalker_portal/c/", "/stalker_portal/c/index.html" ->
                Resp(200, "text/html", "<html><body>Stalker portal stand-in</body></html>".toByteArray())
            else -> files(rawPath.split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it.replace("+", "%2B"), UTF_8) })
                .also { if (it.type == "audio/wav") streamRequests += rawPath }
        }
    }

    /** Images (generated PNGs) and streams (a WAV tone). */
    private fun files(seg: List<String>): Resp {
        val kind = seg.firstOrNull()
        val id = seg.lastOrNull()?.substringBefore('.')?.toIntOrNull()
        fun exists(k: String?) = id != null && when (k) {
            "live" -> data.channels.any { it.id == id }
            "movie", "vod" -> data.movies.any { it.id == id }
            "series" -> data.series.any { s -> s.seasons.any { se -> se.episodes.any { it.id == id } } }
            else -> false
        }
        return when {
            (kind == "logos" || kind == "images") && seg.size == 2 && seg[1].endsWith(".png") -> Resp(200, "image/png", png(seg[1].hashCode()))
            kind == "stalker_portal" && seg.size == 3 -> when {
                seg[1] == "series" -> if (data.series.any { it.id == id }) wav(id!!) else NOT_FOUND
                exists(seg[1]) -> wav(id!!)
                else -> NOT_FOUND
            }
            kind == "timeshift" && seg.size == 6 -> when {
                accountOf(seg[1], seg[2]) == null -> Resp(401, TEXT)
                archived(id, seg[4], seg[3].toLongOrNull()) -> wav(id!!)
                else -> NOT_FOUND
            }
            kind == "live" || kind == "movie" || kind == "series" -> when {
                seg.size == 4 && accountOf(seg[1], seg[2]) == null -> Resp(401, TEXT)
                seg.size == 4 || (seg.size == 3 && (seg[1] == "stalker" || (kind == "live" && seg[1] == "playlist"))) ->
                    if (exists(kind)) wav(id!!) else NOT_FOUND
                else -> NOT_FOUND
            }
            else -> NOT_FOUND
        }
    }

    /** A past programme of an archive channel, within its archive days: start as yyyy-MM-dd:HH-mm in local time, length in minutes. */
    private fun archived(id: Int?, start: String, minutes: Long?): Boolean {
        val ch = data.channels.find { it.id == id && it.archiveDays > 0 } ?: return false
        val startSec = runCatching { LocalDateTime.parse(start, DateTimeFormatter.ofPattern("yyyy-MM-dd:HH-mm")).atZone(ZoneId.systemDefault()).toEpochSecond() }
            .getOrNull() ?: return false
        return minutes != null && minutes > 0 && startSec < nowSec() && startSec > nowSec() - ch.archiveDays * 86_400L
    }

    private fun account(q: Map<String, String>) = accountOf(q["username"], q["password"])
    private fun accountOf(u: String?, p: String?) = data.accounts.find { it.username == u && it.password == p }
    private fun s(text: String) = text.replace("{self}", baseUrl)
    private fun nowSec() = clock() / 1000
    private fun json(v: Any?, code: Int = 200) = Resp(code, "application/json", j(v).toString().toByteArray())
    private fun xml(text: String) = Resp(200, "application/xml", text.toByteArray())
    private fun m3u(text: String) = Resp(200, "audio/x-mpegurl", text.toByteArray())
    private fun catName(cats: List<Category>, id: String) = cats.find { it.id == id }?.name.orEmpty()
    private fun num(c: Channel) = data.channels.indexOf(c) + 1
    private fun hex(bytes: Int) = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
    private fun half(rating: String): Number = (rating.toDoubleOrNull() ?: 0.0).div(2).let { if (it % 1.0 == 0.0) it.toInt() else it }

    // ---- guide ----------------------------------------------------------------------------

    private class Prog(val id: Int, val ch: Channel, val start: Long, val stop: Long, val title: String) {
        val desc get() = "$title on ${ch.name}."
    }

    /** Programmes of [ch]: slots of ch.slot minutes from guideFromMinutes to guideToMinutes around now rounded down to the slot. */
    private fun guide(ch: Channel, now: Long = nowSec()): List<Prog> {
        val step = ch.slot * 60L
        val first = now / step * step + data.guideFromMinutes * 60L
        val count = (data.guideToMinutes - data.guideFromMinutes + ch.slot - 1) / ch.slot
        return (0 until count).map { i -> Prog(ch.id * 100 + i + 1, ch, first + i * step, first + (i + 1) * step, ch.titles[i % ch.titles.size]) }
    }

    private fun upcoming(ch: Channel, limit: Int, now: Long = nowSec()) = guide(ch, now).filter { it.stop > now }.take(limit)

    // ---- Xtream Codes -----------------------------------------------------------------------

    private fun xtream(q: Map<String, String>): Resp {
        val acc = account(q)
        val action = q["action"].orEmpty()
        if (action.isEmpty()) return json(if (acc == null) o("user_info" to o("auth" to 0)) else login(acc))
        if (acc == null) return json(emptyList<Any>(), 401)
        val cat = q["category_id"].orEmpty()
        fun <T> List<T>.inCat(c: (T) -> String) = if (cat.isEmpty()) this else filter { c(it) == cat }
        fun cats(list: List<Category>) = list.map { o("category_id" to it.id, "category_name" to it.name, "parent_id" to 0) }
        return json(when (action) {
            "get_live_categories" -> cats(data.liveCategories)
            "get_vod_categories" -> cats(data.vodCategories)
            "get_series_categories" -> cats(data.seriesCategories)
            "get_live_streams" -> data.channels.inCat { it.category }.map {
                o("num" to num(it), "name" to it.name, "stream_type" to "live", "stream_id" to it.id, "stream_icon" to s(it.logo),
                    "epg_channel_id" to it.epgId, "added" to it.added, "category_id" to it.category, "custom_sid" to "",
                    "tv_archive" to (if (it.archiveDays > 0) 1 else 0), "direct_source" to "", "tv_archive_duration" to it.archiveDays)
            }
            "get_vod_streams" -> data.movies.inCat { it.category }.map {
                o("num" to data.movies.indexOf(it) + 1, "name" to it.name, "stream_type" to "movie", "stream_id" to it.id,
                    "stream_icon" to s(it.icon), "rating" to it.rating, "rating_5based" to half(it.rating), "added" to it.added,
                    "category_id" to it.category, "container_extension" to it.ext, "custom_sid" to "", "direct_source" to "")
            }
            "get_series" -> data.series.inCat { it.category }.map {
                o("num" to data.series.indexOf(it) + 1, "name" to it.name, "series_id" to it.id, "cover" to s(it.cover), "plot" to it.plot,
                    "cast" to it.cast, "director" to it.director, "genre" to it.genre, "releaseDate" to it.releaseDate,
                    "last_modified" to it.added, "rating" to it.rating, "rating_5based" to half(it.rating), "backdrop_path" to emptyList<Any>(),
                    "youtube_trailer" to "", "episode_run_time" to it.minutes.toString(), "category_id" to it.category)
            }
            "get_series_info" -> seriesInfo(q["series_id"]?.toIntOrNull())
            "get_vod_info" -> vodInfo(q["vod_id"]?.toIntOrNull())
            "get_short_epg" -> {
                val ch = data.channels.find { it.id.toString() == q["stream_id"] }
                o("epg_listings" to (ch?.let { upcoming(it, q["limit"]?.toIntOrNull() ?: 4) } ?: emptyList()).map { p ->
                    o("id" to p.id.toString(), "epg_id" to "1", "title" to b64(p.title), "lang" to "en", "start" to ymdhms(p.start),
                        "end" to ymdhms(p.stop), "description" to b64(p.desc), "channel_id" to p.ch.epgId,
                        "start_timestamp" to p.start.toString(), "stop_timestamp" to p.stop.toString())
                })
            }
            else -> emptyList<Any>()
        })
    }

    private fun login(a: Account): JsonObject {
        val now = nowSec()
        // active_cons is always "0" and max_connections is only echoed: nothing counts open
        // streams or refuses extra ones, whereas a real Xtream Codes panel tracks connections and
        // enforces that limit.
        return o("user_info" to o("username" to a.username, "password" to a.password, "auth" to 1, "status" to a.status,
            "exp_date" to a.expDate, "is_trial" to a.isTrial, "active_cons" to "0", "max_connections" to a.maxConnections,
            "created_at" to a.createdAt, "allowed_output_formats" to listOf("m3u8", "ts")),
            "server_info" to o("url" to "127.0.0.1", "port" to port.toString(), "server_protocol" to "http",
                "timezone" to "UTC", "timestamp_now" to now, "time_now" to ymdhms(now)))
    }

    private fun vodInfo(id: Int?): JsonObject {
        val m = data.movies.find { it.id == id } ?: return o("info" to emptyList<Any>(), "movie_data" to emptyList<Any>())
        val secs = m.minutes * 60
        return o(
            "info" to o("movie_image" to s(m.icon), "backdrop_path" to emptyList<Any>(), "youtube_trailer" to m.trailer, "plot" to m.plot,
                "cast" to m.cast, "director" to m.director, "genre" to m.genre, "releasedate" to "${m.year}-01-01", "rating" to m.rating,
                "duration_secs" to secs, "duration" to "%02d:%02d:00".format(secs / 3600, secs / 60 % 60)),
            "movie_data" to o("stream_id" to m.id, "name" to m.name, "added" to m.added, "category_id" to m.category,
                "container_extension" to m.ext))
    }

    private fun seriesInfo(id: Int?): JsonObject {
        val sr = data.series.find { it.id == id } ?: return o("seasons" to emptyList<Any>(), "info" to emptyList<Any>(), "episodes" to emptyList<Any>())
        val secs = sr.minutes * 60
        return o(
            "seasons" to sr.seasons.map { o("season_number" to it.season, "name" to "Season ${it.season}", "cover" to s(sr.cover), "episode_count" to it.episodes.size) },
            "info" to o("name" to sr.name, "cover" to s(sr.cover), "plot" to sr.plot, "cast" to sr.cast, "director" to sr.director,
                "genre" to sr.genre, "releaseDate" to sr.releaseDate, "rating" to sr.rating, "category_id" to sr.category),
            "episodes" to sr.seasons.associate { se ->
                se.season.toString() to se.episodes.map { e ->
                    o("id" to e.id.toString(), "episode_num" to e.episode, "title" to "%s - S%02dE%02d".format(sr.name, se.season, e.episode),
                        "container_extension" to e.ext,
                        "info" to o("plot" to e.plot, "duration" to "%02d:%02d:00".format(secs / 3600, secs / 60 % 60), "duration_secs" to secs, "movie_image" to s(sr.cover)),
                        "season" to se.season, "added" to sr.added)
                }
            })
    }

    // ---- M3U and XMLTV ----------------------------------------------------------------------

    private fun playlist(acc: Account?, type: String, output: String): String = buildString {
        val creds = acc?.let { "${enc(it.username)}/${enc(it.password)}" }
        val tvg = if (acc == null) epgUrl else "$baseUrl/xmltv.php?username=${enc(acc.username)}&password=${enc(acc.password)}"
        append("#EXTM3U url-tvg=\"$tvg\"\n")
        fun entry(tvgId: String, name: String, logo: String, group: String, url: String) {
            if (type == "m3u") append("#EXTINF:-1,$name\n")
            else append("#EXTINF:-1 tvg-id=\"$tvgId\" tvg-name=\"$name\" tvg-logo=\"$logo\" group-title=\"$group\",$name\n")
            append(url).append('\n')
        }
        // output=m3u8 or hls only changes the extension in the listed live URLs. files still
        // answers those URLs with the WAV tone, not with an HLS playlist as a real panel would.
        val liveExt = if (output == "m3u8" || output == "hls") "m3u8" else "ts"
        data.channels.forEach { entry(it.epgId, it.name, s(it.logo), catName(data.liveCategories, it.category), "$baseUrl/live/${creds ?: "playlist"}/${it.id}.$liveExt") }
        if (creds == null) return@buildString
        data.movies.forEach { entry("", it.name, s(it.icon), catName(data.vodCategories, it.category), "$baseUrl/movie/$creds/${it.id}.${it.ext}") }
        data.series.forEach { sr ->
            sr.seasons.forEach { se ->
                se.episodes.forEach { e ->
                    entry("", "%s - S%02dE%02d".format(sr.name, se.season, e.episode), s(sr.cover), catName(data.seriesCategories, sr.category),
                        "$baseUrl/series/$creds/${e.id}.${e.ext}")
                }
            }
        }
    }

    private fun xmltv(): String = buildString {
        append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"provider-server\">\n")
        data.channels.forEach { append("<channel id=\"${esc(it.epgId)}\"><display-name>${esc(it.name)}</display-name><icon src=\"${esc(s(it.logo))}\"/></channel>\n") }
        val now = nowSec()
        data.channels.forEach { ch ->
            guide(ch, now).forEach { p ->
                append("<programme start=\"${xmltvTime(p.start)}\" stop=\"${xmltvTime(p.stop)}\" channel=\"${esc(ch.epgId)}\">")
                append("<title lang=\"en\">${esc(p.title)}</title><desc lang=\"en\">${esc(p.desc)}</desc></programme>\n")
            }
        }
        append("</tv>\n")
    }

    // ---- Stalker portal ---------------------------------------------------------------------

    private fun stalker(q: Map<String, String>, h: Headers): Resp {
        val cookies = h["Cookie"].orEmpty().flatMap { it.split(';') }.map { it.trim() }.filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), UTF_8) }
        val mac = cookies["mac"].orEmpty().uppercase()
        val type = q["type"].orEmpty()
        val action = q["action"].orEmpty()
        if (type == "stb" && action == "handshake") return json(o("js" to o("token" to hex(16).also { tokens[it] = mac })))
        val token = h.getFirst("Authorization")?.trim()?.removePrefix("Bearer")?.trim()
        if (token.isNullOrEmpty() || tokens[token] != mac) return json(o("js" to emptyList<Any>()), 401)
        val index = data.stalker.macs.indexOfFirst { it.mac.equals(mac, ignoreCase = true) }
        if (type == "stb" && action == "get_profile") return json(o("js" to if (index < 0) o("id" to null, "status" to 1, "msg" to "Your STB is not registered")
            else data.stalker.macs[index].let {
                o("id" to (index + 1).toString(), "name" to it.name, "mac" to it.mac, "status" to 0, "blocked" to "0", "phone" to "",
                    "fname" to "", "account_info" to o("expire_billing_date" to it.expires))
            }))
        if (index < 0) return json(o("js" to emptyList<Any>()), 401)
        val now = nowSec()
        fun epg(p: Prog) = o("id" to p.id.toString(), "ch_id" to p.ch.id.toString(), "name" to p.title, "descr" to p.desc,
            "time" to ymdhms(p.start), "time_to" to ymdhms(p.stop), "duration" to p.stop - p.start,
            "start_timestamp" to p.start, "stop_timestamp" to p.stop)
        fun bulk(pick: (Channel) -> List<Prog>) = o("data" to data.channels.associate { it.id.toString() to pick(it).map(::epg) })
        fun <T> ordered(all: List<T>, cat: (T) -> String, item: (T) -> JsonObject): JsonObject {
            val c = q["category"].orEmpty()
            val list = if (c.isEmpty() || c == "*") all else all.filter { cat(it) == c }
            val page = (q["p"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
            return o("total_items" to list.size, "max_page_items" to 14, "data" to list.drop((page - 1) * 14).take(14).map(item))
        }
        val js: Any = when ("$type.$action") {
            "itv.get_genres" -> listOf(o("id" to "*", "title" to "All")) +
                data.liveCategories.map { o("id" to it.id, "title" to it.name, "alias" to it.name.lowercase()) }
            "itv.get_all_channels" -> o("total_items" to data.channels.size, "max_page_items" to data.channels.size, "data" to data.channels.map {
                o("id" to it.id.toString(), "name" to it.name, "number" to num(it).toString(), "cmd" to "ffmpeg $baseUrl/stalker_portal/live/${it.id}",
                    "tv_genre_id" to it.category, "logo" to s(it.logo), "xmltv_id" to it.epgId, "tv_archive" to (if (it.archiveDays > 0) "1" else "0"), "tv_archive_duration" to it.archiveDays.toString())
            })
            "itv.get_short_epg" -> {
                val size = q["size"]?.toIntOrNull() ?: 10
                if (brokenPerChannelEpg) bulk { upcoming(it, size, now) }
                else data.channels.find { it.id.toString() == q["ch_id"] }?.let { ch -> upcoming(ch, size, now).map(::epg) } ?: emptyList<Any>()
            }
            "itv.get_epg_info" -> {
                val until = now + (q["period"]?.toIntOrNull() ?: 6) * 3600L
                bulk { ch -> guide(ch, now).filter { it.stop > now && it.start < until } }
            }
            "vod.get_categories" -> data.vodCategories.map { o("id" to it.id, "title" to it.name) }
            "series.get_categories" -> data.seriesCategories.map { o("id" to it.id, "title" to it.name) }
            "vod.get_ordered_list" -> ordered(data.movies, { it.category }) {
                o("id" to it.id.toString(), "name" to it.name, "cmd" to "ffmpeg $baseUrl/stalker_portal/vod/${it.id}", "screenshot_uri" to s(it.icon),
                    "description" to it.plot, "rating_imdb" to it.rating, "year" to it.year, "category_id" to it.category)
            }
            // With movie_id: the series' seasons; `series` holds the numbers create_link takes (counted across seasons).
            "series.get_ordered_list" -> data.series.find { it.id.toString() == q["movie_id"]?.substringBefore(':') }?.let { sr ->
                var n = 0
                val seasons = sr.seasons.map { se ->
                    o("id" to "${sr.id}:${se.season}", "name" to "Season ${se.season}", "series" to se.episodes.map { ++n }, "cmd" to "ffmpeg $baseUrl/stalker_portal/series/${sr.id}")
                }
                o("total_items" to seasons.size, "max_page_items" to 14, "data" to seasons)
            } ?: ordered(data.series, { it.category }) {
                o("id" to it.id.toString(), "name" to it.name, "cmd" to "ffmpeg $baseUrl/stalker_portal/series/${it.id}", "screenshot_uri" to s(it.cover),
                    "description" to it.plot, "rating_imdb" to it.rating, "year" to it.releaseDate.take(4), "category_id" to it.category)
            }
            "itv.create_link", "vod.create_link", "series.create_link" -> {
                val id = Regex("(\\d+)\\D*$").find(q["cmd"].orEmpty())?.groupValues?.get(1)?.toIntOrNull()
                val path = when (type) {
                    "itv" -> data.channels.find { it.id == id }?.let { "live/stalker/${it.id}.ts" }
                    "vod" -> data.movies.find { it.id == id }?.let { "movie/stalker/${it.id}.${it.ext}" }
                    else -> data.series.find { it.id == id }?.seasons?.flatMap { it.episodes }
                        ?.getOrNull((q["series"]?.toIntOrNull() ?: 1) - 1)?.let { "series/stalker/${it.id}.${it.ext}" }
                }
                if (path == null) o("id" to (id?.toString() ?: ""), "cmd" to "", "error" to "nothing_to_play")
                else o("id" to id.toString(), "cmd" to "ffmpeg $baseUrl/$path?token=${hex(8)}")
            }
            else -> emptyList<Any>()
        }
        return json(o("js" to js))
    }

    companion object {
        const val DEFAULT_DATA = "stubs/provider-server/provider-data.json"
        private const val TEXT = "text/plain"
        private val NOT_FOUND = Resp(404, TEXT, "not found".toByteArray())
        private val YMDHMS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC)
        private val XMLTV = DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(ZoneOffset.UTC)

        fun fromJson(text: String) = ProviderServer(ProviderData.parse(text))
        fun fromFile(path: String = DEFAULT_DATA) = ProviderServer(ProviderData.load(path))

        /** The default data file: class-path resource /stubs/providerserver/provider-data.json, else -Dprovider.data,
         *  else stubs/provider-server/provider-data.json looked up from the working directory and the class location upwards. */
        fun fromResource(): ProviderServer {
            ProviderServer::class.java.getResource("/stubs/providerserver/provider-data.json")?.let { return fromJson(it.readText()) }
            System.getProperty("provider.data")?.let { return fromFile(it) }
            val starts = listOfNotNull(File(System.getProperty("user.dir")),
                runCatching { File(ProviderServer::class.java.protectionDomain.codeSource.location.toURI()) }.getOrNull())
            for (start in starts) {
                var dir: File? = start.absoluteFile
                while (dir != null) {
                    File(dir, DEFAULT_DATA).takeIf { it.isFile }?.let { return fromFile(it.path) }
                    dir = dir.parentFile
                }
            }
            error("$DEFAULT_DATA not found")
        }

        private fun ymdhms(sec: Long) = YMDHMS.format(Instant.ofEpochSecond(sec))
        private fun xmltvTime(sec: Long) = XMLTV.format(Instant.ofEpochSecond(sec)) + " +0000"
        private fun b64(text: String) = Base64.getEncoder().encodeToString(text.toByteArray(UTF_8))
        private fun enc(text: String) = URLEncoder.encode(text, UTF_8).replace("+", "%20")
        private fun esc(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

        private fun parseQuery(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { URLDecoder.decode(it.substringBefore('='), UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), UTF_8) }

        private fun j(v: Any?): JsonElement = when (v) {
            null -> JsonNull
            is JsonElement -> v
            is String -> JsonPrimitive(v)
            is Number -> JsonPrimitive(v)
            is Boolean -> JsonPrimitive(v)
            is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to j(it.value) })
            is Iterable<*> -> JsonArray(v.map { j(it) })
            else -> error("no JSON for ${v::class}")
        }

        private fun o(vararg pairs: Pair<String, Any?>) = JsonObject(pairs.associate { it.first to j(it.second) })

        /** A 16-bit mono PCM WAV of [WAV_SECONDS] s of a sine tone whose pitch comes from [id]: something a player can play. */
        private fun wav(id: Int): Resp {
            // Every stream path that passes the checks in files gets this same tone, whatever its
            // extension (.ts, .m3u8, .mkv) or kind. A real Xtream Codes or Stalker server sends
            // the actual audio and video, usually MPEG-TS or HLS. Only the pitch differs by id:
            // 220 Hz plus 40 Hz per step of id % 10, so id 13 plays at 340 Hz.
            val rate = 8000
            val samples = rate * WAV_SECONDS
            val hz = 220.0 + (id % 10) * 40
            val buf = ByteBuffer.allocate(44 + samples * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            buf.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray()).putInt(16)
                .putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
                .put("data".toByteArray()).putInt(samples * 2)
            repeat(samples) { buf.putShort((Math.sin(2 * Math.PI * hz * it / rate) * 8000).toInt().toShort()) }
            return Resp(200, "audio/wav", buf.array())
        }

        const val WAV_SECONDS = 5

        /** A 16x16 single-colour PNG whose colour comes from [seed]. */
        private fun png(seed: Int): ByteArray {
            val size = 16
            val raw = ByteArrayOutputStream().apply {
                repeat(size) { write(0); repeat(size) { write(seed shr 16); write(seed shr 8); write(seed) } }
            }.toByteArray()
            val out = ByteArrayOutputStream()
            val dos = DataOutputStream(out)
            dos.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
            fun chunk(type: String, body: ByteArray) {
                val typed = type.toByteArray() + body
                dos.writeInt(body.size); dos.write(typed); dos.writeInt(CRC32().apply { update(typed) }.value.toInt())
            }
            chunk("IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put(8).put(2).put(0).put(0).put(0).array())
            chunk("IDAT", ByteArrayOutputStream().also { b -> DeflaterOutputStream(b).use { it.write(raw) } }.toByteArray())
            chunk("IEND", ByteArray(0))
            return out.toByteArray()
        }
    }
}

/** Runs the stand-in by hand: `main [port (default 8080)] [data file (default: the project's provider-data.json)]`. */
fun main(args: Array<String>) {
    val server = args.getOrNull(1)?.let { ProviderServer.fromFile(it) } ?: ProviderServer.fromResource()
    server.start(args.getOrNull(0)?.toInt() ?: 8080)
    println("Provider stand-in on ${server.baseUrl}  (Xtream: ${server.baseUrl}/player_api.php, Stalker: ${server.stalkerPortalUrl}, " +
        "M3U: ${server.playlistUrl}, XMLTV: ${server.epgUrl}, DNS list: ${server.dnsUrl})")
    Thread.currentThread().join()
}
