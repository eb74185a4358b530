/*
 * Wraps one media3 ExoPlayer and turns its listener callbacks and a half-second ticker into flows.
 * prepare, play, pause and the seek methods drive the player. The Player.Listener built in init
 * maps state, errors, cues, tracks and video format, and the ticker posted on the main handler
 * refreshes position, duration, bandwidth and timeshift lag. For live timeshift, prepare rebuilds
 * the ExoPlayer with a back buffer as deep as the setting. The engine itself tracks how far
 * playback lags the live point, from pause time and seeks, and clamps seeks to the kept window.
 * The bound render view is remembered, so a rebuilt player reattaches to it.
 */
package com.bririro.player

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.text.CueGroup
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import com.bririro.domain.model.AudioOutputPreference
import com.bririro.domain.model.DecoderMode
import com.bririro.domain.model.PlayerSurfaceMode
import com.bririro.domain.model.VideoFormat
import com.bririro.domain.model.VodHttpProtocolMode
import com.bririro.player.timeshift.LiveTimeshiftState
import com.bririro.player.timeshift.TimeshiftConfig
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * onPlaybackStateChanged maps ExoPlayer's four STATE_ constants one to one onto these values.
 */
enum class PlaybackState { IDLE, BUFFERING, READY, ENDED }

/**
 * In createRenderView, AUTO takes surfaceMode's choice, while null and SURFACE_VIEW always give a
 * SurfaceView.
 */
enum class PlayerRenderSurfaceType { AUTO, SURFACE_VIEW, TEXTURE_VIEW }

/**
 * Only FIT letterboxes; bindRenderView maps FILL and ZOOM alike to scale-to-fit-with-cropping.
 */
enum class PlayerSurfaceResizeMode { FIT, FILL, ZOOM }

enum class TrackType { AUDIO, TEXT, VIDEO }

/** One selectable track; [id] is "group:index", or [AUTO_ID] for the automatic choice. */
data class PlayerTrack(val id: String, val name: String, val type: TrackType, val isSelected: Boolean)

/** A playback failure: media3's error code name and message; [isNetwork] for HTTP/IO faults. */
data class PlayerError(val code: String, val message: String, val isNetwork: Boolean)

/**
 * The engine fills only activeDecoderPolicy, audioOutputPath, renderSurfaceType and
 * bandwidthEstimate.
 */
data class PlayerStats(
    val videoDecoderName: String? = null,
    val audioDecoderName: String? = null,
    val ffmpegAvailable: Boolean = false,
    val ffmpegVersion: String? = null,
    val audioOutputPath: String = "AUTO",
    val compatibilityDecisionSource: String = "default",
    val activeDecoderPolicy: String = "AUTO",
    val renderSurfaceType: String = "AUTO",
    val videoStallCount: Int = 0,
    val lastVideoFrameAgoMs: Long = -1L,
    val bandwidthEstimate: Long = 0L
)

/**
 * The app's player over media3 ExoPlayer: one instance per playing view. All calls on the main
 * thread; state, position, format, stats and tracks as flows. Preferences without a media3 knob
 * (audio output path, VOD HTTP version, compatibility memory, media session) are stored and reported.
 */
class PlayerEngine(private val context: Context) {
    /**
     * The process-wide meter is handed to every built player, so its estimate carries across
     * rebuild.
     */
    private val bandwidthMeter = DefaultBandwidthMeter.getSingletonInstance(context)
    /** Renderers whose decoder choice follows [decoderMode] each time a codec starts: software or hardware first, or the device's order. */
    private val renderersFactory = DefaultRenderersFactory(context).setMediaCodecSelector { mime, secure, tunneling ->
        MediaCodecUtil.getDecoderInfos(mime, secure, tunneling).sortedBy {
            // sortedBy on a Boolean key puts false first and is stable. SOFTWARE therefore moves
            // software-only decoders to the front, HARDWARE moves hardware-accelerated ones there,
            // and AUTO keeps the device's order.
            when (decoderMode) {
                DecoderMode.SOFTWARE -> !it.softwareOnly
                DecoderMode.HARDWARE -> !it.hardwareAccelerated
                DecoderMode.AUTO -> false
            }
        }
    }
    /** How much played media the player keeps for timeshift; the player is built with it. */
    private var backBufferMs = 0
    /**
     * Declared after bandwidthMeter, renderersFactory and backBufferMs because buildPlayer reads
     * them during initialization. rebuild swaps it, and every method and the ticker read it afresh
     * each time.
     */
    internal var player: ExoPlayer = buildPlayer()
        private set
    /**
     * Set once in init and added to every rebuilt player, so the flows keep updating after a
     * rebuild.
     */
    private lateinit var listener: Player.Listener
    /**
     * The bound view and its resize mode, kept so rebuild can attach the new player to the same
     * view.
     */
    private var renderView: Pair<View, PlayerSurfaceResizeMode>? = null
    /**
     * Lag behind the live point in ms. Pause time and backward seeks grow it, forward seeks shrink
     * it, and prepare and seekToLiveEdge reset it.
     */
    private var behindLiveMs = 0L
    /**
     * elapsedRealtime at which the current timeshift pause began; 0 while not paused.
     */
    private var pausedAtMs = 0L
    private val timeshifting: Boolean get() = isLive && timeshiftConfig.enabled
    private val handler = Handler(Looper.getMainLooper())

    private val _playbackState = MutableStateFlow(PlaybackState.IDLE)
    val playbackState: StateFlow<PlaybackState> = _playbackState
    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying
    private val _error = MutableStateFlow<PlayerError?>(null)
    val error: StateFlow<PlayerError?> = _error
    private val _currentPosition = MutableStateFlow(0L)
    val currentPosition: StateFlow<Long> = _currentPosition
    private val _duration = MutableStateFlow(0L)
    val duration: StateFlow<Long> = _duration
    private val _videoFormat = MutableStateFlow(VideoFormat())
    val videoFormat: StateFlow<VideoFormat> = _videoFormat
    private val _playerStats = MutableStateFlow(PlayerStats())
    val playerStats: StateFlow<PlayerStats> = _playerStats
    private val _tracks = MutableStateFlow<List<PlayerTrack>>(emptyList())
    val tracks: StateFlow<List<PlayerTrack>> = _tracks
    private val _audioVideoSyncEnabled = MutableStateFlow(false)
    val audioVideoSyncEnabled: StateFlow<Boolean> = _audioVideoSyncEnabled
    private val _timeshiftState = MutableStateFlow(LiveTimeshiftState())
    val timeshiftState: StateFlow<LiveTimeshiftState> = _timeshiftState
    private val _isMuted = MutableStateFlow(false)
    val isMuted: StateFlow<Boolean> = _isMuted
    private val _cues = MutableStateFlow("")
    /** The subtitle text on screen now, "" when none. */
    val cues: StateFlow<String> = _cues

    /** The URL last given to [prepare]; null before. */
    var currentUrl: String? = null
        private set
    var isLive: Boolean = false
        private set
    /** Whether the engine plays as soon as it can (false once paused). */
    val playWhenReady: Boolean get() = player.playWhenReady
    var decoderMode: DecoderMode = DecoderMode.AUTO
        set(value) {
            field = value
            _playerStats.update { it.copy(activeDecoderPolicy = value.name) }
        }
    var audioOutputPreference: AudioOutputPreference = AudioOutputPreference.AUTO
        set(value) {
            field = value
            _playerStats.update { it.copy(audioOutputPath = value.name) }
        }
    var vodHttpProtocolMode: VodHttpProtocolMode = VodHttpProtocolMode.AUTO
    var compatibilityMemoryEnabled: Boolean = true
    var mediaSessionEnabled: Boolean = false
        private set
    var audioVideoOffsetMs: Int = 0
        private set
    var surfaceMode: PlayerSurfaceMode = PlayerSurfaceMode.AUTO
        private set
    var timeshiftConfig: TimeshiftConfig = TimeshiftConfig(false, 0)
        private set

    /**
     * Re-posts itself every TICK_MS, so one chain must be pending at a time; stop and release
     * cancel it. Duration reads 0 while media3 reports C.TIME_UNSET.
     */
    private val ticker = object : Runnable {
        override fun run() {
            _currentPosition.value = player.currentPosition.coerceAtLeast(0L)
            _duration.value = player.duration.takeIf { it != C.TIME_UNSET } ?: 0L
            _playerStats.update { it.copy(bandwidthEstimate = bandwidthMeter.bitrateEstimate) }
            if (timeshifting) _timeshiftState.update { it.copy(behindLiveMs = behindLive()) }
            handler.postDelayed(this, TICK_MS)
        }
    }

    init {
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                _playbackState.value = when (state) {
                    Player.STATE_BUFFERING -> PlaybackState.BUFFERING
                    Player.STATE_READY -> PlaybackState.READY
                    Player.STATE_ENDED -> PlaybackState.ENDED
                    else -> PlaybackState.IDLE
                }
                // Runs a tick at once so the flows match the new state. Its self-post is then
                // removed and one fresh post made, so repeated state changes never stack chains.
                ticker.run()
                handler.removeCallbacks(ticker)
                handler.postDelayed(ticker, TICK_MS)
            }

            override fun onIsPlayingChanged(playing: Boolean) {
                _isPlaying.value = playing
            }

            override fun onCues(cueGroup: CueGroup) {
                // Cues without text, such as bitmap subtitles, are dropped; the rest are joined by
                // newlines.
                _cues.value = cueGroup.cues.mapNotNull { it.text }.joinToString("\n")
            }

            override fun onPlayerError(error: PlaybackException) {
                _error.value = PlayerError(
                    error.errorCodeName, error.message.orEmpty(),
                    error.errorCode in 2000..2999
                )
            }

            override fun onTracksChanged(tracks: Tracks) {
                // g counts every group, skipped types included, so it matches the
                // currentTracks.groups index selectTrack uses; e.g. the second track of the third
                // group gets "2:1".
                _tracks.value = tracks.groups.flatMapIndexed { g, group ->
                    val type = when (group.type) {
                        C.TRACK_TYPE_AUDIO -> TrackType.AUDIO
                        C.TRACK_TYPE_VIDEO -> TrackType.VIDEO
                        C.TRACK_TYPE_TEXT -> TrackType.TEXT
                        else -> return@flatMapIndexed emptyList()
                    }
                    (0 until group.length).map { i ->
                        val format = group.getTrackFormat(i)
                        // The name falls back from label to language to sample MIME type, then to
                        // a 1-based "Track n".
                        PlayerTrack("$g:$i", format.label ?: format.language ?: format.sampleMimeType ?: "Track ${i + 1}", type, group.isTrackSelected(i))
                    }
                }
                // Refreshed on track changes; media3's negative unset values become 0, so isEmpty
                // and resolutionLabel see them as unknown.
                val video = player.videoFormat
                _videoFormat.value = if (video == null) VideoFormat() else VideoFormat(
                    video.width.coerceAtLeast(0), video.height.coerceAtLeast(0), video.frameRate.coerceAtLeast(0f),
                    video.codecs, video.sampleMimeType, video.bitrate.coerceAtLeast(0)
                )
            }
        }.also { listener = it })
    }

    private fun buildPlayer(): ExoPlayer = ExoPlayer.Builder(context, renderersFactory)
        .setBandwidthMeter(bandwidthMeter)
        .setLoadControl(DefaultLoadControl.Builder().setBackBuffer(backBufferMs, false).setPrioritizeTimeOverSizeThresholds(backBufferMs > 0).build())
        .build()

    /** A new player keeping [backBuffer] ms of played media; its settings and picture move over. */
    private fun rebuild(backBuffer: Int) {
        val old = player
        backBufferMs = backBuffer
        // The back buffer is fixed when buildPlayer builds the load control, so changing it needs
        // a new ExoPlayer.
        player = buildPlayer().apply {
            trackSelectionParameters = old.trackSelectionParameters
            playbackParameters = old.playbackParameters
            volume = old.volume
            addListener(listener)
        }
        // Reattach to the remembered view; the old player is released only after everything was
        // copied from it.
        renderView?.let { (view, mode) -> bindRenderView(view, mode) }
        old.release()
    }

    /** How far playback is behind the live point (time paused, rewinds less forwards), at most the timeshift depth. */
    private fun behindLive(): Long {
        // Folds pause time into the lag and moves the mark to now, so frequent calls never count
        // an interval twice. E.g. paused 10,000 ms ago with a lag of 5,000 gives 15,000.
        if (pausedAtMs > 0) SystemClock.elapsedRealtime().let { behindLiveMs += it - pausedAtMs; pausedAtMs = it }
        // The player keeps no more than depthMs, so the lag is capped there; with depth 0 it stays
        // 0.
        behindLiveMs = behindLiveMs.coerceAtMost(timeshiftConfig.depthMs.toLong())
        return behindLiveMs
    }

    /** Plays [url] from [startPositionMs]; [live] streams report no duration and seek to the live edge. */
    fun prepare(url: String, startPositionMs: Long = 0L, live: Boolean = false) {
        // Rebuilds only when the needed back buffer changes: a live stream with 30-minute
        // timeshift needs 1,800,000 ms, a VOD 0.
        val backBuffer = if (live && timeshiftConfig.enabled) timeshiftConfig.depthMs else 0
        if (backBuffer != backBufferMs) rebuild(backBuffer)
        currentUrl = url
        isLive = live
        behindLiveMs = 0L
        pausedAtMs = 0L
        _error.value = null
        player.setMediaItem(MediaItem.fromUri(url), startPositionMs.coerceAtLeast(0L))
        player.prepare()
        player.playWhenReady = true
    }

    fun play() {
        // Pause time is folded into the lag before the mark is cleared; clearing first would lose
        // it.
        behindLive()
        pausedAtMs = 0L
        // An ended item restarts from 0 rather than staying at its end.
        if (player.playbackState == Player.STATE_ENDED) player.seekTo(0L)
        player.play()
    }

    fun pause() {
        player.pause()
        // The pause start is recorded only once, so a second pause does not reset it.
        if (timeshifting && pausedAtMs == 0L) pausedAtMs = SystemClock.elapsedRealtime()
    }

    fun stop() {
        player.stop()
        handler.removeCallbacks(ticker)
    }

    fun seekTo(positionMs: Long) {
        player.seekTo(positionMs.coerceAtLeast(0L))
        // The flow moves at once, so the UI does not wait for the next tick.
        _currentPosition.value = positionMs.coerceAtLeast(0L)
    }

    /** Moves by [deltaMs]; with timeshift on a live stream, only within what is kept behind the live point. */
    fun seekBy(deltaMs: Long) {
        val position = player.currentPosition
        if (!timeshifting) return seekTo(position + deltaMs)
        val behind = behindLive()
        // Backward travel is limited to what remains of the depth, forward travel to the live
        // point. E.g. depth 1,800,000, lag 60,000, position 1,000,000 and delta +120,000 give a
        // target of 1,060,000.
        val target = (position + deltaMs).coerceIn(position - (timeshiftConfig.depthMs - behind), position + behind).coerceAtLeast(0L)
        // Backward seeks add to the lag, forward ones subtract; in the example the lag falls by
        // 60,000 to 0.
        behindLiveMs += position - target
        seekTo(target)
    }

    /** Back to the live point and playing: past what timeshift kept, or the stream's default position. */
    fun seekToLiveEdge() {
        if (!timeshifting) return player.seekToDefaultPosition()
        // Jumps forward by the whole lag, pause time included. The lag is zeroed after play,
        // because play folds in pause time again.
        seekTo(player.currentPosition + behindLive())
        play()
        behindLiveMs = 0L
    }

    fun setPlaybackSpeed(speed: Float) {
        player.playbackParameters = PlaybackParameters(speed)
    }

    fun setMuted(muted: Boolean) {
        // Unmuting always sets volume 1, not the volume before muting.
        player.volume = if (muted) 0f else 1f
        _isMuted.value = muted
    }

    /** Selects track [id] of [type]; [AUTO_ID] clears the override. */
    fun selectTrack(type: TrackType, id: String) {
        val builder = player.trackSelectionParameters.buildUpon()
        val c = when (type) {
            TrackType.AUDIO -> C.TRACK_TYPE_AUDIO
            TrackType.VIDEO -> C.TRACK_TYPE_VIDEO
            TrackType.TEXT -> C.TRACK_TYPE_TEXT
        }
        // Any earlier override of this type is cleared first, so AUTO_ID returns to automatic
        // selection and a new id replaces rather than adds.
        builder.clearOverridesOfType(c)
        if (id != AUTO_ID) {
            // id must come from the current tracks flow: g indexes currentTracks.groups and i a
            // track in it, so "1:0" picks the first track of the second group.
            val (g, i) = id.split(':').map(String::toInt)
            builder.setOverrideForType(TrackSelectionOverride(player.currentTracks.groups[g].mediaTrackGroup, i))
        }
        player.trackSelectionParameters = builder.build()
    }

    /**
     * Prefers [audioLanguage] ("" for the stream's default) and caps the video height at the
     * quality chosen for the network in use ("720P", ...; "AUTO", "" or a network other than
     * Wi-Fi and Ethernet: no cap).
     */
    fun setTrackPreferences(audioLanguage: String, wifiQuality: String, ethernetQuality: String) {
        val network = context.getSystemService(ConnectivityManager::class.java)?.let { it.getNetworkCapabilities(it.activeNetwork) }
        val quality = when {
            // Ethernet is checked first, so a network reporting both transports uses
            // ethernetQuality; no manager or no active network means no cap.
            network?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true -> ethernetQuality
            network?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> wifiQuality
            else -> ""
        }
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setPreferredAudioLanguage(audioLanguage.ifEmpty { null })
            .setMaxVideoSize(Int.MAX_VALUE, quality.removeSuffix("P").toIntOrNull() ?: Int.MAX_VALUE)
            .build()
    }

    /** Stored and reported in diagnostics; ExoPlayer has no A/V offset knob. */
    fun setAudioVideoOffsetMs(ms: Int) {
        audioVideoOffsetMs = ms
        // Any nonzero offset, negative included, turns the sync flag on.
        _audioVideoSyncEnabled.value = ms != 0
    }

    fun setMediaSessionEnabled(enabled: Boolean) {
        mediaSessionEnabled = enabled
    }

    fun setSurfaceMode(mode: PlayerSurfaceMode) {
        surfaceMode = mode
    }

    fun setTimeshiftConfig(config: TimeshiftConfig) {
        timeshiftConfig = config
        // The whole state is replaced, so the reported lag restarts at 0. The back buffer itself
        // changes only at the next prepare.
        _timeshiftState.value = LiveTimeshiftState(available = config.enabled && isLive, depthMs = config.depthMs)
    }

    fun createRenderView(context: Context, resizeMode: PlayerSurfaceResizeMode, type: PlayerRenderSurfaceType?): View {
        val texture = type == PlayerRenderSurfaceType.TEXTURE_VIEW ||
            (type == PlayerRenderSurfaceType.AUTO && surfaceMode == PlayerSurfaceMode.TEXTURE_VIEW)
        val layout = if (texture) R.layout.player_texture_view else R.layout.player_surface_view
        _playerStats.update { it.copy(renderSurfaceType = if (texture) "TEXTURE_VIEW" else "SURFACE_VIEW") }
        // The view is inflated without a parent and bound at once, so it becomes the view rebuild
        // reattaches.
        return LayoutInflater.from(context).inflate(layout, null).also { bindRenderView(it, resizeMode) }
    }

    fun bindRenderView(view: View, resizeMode: PlayerSurfaceResizeMode) {
        // Remembered even for other view types, which get only the scaling mode.
        renderView = view to resizeMode
        when (view) {
            is SurfaceView -> player.setVideoSurfaceView(view)
            is TextureView -> player.setVideoTextureView(view)
        }
        player.videoScalingMode = if (resizeMode == PlayerSurfaceResizeMode.FIT) C.VIDEO_SCALING_MODE_SCALE_TO_FIT
        else C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING
    }

    fun releaseRenderView(view: View) {
        // Forgotten only if it is the bound view, so releasing a stale view after binding a newer
        // one keeps the newer one for rebuild.
        if (renderView?.first === view) renderView = null
        when (view) {
            is SurfaceView -> player.clearVideoSurfaceView(view)
            is TextureView -> player.clearVideoTextureView(view)
        }
    }

    fun release() {
        // The ticker stops first, so no tick runs against the released player.
        handler.removeCallbacks(ticker)
        player.release()
    }

    companion object {
        /**
         * Checked before any split in selectTrack, so it never reaches the "group:index" parsing.
         */
        const val AUTO_ID = "__auto__"
        private const val TICK_MS = 500L
    }
}
