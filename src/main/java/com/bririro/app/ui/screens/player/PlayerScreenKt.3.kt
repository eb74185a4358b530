package com.bririro.app.ui.screens.player

import android.content.Context
import android.content.ContextWrapper
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.bririro.app.MainActivity
import com.bririro.app.cast.CastConnectionState
import com.bririro.domain.model.Category
import com.bririro.domain.model.Channel
import com.bririro.domain.model.Episode
import com.bririro.domain.model.Program
import com.bririro.domain.model.RecordingItem
import com.bririro.domain.model.Series
import com.bririro.domain.model.VideoFormat
import com.bririro.player.PlaybackState
import com.bririro.player.PlayerEngine
import com.bririro.player.PlayerError
import com.bririro.player.PlayerRenderSurfaceType
import com.bririro.player.PlayerStats
import com.bririro.player.PlayerTrack
import com.bririro.player.TrackType

// Small helpers that find the hosting activity and read or write
// Compose state values used by the player screen.

private fun Context.findMainActivity(): MainActivity? {
    // Walks the wrapper chain by baseContext until the hosting MainActivity is found, because the
    // given context may be a wrapper around it rather than the activity itself.
    var currentContext: Context = this
    while (currentContext !is MainActivity) {
        // A context that is not a ContextWrapper has no baseContext to follow, so the search ends
        // with null instead of an exception.
        if (currentContext !is ContextWrapper) return null
        currentContext = currentContext.baseContext
    }
    // This cast cannot fail, because the loop only exits here once currentContext is a
    // MainActivity.
    return currentContext as MainActivity
}

/**
 * Each reader returns state.value at the moment of the call. Inside a composition, that read
 * subscribes the calling scope, so the caller recomposes when the value changes. Readers that
 * share a value type all have this same body, so callers choose between them by name only.
 */
private fun readPlayerEngine(state: State<PlayerEngine>): PlayerEngine = state.value

private fun readPlaybackState(state: State<PlaybackState>): PlaybackState = state.value

private fun readFlagA(state: State<Boolean>): Boolean = state.value

private fun readRenderSurfaceType(state: State<PlayerRenderSurfaceType>): PlayerRenderSurfaceType = state.value

private fun readFlagB(state: State<Boolean>): Boolean = state.value

private fun readVideoFormat(state: State<VideoFormat?>): VideoFormat? = state.value

private fun readPlayerError(state: State<PlayerError?>): PlayerError? = state.value

private fun readProgram(state: State<Program?>): Program? = state.value

private fun readCurrentProgram(state: State<Program?>): Program? = state.value

private fun readProgramList(state: State<List<Program>>): List<Program> = state.value

private fun readChannel(state: State<Channel?>): Channel? = state.value

private fun readSeries(state: State<Series?>): Series? = state.value

private fun readEpisode(state: State<Episode?>): Episode? = state.value

private fun readAutoPlayCountdown(state: State<AutoPlayCountdownUiState?>): AutoPlayCountdownUiState? = state.value

private fun readString(state: State<String?>): String? = state.value

private fun readResumePrompt(state: State<ResumePromptState?>): ResumePromptState? = state.value

private fun readFlagC(state: State<Boolean>): Boolean = state.value

private fun readFlagD(state: State<Boolean>): Boolean = state.value

private fun readFlagE(state: State<Boolean>): Boolean = state.value

private fun readCategoryList(state: State<List<Category>>): List<Category> = state.value

private fun readInt(state: State<Int>): Int = state.value

private fun readLong(state: State<Long>): Long = state.value

private fun readFlagF(state: State<Boolean>): Boolean = state.value

private fun readChannelList(state: State<List<Channel>>): List<Channel> = state.value

private fun readChannelListAlt(state: State<List<Channel>>): List<Channel> = state.value

private fun readCategory(state: State<Category?>): Category? = state.value

private fun readIntAlt(state: State<Int>): Int = state.value

private fun readProgramListAlt(state: State<List<Program>>): List<Program> = state.value

private fun readFlagG(state: State<Boolean>): Boolean = state.value

private fun readNumericChannelInput(state: State<NumericChannelInputState?>): NumericChannelInputState? = state.value

private fun readTrackList(state: State<List<PlayerTrack>>): List<PlayerTrack> = state.value

private fun readTrackListAlt(state: State<List<PlayerTrack>>): List<PlayerTrack> = state.value

private fun readTrackListAltTwo(state: State<List<PlayerTrack>>): List<PlayerTrack> = state.value

private fun readAspectRatio(state: State<AspectRatio>): AspectRatio = state.value

private fun readFlagH(state: State<Boolean>): Boolean = state.value

private fun readDiagnostics(state: State<PlayerDiagnosticsUiState>): PlayerDiagnosticsUiState = state.value

private fun readNotice(state: State<PlayerNoticeState?>): PlayerNoticeState? = state.value

private fun readRecording(state: State<RecordingItem?>): RecordingItem? = state.value

private fun readFlagI(state: State<Boolean>): Boolean = state.value

private fun readStringAlt(state: State<String>): String = state.value

private fun readFloat(state: State<Float>): Float = state.value

private fun readFlagJ(state: State<Boolean>): Boolean = state.value

private fun readAudioVideoOffset(state: State<PlayerAudioVideoOffsetUiState>): PlayerAudioVideoOffsetUiState = state.value

private fun readCastConnection(state: State<CastConnectionState>): CastConnectionState = state.value

private fun readSeekPreview(state: State<SeekPreviewState?>): SeekPreviewState? = state.value

private fun readFlagK(state: State<Boolean>): Boolean = state.value

private fun readTimeshift(state: State<PlayerTimeshiftUiState?>): PlayerTimeshiftUiState? = state.value

private fun readSleepTimer(state: State<SleepTimerUiState?>): SleepTimerUiState? = state.value

private fun readIntAltTwo(state: State<Int>): Int = state.value

/**
 * Passing null stores null, leaving no track type selected. The write is visible to every reader
 * of this state on their next read.
 */
private fun setTrackType(state: MutableState<TrackType?>, type: TrackType?) {
    state.value = type
}

private fun readFlagL(state: State<Boolean>): Boolean = state.value

/**
 * Same contract as setTrackType, and null clears the stored string.
 */
private fun setString(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun readFloatState(state: State<Float>): Float = state.value

private fun readPlayerStats(state: State<PlayerStats>): PlayerStats = state.value

private fun readLongFirst(state: State<Long>): Long = state.value

private fun readLongSecond(state: State<Long>): Long = state.value
