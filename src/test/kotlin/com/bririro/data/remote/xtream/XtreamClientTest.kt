/*
 * Runs XtreamClient against an in-process JDK HttpServer that picks each reply from the username
 * and action query parameters, with responses capped at 4096 bytes. One test maps each failure
 * (refused login, HTTP error, non-JSON body, oversized chunked body, closed port) to its
 * exception. The other reads a loosely typed catalogue, where numbers arrive as strings, nulls or
 * empty strings, and checks the URLs the client builds.
 */
package com.bririro.data.remote.xtream

import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.Base64

// Robolectric although the client needs no Android: outside the sandbox, kotlinx.coroutines probes
// android.os.Build (on the test classpath), whose failed static init breaks later Robolectric tests.
@RunWith(RobolectricTestRunner::class)
class XtreamClientTest {
    /**
     * Port 0 picks a free port; the handler splits the raw query on & and =, leaving values
     * percent-encoded, and a key with no = maps to an empty string.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val query = exchange.requestURI.rawQuery.orEmpty().split('&')
                .associate { it.substringBefore('=') to it.substringAfter('=', "") }
            val (status, body) = answer(query["username"], query["action"], query)
            val bytes = body.toByteArray()
            // For the huge user, a declared length of 0 makes the server send the body chunked, so
            // no Content-Length announces its size and the cap has to trip while reading.
            exchange.sendResponseHeaders(status, if (query["username"] == "huge") 0 else bytes.size.toLong()) // 0: chunked
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"
    /**
     * 4096 bytes holds every reply except the huge list of 500 entries.
     */
    private val client = XtreamClient(OkHttpClient(), maxResponseBytes = 4096)

    @After
    fun stop() = server.stop(0)

    private fun answer(user: String?, action: String?, query: Map<String, String>): Pair<Int, String> = when {
        // The bad user passes the login call (no action) with auth 0, and any action gets 401;
        // both must become authentication failures.
        user == "bad" -> if (action == null) 200 to """{"user_info":{"auth":0}}""" else 401 to "[]"
        user == "broken" -> 500 to "oops"
        user == "garbage" -> 200 to "<html>Captive portal</html>"
        user == "huge" -> 200 to "[" + List(500) { """{"stream_id":$it,"name":"Channel $it"}""" }.joinToString(",") + "]"
        action == null -> 200 to """{"user_info":{"username":"u","auth":"1","status":"Active","exp_date":null,"is_trial":"0","max_connections":"2","allowed_output_formats":["m3u8","ts"]},"server_info":{"timezone":"UTC","timestamp_now":1700000000}}"""
        action == "get_live_categories" -> 200 to """[{"category_id":"1","category_name":"News","parent_id":0},{"category_id":2,"category_name":"Sport","parent_id":"0"}]"""
        // The second stream mixes types: a numeric name, a null icon and epg id, an empty added
        // and a null category; the first echoes the requested category_id.
        action == "get_live_streams" -> 200 to """[{"num":"1","name":"News One","stream_id":"101","stream_icon":"","epg_channel_id":"news.one","added":1700000000,"category_id":"${query["category_id"]}","tv_archive":"1","tv_archive_duration":"3"},{"num":2,"name":24,"stream_id":102,"stream_icon":null,"epg_channel_id":null,"added":"","category_id":null}]"""
        action == "get_vod_streams" -> 200 to """[{"name":"Movie A","stream_id":"201","rating":"7.5","rating_5based":3.75,"added":"1700000000","category_id":"10","container_extension":"mkv"},{"name":"Movie B","stream_id":202,"rating":"","category_id":"10"}]"""
        // The second episode has an empty info array instead of an object, and neither episode has
        // a season field.
        action == "get_series_info" -> 200 to """{"seasons":[{"season_number":"1","name":"Season 1"}],"info":{"name":"Series A","rating":8,"backdrop_path":"http://img/b.jpg","releaseDate":"2020-01-01"},"episodes":{"1":[{"id":"3011","episode_num":"1","title":"S01E01","container_extension":"mp4","info":{"duration_secs":"2700","plot":"Pilot"}},{"id":3012,"episode_num":2,"title":"S01E02","info":[]}]}}"""
        // Title and description are Base64; the first entry has Unix timestamps, the second only
        // date-time strings.
        action == "get_short_epg" -> 200 to """{"epg_listings":[{"title":"${b64("Morgen – Nachrichten")}","description":"${b64("Text")}","channel_id":"news.one","start":"2023-11-14 22:00:00","start_timestamp":"1700000000","stop_timestamp":1700003600},{"title":"${b64("No stamps")}","start":"2023-11-14 23:00:00","end":"2023-11-15 00:00:00"}]}"""
        else -> 404 to ""
    }

    private fun b64(text: String) = Base64.getEncoder().encodeToString(text.toByteArray())

    private inline fun <reified E : Throwable> failure(crossinline block: suspend () -> Unit): E {
        val thrown = runCatching { runBlocking { block() } }.exceptionOrNull()
        return thrown as? E ?: throw AssertionError("Expected ${E::class.simpleName}, got $thrown", thrown)
    }

    @Test
    fun mapsEachFailureToItsException() {
        failure<XtreamAuthenticationException> { client.authenticate(base, "bad", "p") }
        failure<XtreamAuthenticationException> { client.getLiveCategories(XtreamCredentials(base, "bad", "p")) }
        assertEquals(500, failure<XtreamRequestException> { client.getLiveStreams(XtreamCredentials(base, "broken", "p")) }.statusCode)
        failure<XtreamParsingException> { client.getLiveStreams(XtreamCredentials(base, "garbage", "p")) }
        assertEquals(4096L, failure<XtreamResponseTooLargeException> { client.getLiveStreams(XtreamCredentials(base, "huge", "p")) }.limitBytes)

        // A port closed at once has no listener; the network exception must wrap the
        // ConnectException directly as its cause.
        val closedPort = ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { it.localPort }
        val network = failure<XtreamNetworkException> { client.authenticate("http://127.0.0.1:$closedPort", "u", "p") }
        assertTrue("cause was ${network.cause}", network.cause is ConnectException)
    }

    @Test
    fun readsLenientCatalogueAndBuildsStreamUrls() = runBlocking {
        // No scheme, a pasted get.php and a query: all reduced to the panel root.
        val account = client.authenticate("127.0.0.1:${server.address.port}/get.php?type=m3u", "u", "p")
        // The strings "2" and "0" become 2 and false, and a null exp_date stays null.
        assertEquals(2, account.userInfo.maxConnections)
        assertEquals(false, account.userInfo.isTrial)
        assertNull(account.userInfo.expDate)

        val credentials = XtreamCredentials("$base/", "u", "p w")
        // category_id comes once as "1" and once as 2; both read as Long.
        assertEquals(listOf(1L to "News", 2L to "Sport"), client.getLiveCategories(credentials).map { it.categoryId to it.categoryName })

        val (one, two) = client.getLiveStreams(credentials, categoryId = 1)
        // categoryId 1 is sent, echoed back as "1" and read as 1L; numeric strings and plain
        // numbers both become numbers.
        assertEquals(listOf(101L, 1L, 1700000000L), listOf(one.streamId, one.categoryId, one.added))
        assertEquals(listOf(1, 1, 3), listOf(one.num, one.tvArchive, one.tvArchiveDuration))
        assertNull(one.streamIcon)
        // The numeric name 24 reads as the string "24", and the empty added and the null fields
        // read as null.
        assertEquals(listOf<Any?>(102L, "24", null, null, null), listOf(two.streamId, two.name, two.added, two.categoryId, two.epgChannelId))

        val movies = client.getVodStreams(credentials)
        // rating "7.5" gives 7.5f, and the empty string gives null.
        assertEquals(listOf(7.5f, null), movies.map { it.rating })
        assertEquals(listOf(201L, 202L), movies.map { it.streamId })

        val series = client.getSeriesInfo(credentials, 301)
        // backdrop_path is one string in the reply but a list in the model.
        assertEquals("Series A" to listOf("http://img/b.jpg"), series.info?.name to series.info?.backdropPath)
        // With no season field, both episodes take season 1 from the key they are listed under.
        assertEquals(listOf(3011L to 1, 3012L to 1), series.episodes.map { it.id to it.season })
        // duration_secs "2700" becomes 2700L, and the empty info array becomes null info.
        assertEquals(2700L to null, series.episodes[0].info?.durationSecs to series.episodes[1].info)

        val epg = client.getShortEpg(credentials, 101, limit = 2)
        assertEquals(listOf("Morgen – Nachrichten", "No stamps"), epg.map { it.title })
        // Timestamps in seconds, one a string and one a number, are multiplied by 1000.
        assertEquals(1700000000000L to 1700003600000L, epg[0].startMillis to epg[0].endMillis)
        // Without timestamps, the strings are read as UTC: 2023-11-14 23:00:00 is 1_700_002_800 s,
        // and the next midnight is 3600 s later.
        assertEquals(1700002800000L to 1700006400000L, epg[1].startMillis to epg[1].endMillis)

        // The space in the password becomes %20 in the path, and the trailing slash of the base is
        // not doubled.
        assertEquals("$base/live/u/p%20w/101.ts", client.liveStreamUrl(credentials, 101))
        assertEquals("$base/movie/u/p%20w/201.mkv", client.movieStreamUrl(credentials, 201, "mkv"))
        assertEquals("$base/series/u/p%20w/3011.mp4", client.seriesStreamUrl(credentials, 3011, "mp4"))
        // In the query the space is also %20, not +.
        assertEquals("$base/xmltv.php?username=u&password=p%20w", client.getXmltvUrl(credentials))
    }
}
