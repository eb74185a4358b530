/*
 * Keeps the app's settings in one private SharedPreferences file and offers each as a pair: a
 * setter that writes through edit and an observer built by observe. Every write bumps a shared
 * counter. Every observer maps that counter to a fresh read of its key and drops repeats, so a
 * collector gets the current value at once and again only when its own value changes. Values live
 * under fixed string keys and are read back with the default given at each read. snapshot and
 * restore move the whole store as a map of those keys.
 */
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
    /**
     * SharedPreferences keeps the values in memory, so each read that observe triggers is a map
     * lookup rather than a disk read.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * A write counter whose value means nothing by itself: any change makes every flow from
     * observe read again. As a StateFlow it always holds a value, so a new collector reads at
     * once. Rapid writes may be conflated, but the read that follows sees the latest stored state.
     */
    private val changes = MutableStateFlow(0)

    // Playback engine
    fun observeDecoderMode(): Flow<DecoderMode> = observeEnum(KEY_DECODER_MODE, DecoderMode.AUTO)
    /**
     * Enums are stored by name, the form observeEnum reads back with enumValueOf. A constant's
     * name is therefore part of the stored data and must stay as it is.
     */
    fun setDecoderMode(mode: DecoderMode) = edit { putString(KEY_DECODER_MODE, mode.name) }
    fun observeSurfaceMode(): Flow<PlayerSurfaceMode> = observeEnum(KEY_SURFACE_MODE, PlayerSurfaceMode.AUTO)
    fun setSurfaceMode(mode: PlayerSurfaceMode) = edit { putString(KEY_SURFACE_MODE, mode.name) }
    fun observeAudioOutputPreference(): Flow<AudioOutputPreference> = observeEnum(KEY_AUDIO_OUTPUT, AudioOutputPreference.AUTO)
    fun setAudioOutputPreference(preference: AudioOutputPreference) = edit { putString(KEY_AUDIO_OUTPUT, preference.name) }
    fun observeVodHttpProtocolMode(): Flow<VodHttpProtocolMode> = observeEnum(KEY_VOD_HTTP_PROTOCOL, VodHttpProtocolMode.AUTO)
    fun setVodHttpProtocolMode(mode: VodHttpProtocolMode) = edit { putString(KEY_VOD_HTTP_PROTOCOL, mode.name) }
    /**
     * Unlike most flags here, this one reads as true until it is first written.
     */
    fun observeCompatibilityMemoryEnabled(): Flow<Boolean> = observe { getBoolean(KEY_COMPATIBILITY_MEMORY, true) }
    fun setCompatibilityMemoryEnabled(enabled: Boolean) = edit { putBoolean(KEY_COMPATIBILITY_MEMORY, enabled) }

    /** A channel's own A/V offset in milliseconds, or null when it has none. */
    fun observeAudioVideoOffsetForChannel(channelId: Long): Flow<Int?> =
        observe { if (contains(KEY_AV_OFFSET_PREFIX + channelId)) getInt(KEY_AV_OFFSET_PREFIX + channelId, 0) else null }
    /**
     * Passing null removes the key, which returns the channel to the shared offset. Storing 0
     * keeps a per-channel value of 0, which the contains check in the observer tells apart from
     * none.
     */
    fun setAudioVideoOffsetForChannel(channelId: Long, offsetMs: Int?) =
        edit { if (offsetMs == null) remove(KEY_AV_OFFSET_PREFIX + channelId) else putInt(KEY_AV_OFFSET_PREFIX + channelId, offsetMs) }

    // Settings screen: live TV and browsing, playback, privacy, recording, updates, speed test
    fun observeLiveTvChannelMode(): Flow<String> = observe { getString(KEY_LIVE_TV_CHANNEL_MODE, null).orEmpty() }
    fun setLiveTvChannelMode(v: String) = edit { putString(KEY_LIVE_TV_CHANNEL_MODE, v) }
    fun observeLiveTvQuickFilterVisibilityMode(): Flow<String> = observeString(KEY_LIVE_TV_QUICK_FILTER_VISIBILITY)
    fun setLiveTvQuickFilterVisibilityMode(v: String) = edit { putString(KEY_LIVE_TV_QUICK_FILTER_VISIBILITY, v) }
    fun observeLiveChannelNumberingMode(): Flow<String> = observeString(KEY_LIVE_CHANNEL_NUMBERING)
    fun setLiveChannelNumberingMode(v: String) = edit { putString(KEY_LIVE_CHANNEL_NUMBERING, v) }
    fun observeLiveChannelGroupingMode(): Flow<String> = observeString(KEY_LIVE_CHANNEL_GROUPING)
    fun setLiveChannelGroupingMode(v: String) = edit { putString(KEY_LIVE_CHANNEL_GROUPING, v) }
    fun observeGroupedChannelLabelMode(): Flow<String> = observeString(KEY_GROUPED_CHANNEL_LABEL)
    fun setGroupedChannelLabelMode(v: String) = edit { putString(KEY_GROUPED_CHANNEL_LABEL, v) }
    fun observeLiveVariantPreferenceMode(): Flow<String> = observeString(KEY_LIVE_VARIANT_PREFERENCE)
    fun setLiveVariantPreferenceMode(v: String) = edit { putString(KEY_LIVE_VARIANT_PREFERENCE, v) }
    fun observeVodViewMode(): Flow<String> = observeString(KEY_VOD_VIEW_MODE)
    fun setVodViewMode(v: String) = edit { putString(KEY_VOD_VIEW_MODE, v) }
    fun observeLiveTvQuickFilters(): Flow<List<String>> = observe { getStringSet(KEY_LIVE_TV_QUICK_FILTERS, emptySet()).orEmpty().sorted() }
    /**
     * Stored as a string set, so order and duplicates are lost; the observer sorts on read. For
     * example, writing ["b", "a", "b"] reads back as ["a", "b"].
     */
    fun setLiveTvQuickFilters(v: List<String>) = edit { putStringSet(KEY_LIVE_TV_QUICK_FILTERS, v.toSet()) }
    /** A content type's category order (by its ContentType name). */
    fun observeCategorySortMode(type: String): Flow<String> = observeString(KEY_CATEGORY_SORT_PREFIX + type)
    /**
     * The key is the prefix plus the type, e.g. a type named MOVIE uses "category_sort_MOVIE", so
     * each type keeps its own value.
     */
    fun setCategorySortMode(type: String, v: String) = edit { putString(KEY_CATEGORY_SORT_PREFIX + type, v) }
    fun observeGuideDefaultCategory(): Flow<String> = observeString(KEY_GUIDE_DEFAULT_CATEGORY)
    fun setGuideDefaultCategory(v: String) = edit { putString(KEY_GUIDE_DEFAULT_CATEGORY, v) }
    fun observeTimeFormat(): Flow<String> = observeString(KEY_TIME_FORMAT)
    fun setTimeFormat(v: String) = edit { putString(KEY_TIME_FORMAT, v) }
    fun observeAppLanguage(): Flow<String> = observeString(KEY_APP_LANGUAGE)
    fun setAppLanguage(v: String) = edit { putString(KEY_APP_LANGUAGE, v) }
    /** The depth while timeshift is on, else 0 (Off); choosing a depth turns it on, 0 turns it off. */
    fun observeTimeshiftDepth(): Flow<Int> = observe { if (getBoolean(KEY_TIMESHIFT_ENABLED, false)) getInt(KEY_TIMESHIFT_DEPTH, 30) else 0 }
    /**
     * Depth and the enabled flag are written in one edit. setTimeshiftDepth(60) stores 60 and on,
     * so the observer gives 60; setTimeshiftDepth(0) stores 0 and off, so it gives 0. If the flag
     * is turned on alone, the observer reads the stored depth, or 30 when none was ever written.
     */
    fun setTimeshiftDepth(v: Int) = edit { putInt(KEY_TIMESHIFT_DEPTH, v); putBoolean(KEY_TIMESHIFT_ENABLED, v > 0) }
    fun observePlaybackSpeed(): Flow<Float> = observe { getFloat(KEY_PLAYBACK_SPEED, 1f) }
    fun setPlaybackSpeed(v: Float) = edit { putFloat(KEY_PLAYBACK_SPEED, v) }
    fun observeDefaultStopTimer(): Flow<Int> = observe { getInt(KEY_DEFAULT_STOP_TIMER, 0) }
    fun setDefaultStopTimer(v: Int) = edit { putInt(KEY_DEFAULT_STOP_TIMER, v) }
    fun observeDefaultIdleTimer(): Flow<Int> = observe { getInt(KEY_DEFAULT_IDLE_TIMER, 0) }
    fun setDefaultIdleTimer(v: Int) = edit { putInt(KEY_DEFAULT_IDLE_TIMER, v) }
    /** The A/V offset in milliseconds for channels without their own. */
    fun observeAudioVideoOffset(): Flow<Int> = observe { getInt(KEY_AUDIO_VIDEO_OFFSET, 0) }
    fun setAudioVideoOffset(v: Int) = edit { putInt(KEY_AUDIO_VIDEO_OFFSET, v) }
    fun observeControlsTimeout(): Flow<Int> = observe { getInt(KEY_CONTROLS_TIMEOUT, 5) }
    fun setControlsTimeout(v: Int) = edit { putInt(KEY_CONTROLS_TIMEOUT, v) }
    fun observeLiveOverlayTimeout(): Flow<Int> = observe { getInt(KEY_LIVE_OVERLAY_TIMEOUT, 5) }
    fun setLiveOverlayTimeout(v: Int) = edit { putInt(KEY_LIVE_OVERLAY_TIMEOUT, v) }
    fun observeNoticeTimeout(): Flow<Int> = observe { getInt(KEY_NOTICE_TIMEOUT, 3) }
    fun setNoticeTimeout(v: Int) = edit { putInt(KEY_NOTICE_TIMEOUT, v) }
    fun observeDiagnosticsTimeout(): Flow<Int> = observe { getInt(KEY_DIAGNOSTICS_TIMEOUT, 10) }
    fun setDiagnosticsTimeout(v: Int) = edit { putInt(KEY_DIAGNOSTICS_TIMEOUT, v) }
    /** A language code, "" for the stream's default. */
    fun observePreferredAudioLanguage(): Flow<String> = observeString(KEY_PREFERRED_AUDIO_LANGUAGE)
    fun setPreferredAudioLanguage(v: String) = edit { putString(KEY_PREFERRED_AUDIO_LANGUAGE, v) }
    fun observeSubtitleSize(): Flow<String> = observeString(KEY_SUBTITLE_SIZE)
    fun setSubtitleSize(v: String) = edit { putString(KEY_SUBTITLE_SIZE, v) }
    fun observeSubtitleTextColor(): Flow<String> = observeString(KEY_SUBTITLE_TEXT_COLOR)
    fun setSubtitleTextColor(v: String) = edit { putString(KEY_SUBTITLE_TEXT_COLOR, v) }
    fun observeSubtitleBackground(): Flow<String> = observeString(KEY_SUBTITLE_BACKGROUND)
    fun setSubtitleBackground(v: String) = edit { putString(KEY_SUBTITLE_BACKGROUND, v) }
    fun observeWifiQuality(): Flow<String> = observeString(KEY_WIFI_QUALITY)
    fun setWifiQuality(v: String) = edit { putString(KEY_WIFI_QUALITY, v) }
    fun observeEthernetQuality(): Flow<String> = observeString(KEY_ETHERNET_QUALITY)
    fun setEthernetQuality(v: String) = edit { putString(KEY_ETHERNET_QUALITY, v) }
    fun observeParentalLevel(): Flow<Int> = observe { getInt(KEY_PARENTAL_LEVEL, 0) }
    fun setParentalLevel(v: Int) = edit { putInt(KEY_PARENTAL_LEVEL, v) }
    /** The parental PIN, "" when none is set. */
    fun observePin(): Flow<String> = observeString(KEY_PIN)
    fun setPin(v: String) = edit { putString(KEY_PIN, v) }
    /** Whether [pin] unlocks what the parental level locks (anything does while no PIN is set). */
    fun verifyPin(pin: String): Boolean = prefs.getString(KEY_PIN, null).orEmpty().let { it.isEmpty() || it == pin }
    fun observeRecordingFolder(): Flow<String> = observeString(KEY_RECORDING_FOLDER)
    fun setRecordingFolder(v: String) = edit { putString(KEY_RECORDING_FOLDER, v) }
    /**
     * The pattern default applies only while the key is absent; a stored empty string reads back
     * as empty.
     */
    fun observeRecordingPattern(): Flow<String> = observe { getString(KEY_RECORDING_PATTERN, null) ?: "{channel}_{title}_{date}" }
    fun setRecordingPattern(v: String) = edit { putString(KEY_RECORDING_PATTERN, v) }
    fun observeRecordingRetention(): Flow<Int> = observe { getInt(KEY_RECORDING_RETENTION, 0) }
    fun setRecordingRetention(v: Int) = edit { putInt(KEY_RECORDING_RETENTION, v) }
    fun observeRecordingConcurrency(): Flow<Int> = observe { getInt(KEY_RECORDING_CONCURRENCY, 1) }
    fun setRecordingConcurrency(v: Int) = edit { putInt(KEY_RECORDING_CONCURRENCY, v) }
    fun observeRecordingPadding(): Flow<Int> = observe { getInt(KEY_RECORDING_PADDING, 0) }
    fun setRecordingPadding(v: Int) = edit { putInt(KEY_RECORDING_PADDING, v) }
    fun observeUpdateUrl(): Flow<String> = observeString(KEY_UPDATE_URL)
    fun setUpdateUrl(v: String) = edit { putString(KEY_UPDATE_URL, v) }
    fun observeAutoCheckAppUpdates(): Flow<Boolean> = observe { getBoolean(KEY_AUTO_CHECK_UPDATES, true) }
    fun setAutoCheckAppUpdates(v: Boolean) = edit { putBoolean(KEY_AUTO_CHECK_UPDATES, v) }
    fun observeAutoDownloadAppUpdates(): Flow<Boolean> = observe { getBoolean(KEY_AUTO_DOWNLOAD_UPDATES, false) }
    fun setAutoDownloadAppUpdates(v: Boolean) = edit { putBoolean(KEY_AUTO_DOWNLOAD_UPDATES, v) }
    fun observeSpeedTestUrl(): Flow<String> = observeString(KEY_SPEED_TEST_URL)
    fun setSpeedTestUrl(v: String) = edit { putString(KEY_SPEED_TEST_URL, v) }
    /** The last speed test's throughput in Mbit/s, 0 before the first. */
    fun observeLastSpeedTestMbps(): Flow<Float> = observe { getFloat(KEY_LAST_SPEED_TEST, 0f) }
    fun setLastSpeedTestMbps(v: Float) = edit { putFloat(KEY_LAST_SPEED_TEST, v) }

    // Search
    /** The recent search queries, newest first. */
    fun observeRecentSearchQueries(): Flow<List<String>> = observe { getString(KEY_RECENT_SEARCH_QUERIES, null).orEmpty().split('\n').filter { it.isNotEmpty() } }
    /**
     * Queries are joined with newlines into one string. The reader splits on newlines and drops
     * empty parts, so an empty list and an absent key both read back as no queries.
     */
    fun setRecentSearchQueries(v: List<String>) = edit { putString(KEY_RECENT_SEARCH_QUERIES, v.joinToString("\n")) }
    // Backup and parental controls: every setting as a whole; the categories hidden by the user
    fun snapshot(): Map<String, Any?> = prefs.all
    /** Writes [values] back; a key already set keeps its value unless [replace]. */
    fun restore(values: Map<String, Any>, replace: Boolean) = edit {
        // Keys are checked against the store as it was before this edit. With replace false, only
        // keys the store lacks are written; for example, a backup's pin is skipped while a pin is
        // already set. Values other than Int, Long, Float, Boolean and Set are stored as their
        // toString(). All writes share one edit and one counter bump.
        values.filterKeys { replace || !prefs.contains(it) }.forEach { (key, value) ->
            @Suppress("UNCHECKED_CAST")
            when (value) {
                is Int -> putInt(key, value)
                is Long -> putLong(key, value)
                is Float -> putFloat(key, value)
                is Boolean -> putBoolean(key, value)
                is Set<*> -> putStringSet(key, value as Set<String>)
                else -> putString(key, value.toString())
            }
        }
    }
    /**
     * Category ids are kept as decimal strings in a string set, the form setHiddenCategories
     * writes and this read parses back.
     */
    fun observeHiddenCategories(): Flow<Set<Long>> = observe { getStringSet(KEY_HIDDEN_CATEGORIES, emptySet()).orEmpty().map(String::toLong).toSet() }
    fun setHiddenCategories(v: Set<Long>) = edit { putStringSet(KEY_HIDDEN_CATEGORIES, v.map(Long::toString).toSet()) }
    // Multi-view: saved presets (channel ids by slot, "" for an empty slot), performance mode
    fun observeMultiViewPreset(index: Int): Flow<List<Long?>> =
        observe { getString(KEY_MULTI_VIEW_PRESET_PREFIX + index, null)?.split(',')?.map { it.toLongOrNull() }.orEmpty() }
    /**
     * A preset is the slot ids joined by commas, with an empty field for an empty slot. For
     * example, [5, null, 7] is stored as "5,,7" and reads back as [5, null, 7]; an unset preset
     * reads as an empty list.
     */
    fun setMultiViewPreset(index: Int, v: List<Long?>) = edit { putString(KEY_MULTI_VIEW_PRESET_PREFIX + index, v.joinToString(",") { it?.toString().orEmpty() }) }
    /**
     * Unlike observeString, this gives null while the mode was never set, so callers can tell
     * unset from empty.
     */
    fun observeMultiViewPerformanceMode(): Flow<String?> = observe { getString(KEY_MULTI_VIEW_PERFORMANCE_MODE, null) }
    fun setMultiViewPerformanceMode(v: String) = edit { putString(KEY_MULTI_VIEW_PERFORMANCE_MODE, v) }
    fun observeMultiViewPresetsEnabled(): Flow<Boolean> = observe { getBoolean(KEY_MULTI_VIEW_PRESETS_ENABLED, false) }
    fun setMultiViewPresetsEnabled(v: Boolean) = edit { putBoolean(KEY_MULTI_VIEW_PRESETS_ENABLED, v) }
    // Live TV: the Recent and All channels shortcuts, default, pinned and last visited categories
    fun observeShowRecentChannelsCategory(): Flow<Boolean> = observe { getBoolean(KEY_SHOW_RECENT_CHANNELS_CATEGORY, true) }
    fun setShowRecentChannelsCategory(v: Boolean) = edit { putBoolean(KEY_SHOW_RECENT_CHANNELS_CATEGORY, v) }
    fun observeShowAllChannelsCategory(): Flow<Boolean> = observe { getBoolean(KEY_SHOW_ALL_CHANNELS_CATEGORY, true) }
    fun setShowAllChannelsCategory(v: Boolean) = edit { putBoolean(KEY_SHOW_ALL_CHANNELS_CATEGORY, v) }
    /**
     * Kept as a string, so both absence and unparsable text read as null.
     */
    fun observeLiveTvDefaultCategory(): Flow<Long?> = observe { getString(KEY_LIVE_TV_DEFAULT_CATEGORY, null)?.toLongOrNull() }
    fun setLiveTvDefaultCategory(v: Long) = edit { putString(KEY_LIVE_TV_DEFAULT_CATEGORY, v.toString()) }
    fun observeLiveTvLastCategory(): Flow<Long?> = observe { getString(KEY_LIVE_TV_LAST_CATEGORY, null)?.toLongOrNull() }
    fun setLiveTvLastCategory(v: Long) = edit { putString(KEY_LIVE_TV_LAST_CATEGORY, v.toString()) }
    /**
     * Same storage as the hidden categories: ids as decimal strings in a set.
     */
    fun observePinnedCategories(): Flow<Set<Long>> = observe { getStringSet(KEY_PINNED_CATEGORIES, emptySet()).orEmpty().map(String::toLong).toSet() }
    fun setPinnedCategories(v: Set<Long>) = edit { putStringSet(KEY_PINNED_CATEGORIES, v.map(Long::toString).toSet()) }

    /**
     * A missing key reads as the empty string, so observers built on this cannot tell unset from a
     * stored "".
     */
    private fun observeString(key: String): Flow<String> = observe { getString(key, null).orEmpty() }
    fun observeTimeshiftEnabled(): Flow<Boolean> = observe { getBoolean(KEY_TIMESHIFT_ENABLED, false) }
    /**
     * Shares its key with setTimeshiftDepth. Toggling it leaves the stored depth alone, so
     * observeTimeshiftDepth shows the old depth again once the flag is back on.
     */
    fun setTimeshiftEnabled(enabled: Boolean) = edit { putBoolean(KEY_TIMESHIFT_ENABLED, enabled) }
    fun observeAutoPlayNextEpisode(): Flow<Boolean> = observe { getBoolean(KEY_AUTO_PLAY_NEXT_EPISODE, true) }
    fun setAutoPlayNextEpisode(enabled: Boolean) = edit { putBoolean(KEY_AUTO_PLAY_NEXT_EPISODE, enabled) }

    /**
     * reified lets enumValueOf find E's constants at each read; a missing key gives default.
     */
    private inline fun <reified E : Enum<E>> observeEnum(key: String, default: E): Flow<E> =
        observe { getString(key, null)?.let { enumValueOf<E>(it) } ?: default }

    /** A setting as a flow: [read] runs again after every write. */
    private fun <T> observe(read: SharedPreferences.() -> T): Flow<T> =
        changes.map { prefs.read() }.distinctUntilChanged()

    /**
     * Every setter goes through here, so no write can skip the counter bump.
     */
    private fun edit(block: SharedPreferences.Editor.() -> Unit) {
        // apply() updates the in-memory values at once and writes to disk later, so the reads set
        // off by the counter below already see the new value.
        prefs.edit().apply(block).apply()
        // Bumped after the edit is applied rather than before, so observers never re-read the old
        // value and then miss the change.
        changes.value++
    }

    /**
     * These strings name the stored data and are also the keys in snapshot and restore maps.
     * Changing one orphans any value already saved under it.
     */
    private companion object {
        const val PREFS_NAME = "settings"
        const val KEY_DECODER_MODE = "decoder_mode"
        const val KEY_SURFACE_MODE = "surface_mode"
        const val KEY_AUDIO_OUTPUT = "audio_output_preference"
        const val KEY_VOD_HTTP_PROTOCOL = "vod_http_protocol"
        const val KEY_COMPATIBILITY_MEMORY = "compatibility_memory"
        /**
         * Per-channel keys append the channel id, e.g. channel 42 uses "av_offset_channel_42".
         */
        const val KEY_AV_OFFSET_PREFIX = "av_offset_channel_"
        const val KEY_LIVE_TV_CHANNEL_MODE = "live_tv_channel_mode"
        const val KEY_LIVE_TV_QUICK_FILTER_VISIBILITY = "live_tv_quick_filter_visibility"
        const val KEY_LIVE_CHANNEL_NUMBERING = "live_channel_numbering"
        const val KEY_LIVE_CHANNEL_GROUPING = "live_channel_grouping"
        const val KEY_GROUPED_CHANNEL_LABEL = "grouped_channel_label"
        const val KEY_LIVE_VARIANT_PREFERENCE = "live_variant_preference"
        const val KEY_VOD_VIEW_MODE = "vod_view_mode"
        const val KEY_LIVE_TV_QUICK_FILTERS = "live_tv_quick_filters"
        const val KEY_CATEGORY_SORT_PREFIX = "category_sort_"
        const val KEY_GUIDE_DEFAULT_CATEGORY = "guide_default_category"
        const val KEY_TIME_FORMAT = "time_format"
        const val KEY_APP_LANGUAGE = "app_language"
        const val KEY_TIMESHIFT_DEPTH = "timeshift_depth"
        const val KEY_PLAYBACK_SPEED = "playback_speed"
        const val KEY_DEFAULT_STOP_TIMER = "default_stop_timer"
        const val KEY_DEFAULT_IDLE_TIMER = "default_idle_timer"
        const val KEY_AUDIO_VIDEO_OFFSET = "audio_video_offset"
        const val KEY_CONTROLS_TIMEOUT = "controls_timeout"
        const val KEY_LIVE_OVERLAY_TIMEOUT = "live_overlay_timeout"
        const val KEY_NOTICE_TIMEOUT = "notice_timeout"
        const val KEY_DIAGNOSTICS_TIMEOUT = "diagnostics_timeout"
        const val KEY_PREFERRED_AUDIO_LANGUAGE = "preferred_audio_language"
        const val KEY_SUBTITLE_SIZE = "subtitle_size"
        const val KEY_SUBTITLE_TEXT_COLOR = "subtitle_text_color"
        const val KEY_SUBTITLE_BACKGROUND = "subtitle_background"
        const val KEY_WIFI_QUALITY = "wifi_quality"
        const val KEY_ETHERNET_QUALITY = "ethernet_quality"
        const val KEY_PARENTAL_LEVEL = "parental_level"
        const val KEY_PIN = "pin"
        const val KEY_HIDDEN_CATEGORIES = "hidden_categories"
        /**
         * Preset keys append the preset index, one key per index.
         */
        const val KEY_MULTI_VIEW_PRESET_PREFIX = "multi_view_preset_"
        const val KEY_MULTI_VIEW_PERFORMANCE_MODE = "multi_view_performance_mode"
        const val KEY_MULTI_VIEW_PRESETS_ENABLED = "multi_view_presets_enabled"
        const val KEY_RECORDING_FOLDER = "recording_folder"
        const val KEY_RECORDING_PATTERN = "recording_pattern"
        const val KEY_RECORDING_RETENTION = "recording_retention"
        const val KEY_RECORDING_CONCURRENCY = "recording_concurrency"
        const val KEY_RECORDING_PADDING = "recording_padding"
        const val KEY_UPDATE_URL = "update_url"
        const val KEY_AUTO_CHECK_UPDATES = "auto_check_updates"
        const val KEY_AUTO_DOWNLOAD_UPDATES = "auto_download_updates"
        const val KEY_SPEED_TEST_URL = "speed_test_url"
        const val KEY_LAST_SPEED_TEST = "last_speed_test"
        /**
         * Read by both the timeshift depth accessors and the enabled flag accessors.
         */
        const val KEY_TIMESHIFT_ENABLED = "timeshift_enabled"
        const val KEY_AUTO_PLAY_NEXT_EPISODE = "auto_play_next_episode"
        const val KEY_RECENT_SEARCH_QUERIES = "recent_search_queries"
        const val KEY_SHOW_RECENT_CHANNELS_CATEGORY = "show_recent_channels_category"
        const val KEY_SHOW_ALL_CHANNELS_CATEGORY = "show_all_channels_category"
        const val KEY_LIVE_TV_DEFAULT_CATEGORY = "live_tv_default_category"
        const val KEY_LIVE_TV_LAST_CATEGORY = "live_tv_last_category"
        const val KEY_PINNED_CATEGORIES = "pinned_categories"
    }
}
