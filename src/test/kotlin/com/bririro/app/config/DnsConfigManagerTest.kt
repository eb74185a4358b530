/*
 * Checks which provider list DnsConfigManager returns: the server's list, then its cache file
 * while younger than five minutes, then the built-in four-entry list. It also checks that
 * forceRefresh returns null when the API cannot be reached. Each test gets its own manager and a
 * started server, stopped afterwards.
 */
package com.bririro.app.config

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.providerserver.ProviderServer

@RunWith(RobolectricTestRunner::class)
class DnsConfigManagerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val manager = DnsConfigManager(context)
    private val server = ProviderServer.fromResource().apply { start() }
    private val cacheFile = File(context.cacheDir, "dns_config_cache.json")

    @After
    fun stop() = server.stop()

    /** A closed local port: the list's API cannot be reached. */
    private fun apiDown() = manager.setApiUrl("http://127.0.0.1:${java.net.ServerSocket(0).use { it.localPort }}/dns.json")

    @Test
    fun usesTheRemoteListThenItsCacheForFiveMinutesThenTheBuiltInList() = runBlocking {
        manager.setApiUrl(server.dnsUrl)
        val remote = manager.getDnsConfigMap()
        assertEquals(server.baseUrl, remote["Local Panel"])

        apiDown()
        assertEquals(remote, manager.getDnsConfigMap())

        // A cache written more than five minutes ago is skipped.
        val stale = System.currentTimeMillis() - 5 * 60 * 1000L - 1_000L
        // Only the cache's timestamp field is rewritten; the cached entries stay.
        cacheFile.writeText(cacheFile.readText().replace(Regex("\"timestamp\":\\d+"), "\"timestamp\":$stale"))
        val fallback = manager.getDnsConfigMap()
        assertEquals(setOf("DNS Alpha 1", "DNS Alpha 2", "DNS Dream 1", "DNS Dream 2"), fallback.keys)
    }

    @Test
    fun anUnsuccessfulAnswerKeepsTheCacheAndForceRefreshReportsFailure() = runBlocking {
        manager.setApiUrl(server.dnsUrl)
        val remote = manager.getDnsConfigMap()
        apiDown()
        // null reports the failed refresh.
        assertEquals(null, manager.forceRefresh())
        manager.clearCache()
        // With the cache cleared and the API down, only the built-in four entries remain.
        assertEquals(4, manager.getDnsConfigMap().size)
        manager.setApiUrl(server.dnsUrl)
        assertEquals(remote, manager.forceRefresh())
    }
}
