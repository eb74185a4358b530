/*
 * Syncs a Stalker portal provider in UPFRONT guide mode through SyncManager against a local
 * ProviderServer, then lists which of six channel guide ids have stored programmes. The sync runs
 * twice, the second time with the per-channel guide replies of the server broken, and both runs
 * must fill the same six ids.
 */
package com.bririro.data.sync

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.bririro.data.local.AppDatabase
import com.bririro.data.local.entity.ProviderEntity
import com.bririro.data.remote.m3u.PlaylistFetcher
import com.bririro.data.remote.stalker.StalkerClient
import com.bririro.data.remote.xtream.XtreamClient
import com.bririro.data.repository.SyncMetadataRepositoryImpl
import com.bririro.data.security.CredentialCipher
import com.bririro.domain.model.ProviderEpgSyncMode
import com.bririro.domain.model.ProviderType
import com.bririro.domain.model.Result
import com.bririro.domain.model.SyncState
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.providerserver.ProviderServer

/** A portal that answers per-channel guide requests with its bulk guide is read through the bulk guide. */
@RunWith(RobolectricTestRunner::class)
class StalkerGuideFallbackTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build()
    private val http = OkHttpClient()
    private val syncManager = SyncManager(
        context, db, XtreamClient(http), StalkerClient(http), PlaylistFetcher(http), CredentialCipher(context),
        SyncMetadataRepositoryImpl(db.syncMetadataDao())
    )
    private val server = ProviderServer.fromResource().apply { start() }

    @After
    fun close() {
        server.stop()
        db.close()
    }

    private fun guideKeysAfterSync(): Set<String> = runBlocking {
        // Each call inserts a new provider row, so the second sync stores under a fresh id and the
        // programmes from the first run are not counted.
        val id = db.providerDao().insert(
            ProviderEntity(
                name = "Portal", type = ProviderType.STALKER_PORTAL, serverUrl = server.stalkerPortalUrl,
                stalkerMacAddress = "00:1A:79:00:00:01", epgSyncMode = ProviderEpgSyncMode.UPFRONT
            )
        )
        val result = syncManager.syncCatalog(db.providerDao().getById(id)!!)
        // Falling back must not degrade the sync: both the result and the recorded state must be
        // Success.
        assertTrue(result is Result.Success)
        assertTrue(syncManager.currentSyncState(id) is SyncState.Success)
        // The query returns which of these six ids have at least one stored programme for this
        // provider.
        val keys = listOf("news.one", "world.news", "sports.one", "sports.extra", "kids.fun", "cartoon.time")
        db.programDao().getChannelIdsWithPrograms(id, keys).toSet()
    }

    @Test
    fun perChannelGuideAndItsBulkFallbackFillEveryChannel() {
        val perChannel = guideKeysAfterSync()
        assertEquals(6, perChannel.size)
        // The broken replies last until the server stops, so the second sync has to take the
        // fallback.
        server.brokenPerChannelEpg = true
        assertEquals(perChannel, guideKeysAfterSync())
    }
}
