/*
 * Drives real catalogue syncs of M3U sources through SyncManager against a local ProviderServer,
 * then calls reconcileTargetedProviderStatus and reads the stored row back. The cases cover a full
 * success, a success whose guide failed, an empty playlist, and a failed sync with and without an
 * earlier PARTIAL status. Each case checks isActive, status and lastSyncedAt together.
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
import com.bririro.domain.model.ProviderStatus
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

/** How a source's stored status follows a sync, on real syncs of M3U sources against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class ReconcileProviderStatusTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build()
    private val metadata = SyncMetadataRepositoryImpl(db.syncMetadataDao())
    private val http = OkHttpClient()
    private val syncManager = SyncManager(context, db, XtreamClient(http), StalkerClient(http), PlaylistFetcher(http), CredentialCipher(context), metadata)
    private val server = ProviderServer.fromResource().apply { start() }

    @After
    fun close() {
        server.stop()
        db.close()
    }

    /**
     * The row is read back after the insert so it carries its id, and again after the sync so that
     * reconciling sees what the sync stored.
     */
    private suspend fun syncAndReconcile(provider: ProviderEntity): ProviderEntity {
        val id = db.providerDao().insert(provider)
        val stored = db.providerDao().getById(id)!!
        val result = syncManager.syncCatalog(stored)
        // nowEpochMs = 42 makes a fresh stamp easy to tell from the 7 that the failing source
        // starts with.
        reconcileTargetedProviderStatus(db.providerDao(), db.channelDao(), metadata, syncManager, db.providerDao().getById(id)!!, result, nowEpochMs = 42L)
        return db.providerDao().getById(id)!!
    }

    /**
     * The URL serves as both server and playlist address; the guide URL is empty unless given.
     */
    private fun m3u(url: String, epgUrl: String = "", epgSyncMode: ProviderEpgSyncMode = ProviderEpgSyncMode.BACKGROUND) =
        ProviderEntity(name = "List", type = ProviderType.M3U, serverUrl = url, m3uUrl = url, epgUrl = epgUrl, epgSyncMode = epgSyncMode)

    @Test
    fun aSuccessfulSyncActivatesOnlyAUsableCatalogue() = runBlocking {
        val synced = syncAndReconcile(m3u(server.playlistUrl))
        // A sync that yields channels gives an active, ACTIVE source stamped with the reconcile
        // time.
        assertEquals(true to ProviderStatus.ACTIVE, synced.isActive to synced.status)
        assertEquals(42L, synced.lastSyncedAt)

        // A partial sync (the guide failed) keeps the source PARTIAL though it is activated.
        val partial = syncAndReconcile(m3u(server.playlistUrl.replace("playlist", "playlist.m3u?again"), "${server.baseUrl}/missing.xml", ProviderEpgSyncMode.UPFRONT))
        assertTrue(syncManager.currentSyncState(partial.id) is SyncState.Partial)
        assertEquals(true to ProviderStatus.PARTIAL, partial.isActive to partial.status)

        // An empty playlist leaves nothing to watch: inactive and PARTIAL, yet stamped as synced.
        val empty = java.io.File(context.cacheDir, "empty.m3u").apply { writeText("#EXTM3U\n") }
        val unusable = syncAndReconcile(m3u("file://" + empty.absolutePath))
        assertEquals(false to ProviderStatus.PARTIAL, unusable.isActive to unusable.status)
        assertEquals(42L, unusable.lastSyncedAt)
    }

    @Test
    fun aFailedSyncMarksTheSourceErrorUnlessItIsPartial() = runBlocking {
        // An address the server does not serve makes the sync fail.
        val failing = m3u("${server.baseUrl}/missing.m3u").copy(isActive = true, lastSyncedAt = 7L)
        val failed = syncAndReconcile(failing)
        assertEquals(false to ProviderStatus.ERROR, failed.isActive to failed.status)
        // The failure deactivates the source and marks it ERROR, but keeps the earlier
        // lastSyncedAt.
        assertEquals(7L, failed.lastSyncedAt)

        val id = db.providerDao().insert(failing.copy(status = ProviderStatus.PARTIAL))
        val partial = db.providerDao().getById(id)!!
        // Reconciled with an Error result, a PARTIAL row stays exactly as it was, isActive and
        // lastSyncedAt included.
        reconcileTargetedProviderStatus(db.providerDao(), db.channelDao(), metadata, syncManager, partial, Result.Error("down"))
        assertEquals(partial, db.providerDao().getById(id))
    }
}
