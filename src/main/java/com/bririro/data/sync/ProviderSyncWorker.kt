package com.bririro.data.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.bririro.data.local.AppDatabase
import com.bririro.data.local.dao.ChannelDao
import com.bririro.data.local.dao.ProviderDao
import com.bririro.data.local.dao.XtreamLiveOnboardingDao
import com.bririro.data.local.entity.ProviderEntity
import com.bririro.domain.model.ProviderStatus
import com.bririro.domain.model.ProviderType
import com.bririro.domain.model.Result
import com.bririro.domain.model.SyncState
import com.bririro.domain.repository.SyncMetadataRepository

/**
 * Persists the provider's status after a targeted sync.
 *
 * On success the provider is activated only when a usable live catalog exists; otherwise it is
 * stored as [ProviderStatus.PARTIAL]. On error it becomes [ProviderStatus.ERROR] unless it is
 * already partial.
 */
internal suspend fun reconcileTargetedProviderStatus(
    providerDao: ProviderDao,
    channelDao: ChannelDao,
    syncMetadataRepository: SyncMetadataRepository,
    syncManager: SyncManager,
    provider: ProviderEntity,
    result: Result<Unit>,
    nowEpochMs: Long = System.currentTimeMillis()
) {
    when (result) {
        is Result.Success -> {
            // A Partial sync state keeps the provider PARTIAL even with a usable catalog; any
            // other state activates it.
            val nextStatus = when (syncManager.currentSyncState(provider.id)) {
                is SyncState.Partial -> ProviderStatus.PARTIAL
                else -> ProviderStatus.ACTIVE
            }
            // Activation requires a usable live catalog; the sync result alone is not enough.
            if (hasUsableLiveCatalogForActivation(
                    providerId = provider.id,
                    providerType = provider.type,
                    channelDao = channelDao,
                    syncMetadataRepository = syncMetadataRepository
                )
            ) {
                providerDao.update(
                    provider.copy(isActive = true, status = nextStatus, lastSyncedAt = nowEpochMs)
                )
            } else {
                // Without one, the provider is deactivated and stored as PARTIAL whatever the sync
                // state, yet still stamped as synced.
                providerDao.update(
                    provider.copy(isActive = false, status = ProviderStatus.PARTIAL, lastSyncedAt = nowEpochMs)
                )
            }
        }
        is Result.Error -> {
            // An already-partial provider keeps its status and active flag on error; lastSyncedAt
            // is never changed on error.
            if (provider.status != ProviderStatus.PARTIAL) {
                providerDao.update(provider.copy(isActive = false, status = ProviderStatus.ERROR))
            }
        }
        is Result.Loading -> Unit
    }
}

/**
 * True only for Xtream Codes providers that still have an incomplete onboarding record.
 */
internal suspend fun shouldTrackInitialLiveOnboarding(
    provider: ProviderEntity,
    onboardingDao: XtreamLiveOnboardingDao
): Boolean = provider.type == ProviderType.XTREAM_CODES &&
    onboardingDao.getIncompleteByProvider(provider.id) != null

/**
 * Syncs one source in the background: its catalogue, then its status, then (for sources that
 * load it later) its guide.
 */
class ProviderSyncWorker(
    appContext: Context,
    params: WorkerParameters,
    private val database: AppDatabase,
    private val syncManager: SyncManager,
    private val syncMetadataRepository: SyncMetadataRepository
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): ListenableWorker.Result {
        val providerDao = database.providerDao()
        val onboardingDao = database.xtreamLiveOnboardingDao()
        val providerId = inputData.getLong(KEY_PROVIDER_ID, -1L)
        val provider = providerDao.getById(providerId) ?: return ListenableWorker.Result.failure()
        val tracksOnboarding = shouldTrackInitialLiveOnboarding(provider, onboardingDao)
        val result = syncManager.syncCatalog(provider)
        // The provider row may have changed during the sync (e.g. a guide URL from the playlist).
        val synced = providerDao.getById(providerId) ?: return ListenableWorker.Result.failure()
        reconcileTargetedProviderStatus(providerDao, database.channelDao(), syncMetadataRepository, syncManager, synced, result)
        // Inside a worker, a bare Result names ListenableWorker.Result.
        if (result !is com.bririro.domain.model.Result.Success) return ListenableWorker.Result.failure()
        if (tracksOnboarding) onboardingDao.markCompleted(providerId, System.currentTimeMillis())
        syncManager.syncGuide(providerDao.getById(providerId) ?: synced)
        return ListenableWorker.Result.success()
    }

    companion object {
        const val KEY_PROVIDER_ID = "provider_id"
    }
}
