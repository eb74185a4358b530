/*
 * Runs StalkerClient against a local ProviderServer whose data gains 16 extra Action movies and 15
 * extra Drama Series, so both lists need two pages. connect yields the session that every later
 * call takes as input. One test reads genres, channels, links, guides and VOD through that
 * session, and the other checks which exception each failure becomes.
 */
package com.bririro.data.remote.stalker

import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.providerserver.ProviderServer
import java.io.IOException
import java.net.ConnectException
import java.net.InetAddress
import java.net.ServerSocket

// Robolectric although the client needs no Android: see XtreamClientTest.
@RunWith(RobolectricTestRunner::class)
class StalkerClientTest {
    // 16 more movies in Action (10) and 15 more series in Drama Series (20): both lists span two pages of 14.
    private val server = ProviderServer.fromResource().data.let { data ->
        ProviderServer(data.copy(
            movies = data.movies + List(16) { data.movies[0].copy(id = 900 + it, name = "Extra $it") },
            series = data.series + List(15) { data.series[0].copy(id = 950 + it, name = "Extra $it") }
        ))
    }.apply {
        // The server clock is pinned to NOW, in milliseconds, so guide slots start at known
        // instants.
        clock = { NOW * 1000 }
        start()
    }
    private val http = OkHttpClient()
    private val client = StalkerClient(http)

    @After
    fun stop() = server.stop()

    /**
     * Returns the exception of type E thrown by the suspending block; no exception, or one of
     * another type, fails the test with the actual throwable attached as cause.
     */
    private inline fun <reified E : Throwable> failure(crossinline block: suspend () -> Unit): E {
        val thrown = runCatching { runBlocking { block() } }.exceptionOrNull()
        return thrown as? E ?: throw AssertionError("Expected ${E::class.simpleName}, got $thrown", thrown)
    }

    @Test
    fun connectsAndReadsCatalogueGuideAndLinks() = runBlocking {
        val api = "${server.baseUrl}/stalker_portal/server/load.php"
        // A bare base URL, a trailing slash, the portal path without its slash and a URL with no
        // scheme must all normalise to the same load.php address.
        listOf(server.baseUrl, "${server.baseUrl}/", server.stalkerPortalUrl.trimEnd('/'), server.baseUrl.removePrefix("http://"))
            .forEach { assertEquals(it, api, StalkerClient.normalizePortalUrl(it).toString()) }

        val session = client.connect(server.stalkerPortalUrl, "00:1a:79:00:00:01")
        assertEquals(listOf(api, "00:1A:79:00:00:01"), listOf(session.apiUrl, session.macAddress))
        assertEquals(StalkerProfile("1", "Living Room", 0, "2030-01-01"), session.profile)

        assertEquals(listOf("1" to "News", "2" to "Sports", "3" to "Kids"), client.getGenres(session).map { it.id to it.title })
        val channels = client.getAllChannels(session)
        assertEquals(listOf("101", "102", "103", "104", "105", "106"), channels.map { it.id })
        val news = channels[0]
        assertEquals(listOf<Any?>("News One", 1, "1", "${server.baseUrl}/logos/news-one.png", "news.one", false, 0),
            listOf(news.name, news.number, news.genreId, news.logo, news.xmltvId, news.archive, news.archiveDays))

        // The link carries a token, and fetching it with status 200 shows that the server accepts
        // that token.
        val link = client.createLink(session, news.cmd)
        assertTrue(link, link.startsWith("${server.baseUrl}/live/stalker/101.ts?token="))
        http.newCall(Request.Builder().url(link).build()).execute().use { assertEquals(200, it.code) }
        assertTrue(client.createLink(session, "ffmpeg ${server.baseUrl}/stalker_portal/vod/202", StalkerMediaType.VOD).contains("/movie/stalker/202.mkv?"))

        // NOW is half past the hour: the 60-minute slot on air began at ANCHOR.
        val shortEpg = client.getShortEpg(session, "101", size = 3)
        // Per-channel guide replies are answered normally here, so the result is not flagged as
        // bulk-shaped.
        assertEquals(false, shortEpg.bulkShaped)
        assertEquals(listOf("Business Hour", "World Report", "Midday News"), shortEpg.entries.map { it.title })
        // Times are in milliseconds: the slot runs from ANCHOR to ANCHOR + 3600 seconds, each
        // multiplied by 1000.
        assertEquals(StalkerEpgEntry("101", "Business Hour", "Business Hour on News One.", ANCHOR * 1000, (ANCHOR + 3600) * 1000),
            shortEpg.entries[0])

        // Though the period starts at NOW, the slot on air since ANCHOR is included; ANCHOR + 7200
        // is 1.5 hours after NOW, still inside the 2 hours.
        val bulk = client.getBulkEpg(session, periodHours = 2)
        assertEquals(channels.map { it.id }.toSet(), bulk.keys)
        assertEquals(listOf(ANCHOR, ANCHOR + 3600, ANCHOR + 7200).map { it * 1000 }, bulk.getValue("101").map { it.startMillis })
        assertEquals(4, bulk.getValue("105").size) // 30-minute slots, starting at NOW

        assertEquals(listOf("10", "11"), client.getVodCategories(session).map { it.id })
        val action = client.getVodItems(session, "10")
        // The 2 Action movies in the data plus the 16 extras make 18, more than one page of 14.
        assertEquals(18, action.size)
        assertEquals(listOf<Any?>("201", "Night Chase", 7.5f, "2020", "10"),
            action[0].let { listOf(it.id, it.name, it.ratingImdb, it.year, it.categoryId) })
        assertEquals(listOf("203", "204"), client.getVodItems(session, "11").map { it.id })
        assertEquals(listOf("20", "21"), client.getSeriesCategories(session).map { it.id })
        assertEquals(16, client.getSeriesItems(session, "20").size)
        assertEquals(listOf("302"), client.getSeriesItems(session, "21").map { it.id })
    }

    @Test
    fun mapsEachFailure() {
        // The unknown MAC, given with dashes in lower case, appears in the message in colon,
        // upper-case form.
        val unknown = failure<StalkerAuthenticationException> { client.connect(server.stalkerPortalUrl, "00-1a-79-00-00-09") }
        assertTrue(unknown.message, unknown.message!!.contains("00:1A:79:00:00:09"))
        failure<IllegalArgumentException> { client.connect(server.stalkerPortalUrl, "00:1A:79:00:01") }

        // The freed loopback port has no listener, so connecting fails; the ConnectException may
        // sit anywhere in the cause chain.
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        val down = failure<IOException> { client.connect("http://127.0.0.1:$closedPort", MAC) }
        assertTrue("$down", generateSequence<Throwable>(down) { it.cause }.any { it is ConnectException })

        val session = runBlocking { client.connect(server.baseUrl, MAC) }
        // Each session copy breaks one field: a stale token fails authentication, a missing
        // endpoint is a request failure carrying 404, and the portal page in place of load.php
        // cannot be parsed.
        failure<StalkerAuthenticationException> { client.getGenres(session.copy(token = "stale")) }
        assertEquals(404, failure<StalkerRequestException> { client.getGenres(session.copy(apiUrl = "${server.baseUrl}/nowhere.php")) }.statusCode)
        failure<StalkerParsingException> { client.getGenres(session.copy(apiUrl = server.stalkerPortalUrl)) }
        failure<StalkerParsingException> { client.createLink(session, "ffmpeg ${server.baseUrl}/stalker_portal/live/999") }

        // When the per-channel guide is broken, getShortEpg returns no entries flagged bulkShaped
        // instead of throwing.
        server.brokenPerChannelEpg = true
        assertEquals(StalkerShortEpg(emptyList(), bulkShaped = true), runBlocking { client.getShortEpg(session, "101") })
    }

    private companion object {
        const val MAC = "00:1A:79:00:00:02"
        const val ANCHOR = 1_700_006_400L // a whole hour, UTC
        const val NOW = ANCHOR + 1800
    }
}
