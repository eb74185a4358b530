package com.bririro.data.repository

import android.content.Context
import android.content.SharedPreferences
import com.bririro.domain.model.AudioOutputPreference
import com.bririro.domain.model.DecoderMode
import com.bririro.domain.model.PlayerSurfaceMode
import com.bririro.domain.model.VodHttpProtocolMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/** The app's settings: one SharedPreferences store, created once by the Application. */
class PreferencesRepository(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val changes = MutableStateFlow(0)

    // Playback engine
    fun observeDecoderMode(): Flow<DecoderMode> = observeEnum(KEY_DECODER_MODE, DecoderMode.AUTO)
    fun setDecoderMode(mode: DecoderMode) = edit { putString(KEY_DECODER_MODE, mode.name) }
    fun observeSurfaceMode(): Flow<PlayerSurfaceMode> = observeEnum(KEY_SURFACE_MODE, PlayerSurfaceMode.AUTO)
    fun setSurfaceMode(mode: PlayerSurfaceMode) = edit { putString(KEY_SURFACE_MODE, mode.name) }
    fun observeAudioOutputPreference(): Flow<AudioOutputPreference> = observeEnum(KEY_AUDIO_OUTPUT, AudioOutputPreference.AUTO)
    fun setAudioOutputPreference(preference: AudioOutputPreference) = edit { putString(KEY_AUDIO_OUTPUT, preference.name) }
    fun observeVodHttpProtocolMode(): Flow<VodHttpProtocolMode> = observeEnum(KEY_VOD_HTTP_PROTOCOL, VodHttpProtocolMode.AUTO)
    fun setVodHttpProtocolMode(mode: VodHttpProtocolMode) = edit { putString(KEY_VOD_HTTP_PROTOCOL, mode.name) }
    fun observeCompatibilityMemoryEnabled(): Flow<Boolean> = observe { getBoolean(KEY_COMPATIBILITY_MEMORY, true) }
    fun setCompatibilityMemoryEnabled(enabled: Boolean) = edit { putBoolean(KEY_COMPATIBILITY_MEMORY, enabled) }

    /** A channel's own A/V offset in milliseconds, or null when it has none. */
    fun observeAudioVideoOffsetForChannel(channelId: Long): Flow<Int?> =
        observe { if (contains(KEY_AV_OFFSET_PREFIX + channelId)) getInt(KEY_AV_OFFSET_PREFIX + channelId, 0) else null }
    fun setAudioVideoOffsetForChannel(channelId: Long, offsetMs: Int?) =
        edit { if (offsetMs == null) remove(KEY_AV_OFFSET_PREFIX + channelId) else putInt(KEY_AV_OFFSET_PREFIX + channelId, offsetMs) }

    // Player
    fun observeAudioVideoOffset(): Flow<Int> = observe { getInt(KEY_AV_OFFSET, 0) }
    fun setAudioVideoOffset(ms: Int) = edit { putInt(KEY_AV_OFFSET, ms) }
    fun observePlaybackSpeed(): Flow<Float> = observe { getFloat(KEY_PLAYBACK_SPEED, 1f) }
    fun setPlaybackSpeed(speed: Float) = edit { putFloat(KEY_PLAYBACK_SPEED, speed) }
    fun observeDefaultStopTimer(): Flow<Int> = observe { getInt(KEY_DEFAULT_STOP_TIMER, 0) }
    fun setDefaultStopTimer(minutes: Int) = edit { putInt(KEY_DEFAULT_STOP_TIMER, minutes) }
    fun observeDefaultIdleTimer(): Flow<Int> = observe { getInt(KEY_DEFAULT_IDLE_TIMER, 0) }
    fun setDefaultIdleTimer(minutes: Int) = edit { putInt(KEY_DEFAULT_IDLE_TIMER, minutes) }
    fun observeControlsTimeout(): Flow<Int> = observe { getInt(KEY_CONTROLS_TIMEOUT, 5) }
    fun setControlsTimeout(seconds: Int) = edit { putInt(KEY_CONTROLS_TIMEOUT, seconds) }
    fun observeLiveOverlayTimeout(): Flow<Int> = observe { getInt(KEY_LIVE_OVERLAY_TIMEOUT, 8) }
    fun setLiveOverlayTimeout(seconds: Int) = edit { putInt(KEY_LIVE_OVERLAY_TIMEOUT, seconds) }
    fun observeTimeshiftEnabled(): Flow<Boolean> = observe { getBoolean(KEY_TIMESHIFT_ENABLED, false) }
    fun setTimeshiftEnabled(enabled: Boolean) = edit { putBoolean(KEY_TIMESHIFT_ENABLED, enabled) }
    fun observeTimeshiftDepth(): Flow<Int> = observe { getInt(KEY_TIMESHIFT_DEPTH, 30) }
    fun setTimeshiftDepth(minutes: Int) = edit { putInt(KEY_TIMESHIFT_DEPTH, minutes) }
    fun observeAutoPlayNextEpisode(): Flow<Boolean> = observe { getBoolean(KEY_AUTO_PLAY_NEXT_EPISODE, true) }
    fun setAutoPlayNextEpisode(enabled: Boolean) = edit { putBoolean(KEY_AUTO_PLAY_NEXT_EPISODE, enabled) }
    fun observeParentalLevel(): Flow<Int> = observe { getInt(KEY_PARENTAL_LEVEL, 0) }
    fun setParentalLevel(level: Int) = edit { putInt(KEY_PARENTAL_LEVEL, level) }

    private inline fun <reified E : Enum<E>> observeEnum(key: String, default: E): Flow<E> =
        observe { getString(key, null)?.let { enumValueOf<E>(it) } ?: default }

    /** A setting as a flow: [read] runs again after every write. */
    private fun <T> observe(read: SharedPreferences.() -> T): Flow<T> =
        changes.map { prefs.read() }.distinctUntilChanged()

    private fun edit(block: SharedPreferences.Editor.() -> Unit) {
        prefs.edit().apply(block).apply()
        changes.value++
    }

    private companion object {
        const val PREFS_NAME = "settings"
        const val KEY_DECODER_MODE = "decoder_mode"
        const val KEY_SURFACE_MODE = "surface_mode"
        const val KEY_AUDIO_OUTPUT = "audio_output_preference"
        const val KEY_VOD_HTTP_PROTOCOL = "vod_http_protocol"
        const val KEY_COMPATIBILITY_MEMORY = "compatibility_memory"
        const val KEY_AV_OFFSET_PREFIX = "av_offset_channel_"
        const val KEY_AV_OFFSET = "audio_video_offset"
        const val KEY_PLAYBACK_SPEED = "playback_speed"
        const val KEY_DEFAULT_STOP_TIMER = "default_stop_timer"
        const val KEY_DEFAULT_IDLE_TIMER = "default_idle_timer"
        const val KEY_CONTROLS_TIMEOUT = "controls_timeout"
        const val KEY_LIVE_OVERLAY_TIMEOUT = "live_overlay_timeout"
        const val KEY_TIMESHIFT_ENABLED = "timeshift_enabled"
        const val KEY_TIMESHIFT_DEPTH = "timeshift_depth"
        const val KEY_AUTO_PLAY_NEXT_EPISODE = "auto_play_next_episode"
        const val KEY_PARENTAL_LEVEL = "parental_level"
    }
}
