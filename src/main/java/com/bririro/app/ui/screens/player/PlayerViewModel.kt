/*
 * Runs a playback session and the state of the screen around it. Alongside PlayerViewModel sit
 * forwarders that let the collectors reach its internal methods, and sanitizedForPlayer. Route
 * arguments are read once. start() then opens either a live channel with its category list, or a
 * movie or episode with a resume position. Every flow taken from the engine is built through
 * flatMapLatest over engineFlow, so its collector follows the engine in use. prepare bumps a
 * request version that decides whether a later READY runs its side effects. Timer jobs are
 * cancelled before they are rearmed.
 */
package com.bririro.app.ui.screens.player

import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bririro.app.cast.CastConnectionState
import com.bririro.app.cast.CastManager
import com.bririro.app.navigation.Routes
import com.bririro.app.ui.model.liveChannelGrouping
import com.bririro.data.local.dao.CategoryDao
import com.bririro.data.local.dao.ChannelDao
import com.bririro.data.local.dao.PlaybackHistoryDao
import com.bririro.data.local.dao.ProviderDao
import com.bririro.data.local.dao.EpisodeDao
import com.bririro.data.local.entity.PlaybackHistoryEntity
import com.bririro.data.manager.RecordingManager
import com.bririro.data.manager.RecordingResult
import com.bririro.data.mapper.toDomain
import com.bririro.data.sync.SyncManager
import com.bririro.data.remote.stalker.StalkerClient
import com.bririro.data.remote.stalker.StalkerMediaType
import com.bririro.data.repository.PreferencesRepository
import com.bririro.domain.model.Category
import com.bririro.domain.model.Channel
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.DecoderMode
import com.bririro.domain.model.Episode
import com.bririro.domain.model.PlayerSurfaceMode
import com.bririro.domain.model.Program
import com.bririro.domain.model.ProviderType
import com.bririro.domain.model.RecordingItem
import com.bririro.domain.model.RecordingRecurrence
import com.bririro.domain.model.RecordingRequest
import com.bririro.domain.model.RecordingStatus
import com.bririro.domain.model.Result
import com.bririro.domain.repository.ChannelRepository
import com.bririro.domain.repository.EpgRepository
import com.bririro.player.PlaybackState
import com.bririro.player.PlayerEngine
import com.bririro.player.PlayerError
import com.bririro.player.PlayerTrack
import com.bririro.player.TrackType
import com.bririro.player.timeshift.LiveTimeshiftState
import com.bririro.player.timeshift.TimeshiftConfig
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The player: opens the item of the route's [com.bririro.app.navigation.PlayerNavigationRequest]
 * (query arguments named as its fields), zaps within the channel's category, keeps playback history,
 * the guide's now/next and the overlays' state. The engine's flows reach it through the hand-made
 * flow pieces of this package.
 */
class PlayerViewModel(
    savedStateHandle: SavedStateHandle,
    internal val playerEngine: PlayerEngine,
    internal val preferencesRepository: PreferencesRepository,
    internal val channelRepository: ChannelRepository,
    private val epgRepository: EpgRepository,
    private val providerDao: ProviderDao,
    private val channelDao: ChannelDao,
    private val categoryDao: CategoryDao,
    private val playbackHistoryDao: PlaybackHistoryDao,
    private val stalkerClient: StalkerClient,
    private val episodeDao: EpisodeDao,
    private val syncManager: SyncManager,
    private val recordingManager: RecordingManager,
    private val castManager: CastManager
) : ViewModel() {
    /**
     * Route arguments arrive as strings. A missing or unparsable id becomes 0, and the series
     * fields become null.
     */
    private val streamUrl: String = savedStateHandle["streamUrl"] ?: ""
    val title: String = savedStateHandle["title"] ?: ""
    private val contentId: Long = savedStateHandle.get<String>("contentId")?.toLongOrNull() ?: 0L
    private val providerId: Long = savedStateHandle.get<String>("providerId")?.toLongOrNull() ?: 0L
    val contentTypeName: String = savedStateHandle["contentType"] ?: ContentType.LIVE.name
    private val posterUrl: String? = savedStateHandle["posterUrl"]
    private val seriesId: Long? = savedStateHandle.get<String>("seriesId")?.toLongOrNull()
    private val seasonNumber: Int? = savedStateHandle.get<String>("seasonNumber")?.toIntOrNull()
    private val episodeNumber: Int? = savedStateHandle.get<String>("episodeNumber")?.toIntOrNull()
    /**
     * An unknown or missing type name falls back to LIVE.
     */
    internal val currentContentType: ContentType = runCatching { ContentType.valueOf(contentTypeName) }.getOrDefault(ContentType.LIVE)

    /**
     * A new value here rebuilds every engine-derived flow in init through flatMapLatest.
     */
    private val engineFlow = MutableStateFlow(playerEngine)
    internal val currentChannelFlow = MutableStateFlow<Channel?>(null)
    val channelList = MutableStateFlow<List<Channel>>(emptyList())
    val categories = MutableStateFlow<List<Category>>(emptyList())
    val currentCategory = MutableStateFlow<Category?>(null)
    val currentProgram = MutableStateFlow<Program?>(null)
    val nextProgram = MutableStateFlow<Program?>(null)
    val programs = MutableStateFlow<List<Program>>(emptyList())
    val episodes = MutableStateFlow<List<Episode>>(emptyList())
    val currentEpisode = MutableStateFlow<Episode?>(null)
    val showControls = MutableStateFlow(false)
    val showChannelInfoOverlay = MutableStateFlow(false)
    val showChannelListOverlay = MutableStateFlow(false)
    val showCategoryListOverlay = MutableStateFlow(false)
    val showEpgOverlay = MutableStateFlow(false)
    val showDiagnostics = MutableStateFlow(false)
    val numericChannelInput = MutableStateFlow<NumericChannelInputState?>(null)
    val playerNotice = MutableStateFlow<PlayerNoticeState?>(null)
    val resumePrompt = MutableStateFlow<ResumePromptState?>(null)
    val autoPlayCountdown = MutableStateFlow<AutoPlayCountdownUiState?>(null)
    val aspectRatio = MutableStateFlow(AspectRatio.FIT)
    val sleepTimer = MutableStateFlow(SleepTimerUiState())
    val playbackSpeed = MutableStateFlow(1f)
    val playbackError = MutableStateFlow<PlayerError?>(null)
    /** A main screen the overlay asked to open (a route); the screen navigates and clears it. */
    val navigationRequest = MutableStateFlow<String?>(null)
    val seekPreview = MutableStateFlow(SeekPreviewState())
    val castConnectionState: StateFlow<CastConnectionState> = castManager.connectionState
    /**
     * The recording in progress for the channel on screen, or null. While there is no channel, no
     * recording matches.
     */
    val activeRecording: StateFlow<RecordingItem?> = MutableStateFlow<RecordingItem?>(null).also { state ->
        viewModelScope.launch {
            combine(recordingManager.observeRecordings(), currentChannelFlow) { list, channel ->
                list.firstOrNull { it.contentId == channel?.id && it.status == RecordingStatus.RECORDING }
            }.collect { state.value = it }
        }
    }
    val tracks: StateFlow<List<PlayerTrack>> = playerEngine.tracks

    /**
     * Null while no offset is being previewed.
     */
    internal val audioVideoOffsetPreviewMs = MutableStateFlow<Int?>(null)
    internal val _audioVideoOffsetUiState = MutableStateFlow(PlayerAudioVideoOffsetUiState())
    val audioVideoOffsetUiState: StateFlow<PlayerAudioVideoOffsetUiState> = _audioVideoOffsetUiState
    internal val _playerDiagnostics = MutableStateFlow(PlayerDiagnosticsUiState())
    val playerDiagnostics: StateFlow<PlayerDiagnosticsUiState> = _playerDiagnostics
    internal val _timeshiftUiState = MutableStateFlow(PlayerTimeshiftUiState())
    val timeshiftUiState: StateFlow<PlayerTimeshiftUiState> = _timeshiftUiState
    internal val parentalControlLevelFlow = MutableStateFlow(0)
    internal var autoPlayNextEpisodeEnabled = true
    internal var defaultIdleStandbyTimerMinutes = 0
    internal var defaultStopPlaybackTimerMinutes = 0
    internal var preferredDecoderMode: DecoderMode = DecoderMode.AUTO
    /**
     * Allows one automatic retry with the software decoder for the life of the view model.
     */
    internal var hasRetriedWithSoftwareDecoder = false
    internal var preferredSurfaceMode: PlayerSurfaceMode = PlayerSurfaceMode.AUTO
    /**
     * prepare resets this to null, so the first ENDED of each new request counts as a transition.
     */
    internal var lastObservedPlaybackState: PlaybackState? = null
    /**
     * prepare sets this to the new request version. PlaybackStateCollector runs the ready side
     * effects only while it equals prepareRequestVersion.
     */
    internal var readySideEffectsRequestVersion: Long? = null
    internal var prepareRequestVersion: Long = 0L
    internal var zapBufferWatchdogJob: Job? = null
    private var stalkerFetchDeferred = false
    /**
     * Remembered so that prepare applies the latest config to every new stream.
     */
    private var timeshiftConfig = TimeshiftConfig(false, 0)
    private var lastChannel: Channel? = null
    private var lastVisitedCategory: Category? = null
    private var controlsTimeoutSeconds = 5
    private var liveOverlayTimeoutSeconds = 8
    private var noticeTimeoutSeconds = 3
    private var diagnosticsTimeoutSeconds = 10
    /**
     * Each job is cancelled before it is replaced, so the same timer never runs twice.
     */
    private var hideJob: Job? = null
    private var diagnosticsJob: Job? = null
    private var digitJob: Job? = null
    private var sleepJob: Job? = null
    private var idleJob: Job? = null
    private var epgJob: Job? = null

    init {
        val vm = this
        // When engineFlow changes, flatMapLatest cancels the previous engine's flow, so states
        // from an old engine are no longer collected.
        viewModelScope.launch { engineFlow.flatMapLatest { e -> flow { emitPlaybackState(e) } }.collect(PlaybackStateCollector<Unit>(vm)) }
        viewModelScope.launch { engineFlow.flatMapLatest { e -> flow { emitPlayerStats(e) } }.collect(PlayerStatsCollector(vm, Ref.IntRef(), Ref.BooleanRef())) }
        viewModelScope.launch { engineFlow.flatMapLatest { e -> flow { emitEngineErrors(e) } }.collect(PlayerErrorCollector(vm)) }
        viewModelScope.launch { engineFlow.flatMapLatest { e -> flow { emitIsPlaying(e) } }.collect(StalkerPlaybackFetchDeferralSink(vm)) }
        viewModelScope.launch {
            engineFlow.flatMapLatest { e -> flow<Any?> { TimeshiftStateFlatMap()(this, e) } }
                .map { it as LiveTimeshiftState }.collect(TimeshiftStateCollector(vm))
        }
        val timeshift = TimeshiftConfigCombiner()
        viewModelScope.launch {
            combine(preferencesRepository.observeTimeshiftEnabled(), preferencesRepository.observeTimeshiftDepth()) { e, d -> timeshift(e, d) }
                .collect(TimeshiftConfigCollector<Unit>(vm))
        }
        val decoder = PairEngineWithDecoderMode()
        viewModelScope.launch { combine(preferencesRepository.observeDecoderMode(), engineFlow) { m, e -> decoder(m, e) }.collect(PreferredDecoderModeSink<Unit>(vm)) }
        viewModelScope.launch { combine(preferencesRepository.observeSurfaceMode(), engineFlow, ::pairEngineWithSurfaceMode).collect(PreferredSurfaceModeSink(vm)) }
        viewModelScope.launch { combine(preferencesRepository.observeAudioOutputPreference(), engineFlow, ::pairEngineWithAudioOutputPreference).collect(AudioOutputPreferenceSink) }
        viewModelScope.launch { combine(preferencesRepository.observeVodHttpProtocolMode(), engineFlow, ::pairEngineWithVodHttpProtocolMode).collect(VodHttpProtocolModeSink) }
        viewModelScope.launch { combine(preferencesRepository.observeCompatibilityMemoryEnabled(), engineFlow, ::pairEngineWithCompatibilityMemory).collect(CompatibilityMemorySink) }
        viewModelScope.launch { ChannelIdFlow(currentChannelFlow).collect(AudioVideoOffsetPreviewResetCollector(vm)) }
        viewModelScope.launch {
            // Recomputes the offset state whenever the general offset, the channel's offset, the
            // preview, the engine's sync switch or the engine changes. Any sync value other than
            // true counts as disabled.
            combine(
                preferencesRepository.observeAudioVideoOffset(),
                PositiveChannelIdFlow(currentChannelFlow).flatMapLatest { id -> flow { emitAudioVideoOffsets(vm, id) } },
                audioVideoOffsetPreviewMs,
                engineFlow.flatMapLatest { e -> flow<Any?> { AudioVideoSyncEnabledFlatMap()(this, e) } }.map { it == true },
                engineFlow
            ) { global, channel, preview, enabled, engine -> combineAudioVideoOffsets(global, channel, preview, enabled, engine) }
                .collect(AudioVideoOffsetUiStateCollector(vm))
        }
        viewModelScope.launch { preferencesRepository.observeAutoPlayNextEpisode().collect(AutoPlayNextCollector(vm)) }
        viewModelScope.launch { preferencesRepository.observeDefaultStopTimer().collect(DefaultStopTimerCollector(vm)) }
        viewModelScope.launch { preferencesRepository.observeDefaultIdleTimer().collect(DefaultIdleStandbyTimerCollector(vm)) }
        viewModelScope.launch { preferencesRepository.observeParentalLevel().collect(ParentalControlLevelCollector(vm)) }
        // The timeouts are cached in fields because the hide timers read them when they start.
        viewModelScope.launch { preferencesRepository.observeControlsTimeout().collect { controlsTimeoutSeconds = it } }
        viewModelScope.launch { preferencesRepository.observeLiveOverlayTimeout().collect { liveOverlayTimeoutSeconds = it } }
        viewModelScope.launch { preferencesRepository.observeNoticeTimeout().collect { noticeTimeoutSeconds = it } }
        viewModelScope.launch { preferencesRepository.observeDiagnosticsTimeout().collect { diagnosticsTimeoutSeconds = it } }
        with(preferencesRepository) {
            // setTrackPreferences serves as the combine transform, so it runs with the latest
            // three values whenever any of them changes. Its results are dropped.
            combine(observePreferredAudioLanguage(), observeWifiQuality(), observeEthernetQuality(), playerEngine::setTrackPreferences).launchIn(viewModelScope)
        }
        // start() is launched last, after every collector above.
        viewModelScope.launch { start() }
    }

    private suspend fun start() {
        // The saved speed is read once, applied to the engine and shown.
        playbackSpeed.value = preferencesRepository.observePlaybackSpeed().first().also(playerEngine::setPlaybackSpeed)
        // A positive default stop timer starts when the player opens.
        if (defaultStopPlaybackTimerMinutes > 0) setSleepTimer(defaultStopPlaybackTimerMinutes)
        if (currentContentType == ContentType.LIVE) {
            // Uses the stored channel, or a placeholder built from the route's id, provider, title
            // and URL when the database has no row for it.
            val channel = channelDao.getByIds(listOf(contentId)).first().firstOrNull()?.toDomain()
                ?: Channel(id = contentId, providerId = providerId, name = title, streamUrl = streamUrl)
            categories.value = categoryDao.getByProviderAndType(providerId, ContentType.LIVE.name).first()
                .map { Category(it.id, it.name, ContentType.LIVE, it.isAdult) }
            // With no matching category, the list starts empty and playChannel appends the
            // channel.
            val category = categories.value.firstOrNull { it.id == channel.categoryId }
            // The category list is loaded before playing, so the channel can be taken from it
            // together with its grouped variants.
            loadCategory(category)
            // A grouped channel plays with its variants; a catch-up request names its archive URL, other live requests the channel's own.
            val listed = channelList.value.firstOrNull { it.id == channel.id } ?: channel
            playChannel(listed.copy(streamUrl = streamUrl.ifBlank { listed.streamUrl }))
        } else {
            val history = playbackHistoryDao.get(contentId, currentContentType.name, providerId)
            // Resumes only from a positive position more than 5 s before a known end. With 600 000
            // ms total, 597 000 ms starts from 0, while 300 000 ms shows the prompt.
            val position = history?.resumePositionMs?.takeIf { it > 0 && (history.totalDurationMs <= 0 || it < history.totalDurationMs - 5_000) } ?: 0L
            // The engine is prepared at the saved position either way, so the prompt only offers
            // to start over.
            if (position > 0) resumePrompt.value = ResumePromptState(position)
            // Continue watching reads history without the stream URL; the stored row has it.
            val url = streamUrl.ifBlank { history?.streamUrl.orEmpty() }
            // Movies resolve as VOD, and episodes and every other non-live type resolve as SERIES.
            prepare(resolveUrl(url, if (currentContentType == ContentType.MOVIE) StalkerMediaType.VOD else StalkerMediaType.SERIES), position, live = false)
            // Saved straight away, so the item has a history row before playback ends.
            saveHistory()
            if (currentContentType == ContentType.SERIES_EPISODE) loadEpisodes()
        }
    }

    /** The series' episodes, fetched from the source and stored, for the picker and autoplay. */
    private suspend fun loadEpisodes() {
        // Nothing loads without a series id.
        val id = seriesId ?: return
        syncManager.syncSeriesEpisodes(id)
        episodes.value = episodeDao.getBySeries(id).first().map { it.toDomain() }
        // The current episode is the one whose season and episode numbers match the route, or null
        // when none does.
        currentEpisode.value = episodes.value.firstOrNull { it.seasonNumber == seasonNumber && it.episodeNumber == episodeNumber }
    }

    private suspend fun loadCategory(category: Category?) {
        currentCategory.value = category
        category?.let { lastVisitedCategory = it }
        val current = currentChannelFlow.value
        // The grouping function read from the preferences is applied to the category's channels.
        // With no category, the list holds only the current channel, or nothing.
        channelList.value = category?.let { channelRepository.getChannelsByCategory(providerId, it.id).first().let(preferencesRepository.liveChannelGrouping().first()) }
            ?: listOfNotNull(current)
    }

    /** The stream to hand the engine: Stalker commands become links through the portal's create_link. */
    private suspend fun resolveUrl(url: String, type: StalkerMediaType): String {
        val provider = providerDao.getById(providerId)
        // Only a Stalker portal's non-HTTP command goes through createLink. Any URL that starts
        // with http, https included, is passed through unchanged.
        if (provider?.type != ProviderType.STALKER_PORTAL || url.startsWith("http")) return url
        val session = stalkerClient.connect(provider.serverUrl, provider.stalkerMacAddress.orEmpty())
        // The episode number is sent with series links only.
        return stalkerClient.createLink(session, url, type, episodeNumber.takeIf { type == StalkerMediaType.SERIES })
    }

    private fun prepare(url: String, positionMs: Long, live: Boolean) {
        // A new version disarms the ready side effects of every earlier request.
        prepareRequestVersion++
        readySideEffectsRequestVersion = prepareRequestVersion
        lastObservedPlaybackState = null
        playbackError.value = null
        playerEngine.prepare(url, positionMs, live)
        // Applied after each prepare, so every new stream uses the current timeshift config.
        playerEngine.setTimeshiftConfig(timeshiftConfig)
        // The idle timer counts from the start of playback too, not only from a key press.
        notifyUserActivity()
    }

    private fun playChannel(channel: Channel) {
        // Replaying the current channel keeps the earlier last channel for zapToLastChannel.
        if (currentChannelFlow.value?.id != channel.id) lastChannel = currentChannelFlow.value
        currentChannelFlow.value = channel
        // A channel missing from the loaded list is appended, so zapping can start from it.
        if (channelList.value.none { it.id == channel.id }) channelList.value = channelList.value + channel
        currentProgram.value = null
        nextProgram.value = null
        // The previous channel's guide is cancelled before the new one loads. For a channel
        // without an EPG id, now and next stay empty.
        epgJob?.cancel()
        epgJob = viewModelScope.launch {
            val key = channel.epgChannelId ?: return@launch
            launch { epgRepository.getNowAndNext(channel.providerId, key).collect { (now, next) -> currentProgram.value = now; nextProgram.value = next } }
            val now = System.currentTimeMillis()
            // Loads programs from two hours before now to six hours after it, so a channel opened
            // at 20:00 gets 18:00 to 02:00.
            epgRepository.getProgramsForChannel(channel.providerId, key, now - 2 * HOUR_MS, now + 6 * HOUR_MS).collect { programs.value = it }
        }
        viewModelScope.launch {
            // If the link cannot be resolved, a source notice is shown and prepare is skipped.
            val url = runCatching { resolveUrl(channel.streamUrl, StalkerMediaType.LIVE) }.getOrElse {
                showPlayerNotice(it.message ?: "This channel cannot be played", PlayerRecoveryType.SOURCE)
                return@launch
            }
            prepare(url, 0L, live = true)
        }
        // The info overlay opens at once, before the stream is resolved.
        openChannelInfoOverlay()
    }

    // Playback ----------------------------------------------------------------------------------

    fun play() = playerEngine.play()
    fun pause() = playerEngine.pause()
    fun toggleMute() = playerEngine.setMuted(!playerEngine.isMuted.value)
    fun seekForward() = playerEngine.seekBy(SEEK_STEP_MS)
    fun seekBackward() = playerEngine.seekBy(-SEEK_STEP_MS)
    fun seekTo(positionMs: Long) = playerEngine.seekTo(positionMs)
    fun seekToLiveEdge() = playerEngine.seekToLiveEdge()
    fun restartCurrentProgram() = playerEngine.seekTo(0L)

    fun setPlaybackSpeed(speed: Float) {
        playbackSpeed.value = speed
        playerEngine.setPlaybackSpeed(speed)
    }

    fun selectTrack(type: TrackType, id: String) = playerEngine.selectTrack(type, id)

    fun toggleAspectRatio() {
        // Cycles in declaration order: FIT, FILL, ZOOM, then back to FIT.
        aspectRatio.value = AspectRatio.entries[(aspectRatio.value.ordinal + 1) % AspectRatio.entries.size]
    }

    fun setAspectRatio(ratio: AspectRatio) {
        aspectRatio.value = ratio
    }

    fun resumeFromPrompt() {
        // The engine was already prepared at the saved position, so resuming only closes the
        // prompt.
        resumePrompt.value = null
    }

    fun startOverFromPrompt() {
        resumePrompt.value = null
        playerEngine.seekTo(0L)
    }

    internal suspend fun handlePlaybackError(error: PlayerError) {
        // The first error whose code contains DECOD re-prepares the same URL with the software
        // decoder at the current position. Every later error is shown instead.
        if (!hasRetriedWithSoftwareDecoder && error.code.contains("DECOD")) {
            hasRetriedWithSoftwareDecoder = true
            playerEngine.decoderMode = DecoderMode.SOFTWARE
            playerEngine.currentUrl?.let { prepare(it, playerEngine.currentPosition.value, playerEngine.isLive) }
            return
        }
        playbackError.value = error
    }

    fun retryPlayback() {
        playbackError.value = null
        // Re-prepares the current URL at the current position, which also rearms the ready side
        // effects.
        playerEngine.currentUrl?.let { prepare(it, playerEngine.currentPosition.value, playerEngine.isLive) }
    }

    fun dismissPlaybackError() {
        playbackError.value = null
    }

    internal fun handlePlaybackEnded() {
        viewModelScope.launch { saveHistory() }
        // index is -1 when the current episode is not in the list. No countdown starts then, even
        // though getOrNull(0) would find an episode.
        val index = episodes.value.indexOfFirst { it.id == currentEpisode.value?.id }
        val next = episodes.value.getOrNull(index + 1)
        if (autoPlayNextEpisodeEnabled && index >= 0 && next != null) {
            autoPlayCountdown.value = AutoPlayCountdownUiState(AUTO_PLAY_SECONDS, next.title)
            viewModelScope.launch {
                // Counts down from 10 to 1, one second per step. cancelAutoPlay or playEpisode
                // sets the countdown to null, which ends the loop at its next check.
                for (s in AUTO_PLAY_SECONDS downTo 1) {
                    if (autoPlayCountdown.value == null) return@launch
                    autoPlayCountdown.value = AutoPlayCountdownUiState(s, next.title)
                    delay(1_000L)
                }
                // A cancel during the last second still stops the next episode from playing.
                if (autoPlayCountdown.value != null) playEpisode(next)
            }
        }
    }

    fun cancelAutoPlay() {
        autoPlayCountdown.value = null
    }

    fun playEpisode(episode: Episode) {
        autoPlayCountdown.value = null
        viewModelScope.launch {
            // History is saved for the finishing item before the switch, and again afterwards for
            // the new episode's row.
            saveHistory()
            currentEpisode.value = episode
            prepare(resolveUrl(episode.streamUrl, StalkerMediaType.SERIES), 0L, live = false)
            saveHistory()
        }
    }

    internal fun dismissRecoveredNoticeIfPresent() {
        if (playerNotice.value?.recoveryType != null) playerNotice.value = null
    }

    /** Movie and episode streams here carry no thumbnail track: nothing to preload. */
    internal fun startThumbnailPreload() = Unit

    /** Keeps the playing channel at the top of the recent channels. */
    internal fun recordActiveLivePlayback() {
        val channel = currentChannelFlow.value ?: return
        viewModelScope.launch {
            // Each start of live playback adds one to the channel's watch count and moves
            // lastWatchedAt to now.
            val old = playbackHistoryDao.get(channel.id, ContentType.LIVE.name, channel.providerId)
            playbackHistoryDao.insertOrUpdate(
                PlaybackHistoryEntity(
                    id = old?.id ?: 0L, contentId = channel.id, contentType = ContentType.LIVE.name, providerId = channel.providerId,
                    title = channel.name, streamUrl = channel.streamUrl, posterUrl = channel.logoUrl,
                    lastWatchedAt = System.currentTimeMillis(), watchCount = (old?.watchCount ?: 0) + 1
                )
            )
        }
    }

    /** Stores the movie's or episode's position, so continue watching resumes there. */
    private suspend fun saveHistory() {
        if (currentContentType == ContentType.LIVE) return
        val episode = currentEpisode.value
        // An episode is stored under its own id, and a movie under the route's content id.
        val id = episode?.id ?: contentId
        val old = playbackHistoryDao.get(id, currentContentType.name, providerId)
        // A zero position keeps the stored one unless no row exists yet. With 120 000 ms stored
        // and a current position of 0, 120 000 ms is written.
        val position = playerEngine.currentPosition.value.takeIf { it > 0 || old == null } ?: old?.resumePositionMs ?: 0L
        // An ended item stores 0 so it starts over, and an unknown duration keeps the stored one.
        // watchCount is not raised here.
        playbackHistoryDao.insertOrUpdate(
            PlaybackHistoryEntity(
                id = old?.id ?: 0L, contentId = id, contentType = currentContentType.name, providerId = providerId,
                title = title, streamUrl = episode?.streamUrl ?: streamUrl.ifBlank { old?.streamUrl.orEmpty() }, posterUrl = posterUrl,
                resumePositionMs = if (playerEngine.playbackState.value == PlaybackState.ENDED) 0L else position,
                totalDurationMs = playerEngine.duration.value.takeIf { it > 0 } ?: old?.totalDurationMs ?: 0L,
                lastWatchedAt = System.currentTimeMillis(), watchCount = old?.watchCount ?: 1,
                seriesId = seriesId, seasonNumber = episode?.seasonNumber ?: seasonNumber, episodeNumber = episode?.episodeNumber ?: episodeNumber,
                episodeTitle = episode?.title ?: old?.episodeTitle
            )
        )
    }

    internal fun logRepositoryFailure(operation: String, result: Result<Unit>) {
        if (result is Result.Error) Log.w(TAG, "$operation: ${result.message}")
    }

    /**
     * A value outside the presets turns the timer off: 20 gives 0, while 30 stays 30.
     */
    internal fun sanitizePlaybackTimerMinutes(value: Int, presets: List<Int>): Int = if (value in presets) value else 0

    /** Shows [message] for [durationMs], by default the notice timeout chosen in Settings. */
    internal suspend fun showPlayerNotice(message: String, recoveryType: PlayerRecoveryType?, durationMs: Long = noticeTimeoutSeconds * 1_000L) {
        val notice = PlayerNoticeState(message, recoveryType)
        playerNotice.value = notice
        // The notice clears itself after durationMs unless another notice has replaced it in the
        // meantime.
        viewModelScope.launch {
            delay(durationMs)
            if (playerNotice.value == notice) playerNotice.value = null
        }
    }

    fun dismissPlayerNotice() {
        playerNotice.value = null
    }

    fun dismissNotificationNotice() = dismissPlayerNotice()

    internal fun setTimeshiftConfig(config: TimeshiftConfig) {
        timeshiftConfig = config
        // Stored for later prepares and applied to the current stream at once.
        playerEngine.setTimeshiftConfig(config)
    }

    internal fun maybeStartLiveTimeshift() {
        // Only live content receives the timeshift config here.
        if (currentContentType == ContentType.LIVE) playerEngine.setTimeshiftConfig(timeshiftConfig)
    }

    internal fun applyTimeshiftState(state: LiveTimeshiftState) {
        _timeshiftUiState.update { it.copy(available = state.available, behindLiveMs = state.behindLiveMs) }
    }

    internal fun updateDecoderMode(mode: DecoderMode) {
        _playerDiagnostics.update { it.copy(activeDecoderPolicy = mode.name) }
    }

    /** While a Stalker stream plays, background portal fetches wait (the portal allows one session). */
    internal fun synchronizeStalkerPlaybackFetchDeferral(isPlaying: Boolean) {
        stalkerFetchDeferred = isPlaying
    }

    fun dismissAudioVideoOffsetPreview() {
        audioVideoOffsetPreviewMs.value = null
    }

    fun previewAudioVideoOffset(ms: Int) {
        audioVideoOffsetPreviewMs.value = ms
    }

    /** Keeps the previewed offset as this channel's own. */
    fun saveAudioVideoOffset() {
        val channel = currentChannelFlow.value ?: return
        // The stored value is the preview, or null when there is none, and the preview then
        // closes.
        preferencesRepository.setAudioVideoOffsetForChannel(channel.id, audioVideoOffsetPreviewMs.value)
        audioVideoOffsetPreviewMs.value = null
    }

    // Channels and overlays ---------------------------------------------------------------------

    fun playNext() = zapBy(1)
    fun playPrevious() = zapBy(-1)

    private fun zapBy(step: Int) {
        val list = channelList.value
        if (list.isEmpty()) return
        val index = list.indexOfFirst { it.id == currentChannelFlow.value?.id }
        // Wraps in both directions. With five channels, index 0 and step -1 give (-1 % 5 + 5) % 5
        // = 4, the last channel.
        playChannel(list[((index + step) % list.size + list.size) % list.size])
    }

    fun zapToChannel(channel: Channel) {
        closeOverlays()
        playChannel(channel)
    }

    /** Plays [variant] of the grouped channel on screen; the others, the one it replaces included, stay its variants. */
    fun playVariant(variant: Channel) {
        val group = currentChannelFlow.value ?: return
        // If group A has variants [B, C] and B is chosen, B plays with variants [A, C], and A is
        // stored without variants of its own.
        val chosen = variant.copy(variants = listOf(group.copy(variants = emptyList())) + (group.variants - variant))
        // The group's entry in the channel list is replaced, so zapping back returns to the chosen
        // variant.
        channelList.value = channelList.value.map { if (it.id == group.id) chosen else it }
        playChannel(chosen)
    }

    fun zapToLastChannel() {
        lastChannel?.let(::zapToChannel)
    }

    fun hasPendingNumericChannelInput(): Boolean = numericChannelInput.value != null

    fun inputNumericChannelDigit(digit: Int) {
        // Keeps at most four digits, so typing 5 after 1234 gives 2345.
        val digits = ((numericChannelInput.value?.digits ?: "") + digit).takeLast(4)
        numericChannelInput.value = NumericChannelInputState(digits, channelForNumber(digits)?.name)
        digitJob?.cancel()
        // Each digit restarts the two-second wait, and the input is committed when the wait ends.
        digitJob = viewModelScope.launch {
            delay(DIGIT_TIMEOUT_MS)
            commitNumericChannelInput()
        }
    }

    fun commitNumericChannelInput() {
        // Cancels the pending timer so the same input is not committed twice.
        digitJob?.cancel()
        val input = numericChannelInput.value ?: return
        numericChannelInput.value = null
        channelForNumber(input.digits)?.let(::zapToChannel)
    }

    fun clearNumericChannelInput() {
        digitJob?.cancel()
        numericChannelInput.value = null
    }

    /** The channel with that number, or, where the source gives no numbers, at that place in the list. */
    private fun channelForNumber(digits: String): Channel? {
        val number = digits.toIntOrNull() ?: return null
        val list = channelList.value
        // Matches the channel number first. Only when every channel's number is 0 is the input
        // read as a one-based position, so 3 picks the third entry and 0 picks none.
        return list.firstOrNull { it.number == number } ?: list.takeIf { it.all { c -> c.number == 0 } }?.getOrNull(number - 1)
    }

    fun notifyUserActivity() {
        idleJob?.cancel()
        // Pauses after that many minutes without activity. A value of 0 only cancels the earlier
        // timer.
        if (defaultIdleStandbyTimerMinutes > 0) idleJob = viewModelScope.launch {
            delay(defaultIdleStandbyTimerMinutes * MINUTE_MS)
            pause()
        }
        // Open controls or an open info overlay stay up for a full timeout after each activity.
        if (showControls.value || showChannelInfoOverlay.value) scheduleHide()
    }

    fun onLiveOverlayInteraction() = scheduleHide()

    private fun scheduleHide() {
        hideJob?.cancel()
        hideJob = viewModelScope.launch {
            // Waits the live overlay timeout while the info overlay is shown, otherwise the
            // controls timeout, then closes both overlays together.
            delay((if (showChannelInfoOverlay.value) liveOverlayTimeoutSeconds else controlsTimeoutSeconds) * 1_000L)
            showControls.value = false
            showChannelInfoOverlay.value = false
        }
    }

    fun toggleControls() {
        showControls.value = !showControls.value
        if (showControls.value) scheduleHide()
    }

    fun openChannelInfoOverlay() {
        showChannelInfoOverlay.value = true
        scheduleHide()
    }

    fun closeChannelInfoOverlay() {
        showChannelInfoOverlay.value = false
    }

    fun hideChannelInfo() = closeChannelInfoOverlay()
    fun showOverlayInfo() = openChannelInfoOverlay()

    fun openCurrentChannelInfoOverlay(channel: Channel) {
        // A different channel is zapped to, while the current one only reopens its info overlay.
        if (channel.id != currentChannelFlow.value?.id) zapToChannel(channel) else {
            closeOverlays()
            openChannelInfoOverlay()
        }
    }

    fun openChannelListOverlay() {
        closeOverlays()
        showChannelListOverlay.value = true
    }

    fun openCategoryListOverlay() {
        closeOverlays()
        showCategoryListOverlay.value = true
    }

    fun openEpgOverlay() {
        closeOverlays()
        showEpgOverlay.value = true
    }

    fun openLastVisitedCategory() {
        // Falls back to the current category when none was visited. The list overlay opens before
        // the category has finished loading.
        viewModelScope.launch { loadCategory(lastVisitedCategory ?: currentCategory.value) }
        openChannelListOverlay()
    }

    fun selectCategoryFromOverlay(category: Category) {
        viewModelScope.launch {
            loadCategory(category)
            // Opens the list only after the category's channels are loaded.
            openChannelListOverlay()
        }
    }

    /** A category's action: play its first channel. */
    fun onCategoryOverlayAction(category: Category) {
        viewModelScope.launch {
            loadCategory(category)
            // An empty category plays nothing.
            channelList.value.firstOrNull()?.let(::zapToChannel)
        }
    }

    /** A guide entry's action: record it when it is still to come. */
    fun onEpgOverlayAction(program: Program) {
        // Past and running programs are ignored.
        if (program.startTime > System.currentTimeMillis()) scheduleProgram(program, RecordingRecurrence.NONE)
    }

    fun closeOverlays() {
        showChannelListOverlay.value = false
        showCategoryListOverlay.value = false
        showEpgOverlay.value = false
        showChannelInfoOverlay.value = false
    }

    /** Shows or hides the diagnostics; shown, they hide after the diagnostics timeout chosen in Settings. */
    fun toggleDiagnostics() {
        showDiagnostics.value = !showDiagnostics.value
        // Hiding cancels the auto-hide, and showing restarts it.
        diagnosticsJob?.cancel()
        if (showDiagnostics.value) diagnosticsJob = viewModelScope.launch {
            delay(diagnosticsTimeoutSeconds * 1_000L)
            showDiagnostics.value = false
        }
    }

    fun openLiveTv() {
        navigationRequest.value = "live_tv"
    }

    fun openGuide() {
        navigationRequest.value = Routes.EPG
    }

    fun onAppBackgrounded() {
        pause()
        viewModelScope.launch { saveHistory() }
    }

    fun handOffPlaybackToMultiView() {
        pause()
        viewModelScope.launch { saveHistory() }
    }

    /** Back clears this view model at once: the write runs outside its cancellation. */
    fun onPlayerScreenDisposed() {
        viewModelScope.launch(NonCancellable) { saveHistory() }
    }

    // Sleep timer --------------------------------------------------------------------------------

    /** Pauses playback after [minutes] (0 turns the timer off); warns in the last minute. */
    fun setSleepTimer(minutes: Int) {
        sleepJob?.cancel()
        // The full duration is shown at once. A value of 0 or less stops here, leaving the timer
        // off.
        sleepTimer.value = SleepTimerUiState(minutes, minutes * MINUTE_MS)
        if (minutes <= 0) return
        sleepJob = viewModelScope.launch {
            // elapsedRealtime is monotonic, so changes to the wall clock do not move the end.
            val end = SystemClock.elapsedRealtime() + minutes * MINUTE_MS
            while (true) {
                val left = end - SystemClock.elapsedRealtime()
                if (left <= 0) break
                // The warning turns on within the last 60 000 ms.
                sleepTimer.value = SleepTimerUiState(minutes, left, left <= MINUTE_MS)
                // Wakes at least once a second, and exactly at the end during the final second.
                delay(minOf(left, 1_000L))
            }
            sleepTimer.value = SleepTimerUiState()
            pause()
        }
    }

    /**
     * Adds 30 minutes to the whole minutes left: 5 min 30 s left gives 35, and 45 s left gives 30.
     */
    fun extendSleepTimer() = setSleepTimer(((sleepTimer.value.remainingMs / MINUTE_MS) + 30).toInt())

    // Recording and cast -------------------------------------------------------------------------

    fun startManualRecording() {
        val channel = currentChannelFlow.value ?: return
        val now = System.currentTimeMillis()
        // Records until the current program ends, or for one hour from now when no program is
        // known or the current one has already ended.
        val end = currentProgram.value?.endTime?.takeIf { it > now } ?: (now + HOUR_MS)
        // The engine's resolved URL is preferred over the channel's own URL, which may be a portal
        // command.
        record(RecordingRequest(channel.providerId, channel.id, channel.name, playerEngine.currentUrl ?: channel.streamUrl, now, end, currentProgram.value?.title))
    }

    fun scheduleRecording() = nextProgram.value?.let { scheduleProgram(it, RecordingRecurrence.NONE) }
    fun scheduleDailyRecording() = nextProgram.value?.let { scheduleProgram(it, RecordingRecurrence.DAILY) }
    fun scheduleWeeklyRecording() = nextProgram.value?.let { scheduleProgram(it, RecordingRecurrence.WEEKLY) }

    private fun scheduleProgram(program: Program, recurrence: RecordingRecurrence) {
        val channel = currentChannelFlow.value ?: return
        record(RecordingRequest(channel.providerId, channel.id, channel.name, playerEngine.currentUrl ?: channel.streamUrl,
            program.startTime, program.endTime, program.title, recurrence))
    }

    private fun record(request: RecordingRequest) {
        viewModelScope.launch {
            // A start at or before now reads as a recording in progress. A conflict lists the
            // clashing program titles, or their channel names where a title is missing.
            val message = when (val result = recordingManager.schedule(request)) {
                is RecordingResult.Scheduled -> if (request.startTimeMs <= System.currentTimeMillis()) "Recording ${request.contentName}"
                else "Recording scheduled: ${request.programTitle ?: request.contentName}"
                is RecordingResult.Conflict -> "Recording conflicts with ${result.conflicts.joinToString { it.programTitle ?: it.contentName }}"
            }
            showPlayerNotice(message, null)
        }
    }

    /**
     * Stops the current channel's recording when one is running, and otherwise starts a manual
     * one.
     */
    fun toggleRecording() = if (activeRecording.value != null) stopCurrentRecording() else startManualRecording()

    fun stopCurrentRecording() {
        val recording = activeRecording.value ?: return
        viewModelScope.launch { recordingManager.stop(recording.id) }
    }

    fun castCurrentMedia(onRequestRouteChooser: () -> Unit) {
        // When castMedia returns false, the caller is asked to show the route chooser.
        if (!castManager.castMedia(playerEngine.currentUrl ?: streamUrl, currentChannelFlow.value?.name ?: title)) onRequestRouteChooser()
    }

    fun stopCasting() = castManager.stopCasting()

    override fun onCleared() {
        // The engine is released with the view model, and the collectors stop along with
        // viewModelScope.
        playerEngine.release()
    }

    companion object {
        /**
         * 0 is the off choice in the sleep timer list.
         */
        val PLAYBACK_TIMER_PRESETS_MINUTES = listOf(0, 15, 30, 45, 60, 90, 120, 180)
        val PLAYBACK_SPEEDS = listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)
        private const val TAG = "PlayerViewModel"
        private const val SEEK_STEP_MS = 10_000L
        private const val MINUTE_MS = 60_000L
        private const val HOUR_MS = 3_600_000L
        private const val DIGIT_TIMEOUT_MS = 2_000L
        private const val AUTO_PLAY_SECONDS = 10
    }
}

/**
 * These forwarders let PlaybackStateCollector reach the view model's internal methods through
 * plain functions.
 */
internal fun handlePlaybackEnded(viewModel: PlayerViewModel) = viewModel.handlePlaybackEnded()
internal fun dismissRecoveredNoticeIfPresent(viewModel: PlayerViewModel) = viewModel.dismissRecoveredNoticeIfPresent()
internal fun startThumbnailPreload(viewModel: PlayerViewModel) = viewModel.startThumbnailPreload()
internal fun recordActiveLivePlayback(viewModel: PlayerViewModel) = viewModel.recordActiveLivePlayback()

/** The channel as the player keeps it: null for a placeholder without a stored row. */
internal fun sanitizedForPlayer(channel: Channel): Channel? = channel.takeIf { it.id > 0L }
