package com.bririro.app.ui.screens.settings

import android.app.Application
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bririro.app.CrashReport
import com.bririro.app.CrashReports
import com.bririro.app.R
import com.bririro.app.ui.model.GroupedChannelLabelMode
import com.bririro.app.ui.model.LiveChannelGroupingMode
import com.bririro.app.ui.model.LiveChannelNumberingMode
import com.bririro.app.ui.model.LiveTvChannelMode
import com.bririro.app.ui.model.LiveTvQuickFilterVisibilityMode
import com.bririro.app.ui.model.LiveVariantPreferenceMode
import com.bririro.app.ui.model.VodViewMode
import com.bririro.data.backup.BackupConflictStrategy
import com.bririro.data.backup.BackupImportPlan
import com.bririro.data.backup.BackupManager
import com.bririro.data.backup.BackupPreview
import com.bririro.data.local.dao.CategoryDao
import com.bririro.data.local.dao.ChannelDao
import com.bririro.data.local.dao.MovieDao
import com.bririro.data.local.dao.PlaybackHistoryDao
import com.bririro.data.local.dao.ProviderDao
import com.bririro.data.local.dao.ProviderEpgSourceWithDetails
import com.bririro.data.local.dao.RecordingScheduleDao
import com.bririro.data.manager.deleteRecordingFile
import com.bririro.data.mapper.toDomain
import com.bririro.data.repository.EpgSourceRepository
import com.bririro.data.repository.PreferencesRepository
import com.bririro.data.sync.SyncManager
import com.bririro.data.sync.reconcileTargetedProviderStatus
import com.bririro.domain.manager.DriveAuthState
import com.bririro.domain.repository.SyncMetadataRepository
import com.bririro.domain.model.AudioOutputPreference
import com.bririro.domain.model.CategorySortMode
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.DecoderMode
import com.bririro.domain.model.PlayerSurfaceMode
import com.bririro.domain.model.Provider
import com.bririro.domain.model.RecordingItem
import com.bririro.domain.model.RecordingStatus
import com.bririro.domain.model.SyncState
import com.bririro.domain.model.VodHttpProtocolMode
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request

/** Which parts of a source "sync now" loads. */
enum class ProviderSyncSelection { TV, MOVIES, EPG }

/** A saved source with its catalogue counts. */
data class SettingsProviderItem(val provider: Provider, val channelCount: Int, val movieCount: Int)

/** An app version offered by the update URL. */
data class AppUpdate(val versionName: String, val versionCode: Int, val url: String)

/** What the settings screen shows: every setting, the sources, recordings, updates and crash reports. */
data class SettingsUiState(
    val providers: List<SettingsProviderItem> = emptyList(),
    val isSyncing: Boolean = false,
    val syncingProviderName: String? = null,
    val syncProgress: String? = null,
    val liveTvChannelMode: LiveTvChannelMode = LiveTvChannelMode.CLASSIC,
    val liveTvQuickFilterVisibilityMode: LiveTvQuickFilterVisibilityMode = LiveTvQuickFilterVisibilityMode.ALWAYS,
    val liveChannelNumberingMode: LiveChannelNumberingMode = LiveChannelNumberingMode.PROVIDER,
    val liveChannelGroupingMode: LiveChannelGroupingMode = LiveChannelGroupingMode.SEPARATE,
    val groupedChannelLabelMode: GroupedChannelLabelMode = GroupedChannelLabelMode.BASE_NAME,
    val liveVariantPreferenceMode: LiveVariantPreferenceMode = LiveVariantPreferenceMode.BEST_QUALITY,
    val vodViewMode: VodViewMode = VodViewMode.GRID,
    val liveTvQuickFilters: List<String> = emptyList(),
    val categorySortModes: Map<ContentType, CategorySortMode> = emptyMap(),
    val guideDefaultCategory: String = "",
    val liveCategoryNames: List<String> = emptyList(),
    val timeFormat: String = "",
    val appLanguage: String = "",
    val timeshiftDepth: Int = 30,
    val decoderMode: DecoderMode = DecoderMode.AUTO,
    val audioOutputPreference: AudioOutputPreference = AudioOutputPreference.AUTO,
    val surfaceMode: PlayerSurfaceMode = PlayerSurfaceMode.AUTO,
    val vodHttpProtocolMode: VodHttpProtocolMode = VodHttpProtocolMode.AUTO,
    val playbackSpeed: Float = 1f,
    val defaultStopTimer: Int = 0,
    val defaultIdleTimer: Int = 0,
    val audioVideoOffset: Int = 0,
    val controlsTimeout: Int = 5,
    val liveOverlayTimeout: Int = 5,
    val noticeTimeout: Int = 3,
    val diagnosticsTimeout: Int = 10,
    val preferredAudioLanguage: String = "",
    val subtitleSize: String = "",
    val subtitleTextColor: String = "",
    val subtitleBackground: String = "",
    val wifiQuality: String = "",
    val ethernetQuality: String = "",
    val speedTestUrl: String = "",
    val lastSpeedTestMbps: Float = 0f,
    val isSpeedTestRunning: Boolean = false,
    val speedTestError: String? = null,
    val parentalLevel: Int = 0,
    val hasPin: Boolean = false,
    val recordingFolder: String = "",
    val recordingPattern: String = "",
    val recordingRetention: Int = 0,
    val recordingConcurrency: Int = 1,
    val recordingPadding: Int = 0,
    val recordings: List<RecordingItem> = emptyList(),
    val appVersion: String = "",
    val updateUrl: String = "",
    val autoCheckAppUpdates: Boolean = true,
    val autoDownloadAppUpdates: Boolean = false,
    val latestUpdate: AppUpdate? = null,
    val isCheckingUpdate: Boolean = false,
    val updateError: String? = null,
    val downloadedUpdatePath: String? = null,
    val crashReport: CrashReport? = null,
    val viewedCrashReport: CrashReport? = null,
    val backupPreview: BackupPreview? = null,
    val pendingBackupUri: String? = null,
    val backupImportPlan: BackupImportPlan = BackupImportPlan(),
    val isImportingBackup: Boolean = false,
    val lastBackupUri: String? = null,
    val backupMessage: String? = null,
    val isDriveSignedIn: Boolean = false,
    val epgSources: List<ProviderEpgSourceWithDetails> = emptyList(),
    val epgSourceError: String? = null
)

/** Reads and writes every setting, and runs the settings actions (sync, speed test, updates, ...). */
@OptIn(ExperimentalCoroutinesApi::class)
class SettingsViewModel(
    private val app: Application,
    private val providerDao: ProviderDao,
    private val channelDao: ChannelDao,
    categoryDao: CategoryDao,
    movieDao: MovieDao,
    private val playbackHistoryDao: PlaybackHistoryDao,
    private val recordingScheduleDao: RecordingScheduleDao,
    val preferences: PreferencesRepository,
    private val syncManager: SyncManager,
    private val syncMetadataRepository: SyncMetadataRepository,
    private val okHttpClient: OkHttpClient,
    private val speedTestRunner: InternetSpeedTestRunner,
    private val backupManager: BackupManager,
    driveAuthState: Flow<DriveAuthState>,
    private val epgSourceRepository: EpgSourceRepository
) : ViewModel() {
    private val _uiState = MutableStateFlow(SettingsUiState(appVersion = currentVersionName(app), crashReport = CrashReports.latest(app)))
    val uiState: StateFlow<SettingsUiState> = _uiState.asStateFlow()
    private val syncingProviderId = MutableStateFlow<Long?>(null)

    init {
        with(preferences) {
            bind(observeLiveTvChannelMode()) { copy(liveTvChannelMode = LiveTvChannelMode.fromStorage(it)) }
            bind(observeLiveTvQuickFilterVisibilityMode()) { copy(liveTvQuickFilterVisibilityMode = modeOf(it, liveTvQuickFilterVisibilityMode)) }
            bind(observeLiveChannelNumberingMode()) { copy(liveChannelNumberingMode = modeOf(it, liveChannelNumberingMode)) }
            bind(observeLiveChannelGroupingMode()) { copy(liveChannelGroupingMode = modeOf(it, liveChannelGroupingMode)) }
            bind(observeGroupedChannelLabelMode()) { copy(groupedChannelLabelMode = modeOf(it, groupedChannelLabelMode)) }
            bind(observeLiveVariantPreferenceMode()) { copy(liveVariantPreferenceMode = modeOf(it, liveVariantPreferenceMode)) }
            bind(observeVodViewMode()) { copy(vodViewMode = modeOf(it, vodViewMode)) }
            bind(observeLiveTvQuickFilters()) { copy(liveTvQuickFilters = it) }
            SORTED_TYPES.forEach { type -> bind(observeCategorySortMode(type.name)) { copy(categorySortModes = categorySortModes + (type to modeOf(it, CategorySortMode.DEFAULT))) } }
            bind(observeGuideDefaultCategory()) { copy(guideDefaultCategory = it) }
            bind(observeTimeFormat()) { copy(timeFormat = it) }
            bind(observeAppLanguage()) { copy(appLanguage = it) }
            bind(observeTimeshiftDepth()) { copy(timeshiftDepth = it) }
            bind(observeDecoderMode()) { copy(decoderMode = it) }
            bind(observeAudioOutputPreference()) { copy(audioOutputPreference = it) }
            bind(observeSurfaceMode()) { copy(surfaceMode = it) }
            bind(observeVodHttpProtocolMode()) { copy(vodHttpProtocolMode = it) }
            bind(observePlaybackSpeed()) { copy(playbackSpeed = it) }
            bind(observeDefaultStopTimer()) { copy(defaultStopTimer = it) }
            bind(observeDefaultIdleTimer()) { copy(defaultIdleTimer = it) }
            bind(observeAudioVideoOffset()) { copy(audioVideoOffset = it) }
            bind(observeControlsTimeout()) { copy(controlsTimeout = it) }
            bind(observeLiveOverlayTimeout()) { copy(liveOverlayTimeout = it) }
            bind(observeNoticeTimeout()) { copy(noticeTimeout = it) }
            bind(observeDiagnosticsTimeout()) { copy(diagnosticsTimeout = it) }
            bind(observePreferredAudioLanguage()) { copy(preferredAudioLanguage = it) }
            bind(observeSubtitleSize()) { copy(subtitleSize = it) }
            bind(observeSubtitleTextColor()) { copy(subtitleTextColor = it) }
            bind(observeSubtitleBackground()) { copy(subtitleBackground = it) }
            bind(observeWifiQuality()) { copy(wifiQuality = it) }
            bind(observeEthernetQuality()) { copy(ethernetQuality = it) }
            bind(observeSpeedTestUrl()) { copy(speedTestUrl = it) }
            bind(observeLastSpeedTestMbps()) { copy(lastSpeedTestMbps = it) }
            bind(observeParentalLevel()) { copy(parentalLevel = it) }
            bind(observePin()) { copy(hasPin = it.isNotEmpty()) }
            bind(observeRecordingFolder()) { copy(recordingFolder = it) }
            bind(observeRecordingPattern()) { copy(recordingPattern = it) }
            bind(observeRecordingRetention()) { copy(recordingRetention = it) }
            bind(observeRecordingConcurrency()) { copy(recordingConcurrency = it) }
            bind(observeRecordingPadding()) { copy(recordingPadding = it) }
            bind(observeUpdateUrl()) { copy(updateUrl = it) }
            bind(observeAutoCheckAppUpdates()) { copy(autoCheckAppUpdates = it) }
            bind(observeAutoDownloadAppUpdates()) { copy(autoDownloadAppUpdates = it) }
        }
        bind(providerDao.getAll().flatMapLatest { rows ->
            if (rows.isEmpty()) flowOf(emptyList())
            else combine(rows.map { row ->
                combine(channelDao.observeCountByProvider(row.id), movieDao.observeCountByProvider(row.id)) { channels, movies ->
                    SettingsProviderItem(row.toDomain(), channels, movies)
                }
            }) { it.toList() }
        }) { copy(providers = it) }
        bind(combine(syncingProviderId, syncManager.syncStates) { id, states -> id to states[id] }) { (id, state) ->
            copy(
                isSyncing = id != null,
                syncingProviderName = providers.firstOrNull { it.provider.id == id }?.provider?.name,
                syncProgress = (state as? SyncState.Syncing)?.progress
            )
        }
        bind(recordingScheduleDao.observeByStatus(RecordingStatus.COMPLETED.name)) { rows ->
            copy(recordings = rows.map { RecordingItem(it.id, it.providerId, it.contentId, it.contentName, it.streamUrl, it.startTimeMs, it.endTimeMs, it.programTitle, it.recurrence, it.status, it.outputPath, it.failureReason) })
        }
        bind(driveAuthState) { copy(isDriveSignedIn = it is DriveAuthState.SignedIn) }
        bind(ofActiveProvider { epgSourceRepository.observeAssigned(it) }) { copy(epgSources = it) }
        bind(ofActiveProvider { categoryDao.getByProviderAndType(it, ContentType.LIVE.name) }) { copy(liveCategoryNames = it.map { c -> c.name }) }
        refreshDownloadState()
        viewModelScope.launch {
            if (preferences.observeAutoCheckAppUpdates().first() && preferences.observeUpdateUrl().first().isNotBlank()) {
                checkForAppUpdates()
            }
        }
    }

    private fun <T> bind(flow: Flow<T>, apply: SettingsUiState.(T) -> SettingsUiState) {
        flow.onEach { value -> _uiState.update { it.apply(value) } }.launchIn(viewModelScope)
    }

    private fun <T> ofActiveProvider(rows: (Long) -> Flow<List<T>>): Flow<List<T>> =
        providerDao.getActive().flatMapLatest { it?.let { p -> rows(p.id) } ?: flowOf(emptyList()) }

    private inline fun <reified E : Enum<E>> modeOf(stored: String, current: E): E =
        enumValues<E>().firstOrNull { it.name == stored } ?: current

    // Live TV and browsing
    fun setLiveTvChannelMode(mode: LiveTvChannelMode) = preferences.setLiveTvChannelMode(mode.name)
    fun setLiveTvQuickFilterVisibilityMode(mode: LiveTvQuickFilterVisibilityMode) = preferences.setLiveTvQuickFilterVisibilityMode(mode.name)
    fun setLiveChannelNumberingMode(mode: LiveChannelNumberingMode) = preferences.setLiveChannelNumberingMode(mode.name)
    fun setLiveChannelGroupingMode(mode: LiveChannelGroupingMode) = preferences.setLiveChannelGroupingMode(mode.name)
    fun setGroupedChannelLabelMode(mode: GroupedChannelLabelMode) = preferences.setGroupedChannelLabelMode(mode.name)
    fun setLiveVariantPreferenceMode(mode: LiveVariantPreferenceMode) = preferences.setLiveVariantPreferenceMode(mode.name)
    fun setVodViewMode(mode: VodViewMode) = preferences.setVodViewMode(mode.name)
    fun addLiveTvQuickFilter(filter: String) {
        if (filter.isNotBlank()) preferences.setLiveTvQuickFilters(_uiState.value.liveTvQuickFilters + filter.trim())
    }
    fun removeLiveTvQuickFilter(filter: String) = preferences.setLiveTvQuickFilters(_uiState.value.liveTvQuickFilters - filter)
    fun setCategorySortMode(type: ContentType, mode: CategorySortMode) = preferences.setCategorySortMode(type.name, mode.name)

    // Playback

    /** Downloads the speed-test file from its URL setting and keeps the measured throughput. */
    fun runSpeedTest() {
        if (_uiState.value.isSpeedTestRunning) return
        _uiState.update { it.copy(isSpeedTestRunning = true, speedTestError = null) }
        viewModelScope.launch {
            val error = try {
                preferences.setLastSpeedTestMbps(speedTestRunner.run(preferences.observeSpeedTestUrl().first()))
                null
            } catch (e: Exception) {
                e.message ?: e.javaClass.simpleName
            }
            _uiState.update { it.copy(isSpeedTestRunning = false, speedTestError = error) }
        }
    }

    fun applySpeedTestToWifi() = preferences.setWifiQuality(recommendedQuality(_uiState.value.lastSpeedTestMbps))
    fun applySpeedTestToEthernet() = preferences.setEthernetQuality(recommendedQuality(_uiState.value.lastSpeedTestMbps))

    // Privacy
    fun clearHistory() {
        viewModelScope.launch { playbackHistoryDao.deleteAll() }
    }

    // Recording
    fun deleteRecording(recording: RecordingItem) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) { recording.outputPath?.let { deleteRecordingFile(app.contentResolver, it) } }
            recordingScheduleDao.delete(recording.id)
        }
    }

    // Sources
    fun makeProviderActive(provider: Provider) {
        viewModelScope.launch { providerDao.setActive(provider.id) }
    }

    fun deleteProvider(provider: Provider) {
        viewModelScope.launch { syncManager.deleteProvider(provider.id) }
    }

    /** Syncs [provider] now: its catalogue for TV or movies, its guide for EPG; the overlay shows meanwhile. */
    fun syncProvider(provider: Provider, selection: Set<ProviderSyncSelection>) {
        if (selection.isEmpty() || syncingProviderId.value != null) return
        syncingProviderId.value = provider.id
        viewModelScope.launch {
            try {
                val entity = providerDao.getById(provider.id) ?: return@launch
                if (ProviderSyncSelection.TV in selection || ProviderSyncSelection.MOVIES in selection) {
                    val result = syncManager.syncCatalog(entity)
                    // The active source's status follows the sync as after a background sync.
                    providerDao.getById(entity.id)?.takeIf { it.isActive }
                        ?.let { reconcileTargetedProviderStatus(providerDao, channelDao, syncMetadataRepository, syncManager, it, result) }
                }
                if (ProviderSyncSelection.EPG in selection) syncManager.syncGuide(entity)
            } finally {
                syncingProviderId.value = null
            }
        }
    }

    // About: updates
    fun setAutoCheckAppUpdates(enabled: Boolean) = preferences.setAutoCheckAppUpdates(enabled)
    fun setAutoDownloadAppUpdates(enabled: Boolean) = preferences.setAutoDownloadAppUpdates(enabled)

    /** Reads the update URL's answer; a newer version is offered (and fetched when auto-download is on). */
    fun checkForAppUpdates() {
        _uiState.update { it.copy(isCheckingUpdate = true, updateError = null) }
        viewModelScope.launch {
            try {
                val update = withContext(Dispatchers.IO) { fetchUpdate(preferences.observeUpdateUrl().first()) }
                val newer = update.takeIf { isNewerVersion(it.versionName, _uiState.value.appVersion) }
                _uiState.update { it.copy(isCheckingUpdate = false, latestUpdate = newer) }
                refreshDownloadState()
                if (newer != null && _uiState.value.autoDownloadAppUpdates && _uiState.value.downloadedUpdatePath == null) downloadLatestUpdate()
            } catch (e: Exception) {
                _uiState.update { it.copy(isCheckingUpdate = false, updateError = e.message ?: e.javaClass.simpleName) }
            }
        }
    }

    private fun fetchUpdate(url: String): AppUpdate {
        val body = okHttpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
            check(response.isSuccessful) { "HTTP ${response.code}" }
            response.body!!.string()
        }
        val json = Json.parseToJsonElement(body).jsonObject
        return AppUpdate(json.getValue("versionName").jsonPrimitive.content, json.getValue("versionCode").jsonPrimitive.int, json.getValue("url").jsonPrimitive.content)
    }

    /** Downloads the offered version into the app's storage. */
    fun downloadLatestUpdate() {
        val update = _uiState.value.latestUpdate ?: return
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    okHttpClient.newCall(Request.Builder().url(update.url).build()).execute().use { response ->
                        check(response.isSuccessful) { "HTTP ${response.code}" }
                        updateFile(update).also { it.parentFile?.mkdirs() }.outputStream().use { response.body!!.byteStream().copyTo(it) }
                    }
                }
                refreshDownloadState()
            } catch (e: Exception) {
                _uiState.update { it.copy(updateError = e.message ?: e.javaClass.simpleName) }
            }
        }
    }

    fun refreshDownloadState() {
        val path = _uiState.value.latestUpdate?.let(::updateFile)?.takeIf { it.exists() }?.path
        _uiState.update { it.copy(downloadedUpdatePath = path) }
    }

    /** Hands the downloaded file to the system installer. */
    fun installDownloadedUpdate() {
        _uiState.value.downloadedUpdatePath?.let { installApk(app, File(it)) }
    }

    private fun updateFile(update: AppUpdate) = File(File(app.filesDir, "updates"), "bririro-${update.versionName}.apk")

    // About: crash reports
    fun viewCrashReport() = _uiState.update { it.copy(viewedCrashReport = it.crashReport) }
    fun dismissCrashReport() = _uiState.update { it.copy(viewedCrashReport = null) }
    fun deleteCrashReport() {
        _uiState.value.crashReport?.let(CrashReports::delete)
        _uiState.update { it.copy(viewedCrashReport = null, crashReport = CrashReports.latest(app)) }
    }

    // Backup and restore

    /** Writes the backup document to [uri] (from the create-document picker). */
    fun createBackup(uri: Uri) = backupAction(R.string.settings_backup_created) {
        app.contentResolver.openOutputStream(uri, "wt")!!.use { it.write(backupManager.export().toByteArray()) }
        _uiState.update { it.copy(lastBackupUri = uri.toString()) }
    }

    /** Reads the backup at [uri] (from the open-document picker) and shows what it holds. */
    fun previewBackup(uri: Uri) = backupAction(null) {
        val preview = backupManager.preview(readBackup(uri.toString()))
        _uiState.update { it.copy(backupPreview = preview, pendingBackupUri = uri.toString(), backupImportPlan = BackupImportPlan()) }
    }

    fun dismissBackupPreview() = _uiState.update { it.copy(backupPreview = null, pendingBackupUri = null) }
    private fun plan(change: BackupImportPlan.() -> BackupImportPlan) = _uiState.update { it.copy(backupImportPlan = it.backupImportPlan.change()) }
    fun setBackupConflictStrategy(strategy: BackupConflictStrategy) = plan { copy(conflictStrategy = strategy) }
    fun setImportPreferences(enabled: Boolean) = plan { copy(importPreferences = enabled) }
    fun setImportProviders(enabled: Boolean) = plan { copy(importProviders = enabled) }
    fun setImportSavedLibrary(enabled: Boolean) = plan { copy(importSavedLibrary = enabled) }
    fun setImportPlaybackHistory(enabled: Boolean) = plan { copy(importPlaybackHistory = enabled) }
    fun setImportMultiViewPresets(enabled: Boolean) = plan { copy(importMultiViewPresets = enabled) }
    fun setImportRecordingSchedules(enabled: Boolean) = plan { copy(importRecordingSchedules = enabled) }

    /** Restores the previewed file as planned; the sources it brought in sync afterwards. */
    fun confirmBackupImport() {
        val uri = _uiState.value.pendingBackupUri ?: return
        _uiState.update { it.copy(isImportingBackup = true) }
        backupAction(R.string.settings_backup_restored) {
            try {
                val imported = backupManager.import(readBackup(uri), _uiState.value.backupImportPlan)
                viewModelScope.launch { imported.forEach { id -> providerDao.getById(id)?.let { syncManager.syncCatalog(it) } } }
            } finally {
                _uiState.update { it.copy(isImportingBackup = false, backupPreview = null, pendingBackupUri = null) }
            }
        }
    }

    /** Shows [message] under the backup rows (e.g. Drive sign-in cannot be had here). */
    fun showBackupMessage(message: Int) = _uiState.update { it.copy(backupMessage = app.getString(message)) }

    private fun readBackup(uri: String) = app.contentResolver.openInputStream(Uri.parse(uri))!!.use { it.readBytes().decodeToString() }

    private fun backupAction(done: Int?, block: suspend () -> Unit) {
        viewModelScope.launch {
            val message = try {
                withContext(Dispatchers.IO) { block() }
                done?.let(app::getString)
            } catch (e: Exception) {
                app.getString(R.string.settings_backup_failed, e.message ?: e.javaClass.simpleName)
            }
            _uiState.update { it.copy(backupMessage = message) }
        }
    }

    /** Adds the XMLTV guide at [url] to the active source and fetches it. */
    fun addEpgSource(url: String) = epgSourceAction { id -> epgSourceRepository.addSource(id, Uri.parse(url.trim()).host ?: url, url.trim()) }

    /** Copies a picked XMLTV file into the app's storage and adds it like a URL. */
    fun addEpgSourceFile(uri: String) = epgSourceAction { id ->
        val file = File(File(app.filesDir, "epg_sources").apply { mkdirs() }, "${System.currentTimeMillis()}.xml")
        withContext(Dispatchers.IO) { app.contentResolver.openInputStream(Uri.parse(uri))!!.use { input -> file.outputStream().use { input.copyTo(it) } } }
        epgSourceRepository.addSource(id, Uri.parse(uri).lastPathSegment?.substringAfterLast('/') ?: file.name, "file://${file.absolutePath}")
    }

    fun moveEpgSource(sourceId: Long, up: Boolean) = epgSourceAction { epgSourceRepository.move(it, sourceId, up) }

    fun deleteEpgSource(sourceId: Long) = epgSourceAction { epgSourceRepository.deleteSource(it, sourceId) }

    private fun epgSourceAction(block: suspend (providerId: Long) -> Unit) {
        viewModelScope.launch {
            val error = try {
                providerDao.getActive().first()?.let { block(it.id) }
                null
            } catch (e: Exception) {
                e.message ?: e.javaClass.simpleName
            }
            _uiState.update { it.copy(epgSourceError = error) }
        }
    }

    private companion object {
        val SORTED_TYPES = listOf(ContentType.LIVE, ContentType.MOVIE, ContentType.SERIES)
    }
}
