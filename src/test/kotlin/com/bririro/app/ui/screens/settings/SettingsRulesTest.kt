/*
 * Checks the helpers and the sync path behind the settings screen without its UI. It covers
 * reading a progress fraction from a sync message, writing a crash report and reading it back,
 * comparing dotted version strings, and syncing a provider's external guides when one of them
 * fails. The guide test uses a local ProviderServer with the application's own database and sync
 * manager, so the server must be stopped whatever the outcome.
 */
package com.bririro.app.ui.screens.settings

import androidx.test.core.app.ApplicationProvider
import com.bririro.app.BririroApplication
import com.bririro.app.CrashReports
import com.bririro.app.ui.components.extractProgressFraction
import com.bririro.data.local.entity.EpgSourceEntity
import com.bririro.data.local.entity.ProviderEntity
import com.bririro.data.local.entity.ProviderEpgSourceEntity
import com.bririro.domain.model.ProviderType
import com.bririro.domain.model.SyncState
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.providerserver.ProviderServer

/** The rules the settings screen rests on: sync progress, crash reports, update versions, EPG source refresh. */
@RunWith(RobolectricTestRunner::class)
class SettingsRulesTest {
    @Test
    fun readsTheProgressFractionOfASyncMessage() {
        // A trailing percentage is divided by 100, so 42% reads as 0.42; the 0.001 delta absorbs
        // float rounding.
        assertEquals(0.42f, extractProgressFraction("Loading channels… 42%")!!, 0.001f)
        // A count written as n/total gives n divided by total: 3/10 = 0.3.
        assertEquals(0.3f, extractProgressFraction("Category 3/10")!!, 0.001f)
        // Values above 100% are expected to clamp to 1.
        assertEquals(1f, extractProgressFraction("120%")!!, 0.001f)
        // A message with no number yields null.
        assertNull(extractProgressFraction("Loading movies…"))
        // A zero total yields null rather than a division by zero.
        assertNull(extractProgressFraction("0/0"))
    }

    @Test
    fun writesACrashReportAndReadsItBack() {
        val app = ApplicationProvider.getApplicationContext<BririroApplication>()
        // The report uses the current thread and a known message so that its text can be searched
        // afterwards.
        CrashReports.write(app, Thread.currentThread(), IllegalStateException("boom"))
        val report = CrashReports.latest(app)!!
        assertTrue(report.content.contains("IllegalStateException: boom"))
        // Once this report is deleted, latest must return null, so no other report may be left in
        // the app's storage.
        CrashReports.delete(report)
        assertNull(CrashReports.latest(app))
    }

    @Test
    fun comparesVersionsPartByPart() {
        assertTrue(isNewerVersion("1.1", "1.0"))
        // Parts compare as numbers, not text: 10 beats 9 here, even though "1.10" sorts before
        // "1.9" as a string.
        assertTrue(isNewerVersion("1.10", "1.9"))
        // The first differing part decides, so 2 beats 1.9.9 whatever the lengths.
        assertTrue(isNewerVersion("2", "1.9.9"))
        // A missing trailing part counts the same as zero, so 1.0 is not newer than 1.0.0.
        assertFalse(isNewerVersion("1.0", "1.0.0"))
        assertFalse(isNewerVersion("1.0", "1.1"))
    }

    @Test
    fun aFailingEpgSourceDoesNotStopTheNextFromStoringItsGuide() {
        val server = ProviderServer.fromResource().apply { start() }
        val app = ApplicationProvider.getApplicationContext<BririroApplication>()
        val db = app.database
        try {
            runBlocking {
                val providerId = db.providerDao().insert(ProviderEntity(name = "Test List", type = ProviderType.M3U, m3uUrl = server.playlistUrl))
                // The first source points at a path the server answers with 404 and the second at
                // its real guide. Destructuring keeps only the second id, and each link row gets
                // the list index i as its third argument.
                val (_, good) = listOf("${server.baseUrl}/missing.xml", server.epgUrl).mapIndexed { i, url ->
                    db.epgSourceDao().insert(EpgSourceEntity(name = "Guide $i", url = url)).also { db.providerEpgSourceDao().insert(ProviderEpgSourceEntity(providerId, it, i)) }
                }
                // The sync runs inside runBlocking, so the assertions that follow see what it
                // stored.
                app.syncManager.syncGuide(db.providerDao().getById(providerId)!!)
                assertTrue(db.epgProgrammeDao().countBySource(good) > 0)
                // The failing source makes the result a Partial state rather than a failure. Its
                // single warning names the guide and the HTTP status.
                val state = app.syncManager.currentSyncState(providerId) as SyncState.Partial
                assertEquals(listOf("External guides: Guide 0: The server answered HTTP 404."), state.warnings)
            }
        } finally {
            // Stopping the server in finally frees it even when an assertion throws.
            server.stop()
        }
    }
}
