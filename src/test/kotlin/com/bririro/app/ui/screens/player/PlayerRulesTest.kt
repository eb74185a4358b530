/*
 * Robolectric tests of the player screen's rules, all run without drawing any Compose UI. The
 * model helper builds a real PlayerViewModel on the shared test application and waits until its
 * engine has an item. The keys helper wraps a PlayerKeyHandler so that a key code becomes a
 * consumed-or-not answer, and backPressAction is called directly with overlay states. Timer rules
 * run on Robolectric's paused main looper, whose clock moves only when a test idles it. Minutes of
 * timers therefore pass instantly and in a fixed order.
 */
package com.bririro.app.ui.screens.player

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.view.KeyEvent as NativeKeyEvent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.input.key.KeyEvent
import androidx.lifecycle.SavedStateHandle
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.RendererCapabilities
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import com.bririro.app.testApp
import com.bririro.domain.model.Channel
import com.bririro.domain.model.DecoderMode
import com.bririro.domain.model.RecordingRequest
import com.bririro.domain.model.VideoFormat
import com.bririro.player.PlaybackState
import com.bririro.player.PlayerEngine
import com.bririro.player.PlayerSurfaceResizeMode
import com.bririro.player.PlayerTrack
import com.bririro.player.TrackType
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The rules the player's jobs rest on: the key map, the back chain, badge and aspect, the stop and idle timers, track preferences, recording notices, decoder mode. */
@RunWith(RobolectricTestRunner::class)
class PlayerRulesTest {
    /**
     * One application instance per test. Preferences written to it before model is called are what
     * the new view model and engine read when they start.
     */
    private val app = testApp()

    /**
     * The SavedStateHandle carries the arguments the view model opens from, and only contentType
     * varies between callers. Every other collaborator comes from the test application, with a
     * fresh PlayerEngine each time.
     */
    private fun model(contentType: String) = PlayerViewModel(
        SavedStateHandle(mapOf("streamUrl" to "http://127.0.0.1:9/none.wav", "title" to "Item", "contentId" to "7", "providerId" to "1", "contentType" to contentType)),
        PlayerEngine(app), app.preferencesRepository, app.channelRepository, app.epgRepository, app.database.providerDao(),
        app.database.channelDao(), app.database.categoryDao(), app.database.playbackHistoryDao(), app.stalkerClient, app.database.episodeDao(),
        app.syncManager, app.recordingManager, app.castManager
    ).also { model ->
        // Lets the view model open its item (it reads the database off the main thread).
        val deadline = System.currentTimeMillis() + 10_000
        // The wait ends when the engine has a URL or after ten seconds. Reaching the deadline does
        // not fail here, so a model that never opens shows up later as a failed assertion.
        while (model.playerEngine.currentUrl == null && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
    }

    /**
     * Returns a press function. Each call wraps the code in an ACTION_DOWN event, hands it to the
     * one handler built here and reports whether the handler consumed it.
     */
    private fun keys(model: PlayerViewModel, contentType: String): (Int) -> Boolean {
        // One state object fills several flag slots. Nothing writes to it, so all those slots read
        // false for the handler's whole life.
        val off = mutableStateOf(false)
        // Adapts a StateFlow to a Compose State whose value re-reads the flow on every access. The
        // handler therefore sees overlay changes the view model makes between presses, not a value
        // taken when it was built.
        val shown = { f: kotlinx.coroutines.flow.StateFlow<Boolean> -> object : androidx.compose.runtime.State<Boolean> { override val value get() = f.value } }
        // All other flags are fixed false states. Only the channel list, EPG and category list
        // overlays follow the model, so the handler judges each key as if no other panel were
        // open.
        val handler = PlayerKeyHandler(
            model, false, contentType, false, false, {}, mutableStateOf<TrackType?>(null), mutableStateOf(false), mutableStateOf(false),
            mutableStateOf(false), mutableStateOf(false), mutableStateOf(false), shown(model.showChannelListOverlay),
            shown(model.showEpgOverlay), off, off, off, off, shown(model.showCategoryListOverlay), mutableStateOf(false), mutableStateOf(false), off
        )
        // Idling after each press lets the state the handler posts to the main looper land before
        // the caller asserts on it.
        return { code -> handler(KeyEvent(NativeKeyEvent(NativeKeyEvent.ACTION_DOWN, code))).also { ShadowLooper.idleMainLooper() } }
    }

    @Test
    fun leftAndRightOpenTheChannelListOnLiveAndSeekOnVod() {
        // keys is called again for each press, so each press gets a new handler. All of them read
        // overlay state from this one view model, so the second press sees the list the first one
        // opened.
        val live = model("LIVE")
        assertTrue(keys(live, "LIVE")(NativeKeyEvent.KEYCODE_DPAD_LEFT))
        assertTrue(live.showChannelListOverlay.value)
        // Left again steps out to the category list; Right there is left to the list's own focus.
        assertTrue(keys(live, "LIVE")(NativeKeyEvent.KEYCODE_DPAD_LEFT))
        assertFalse(keys(live, "LIVE")(NativeKeyEvent.KEYCODE_DPAD_RIGHT))
        assertTrue(live.showCategoryListOverlay.value)
        assertFalse(live.showEpgOverlay.value)

        val movie = model("MOVIE")
        assertTrue(keys(movie, "MOVIE")(NativeKeyEvent.KEYCODE_DPAD_RIGHT))
        // Starting from zero, 10 000 ms after a single press means one Right seeks exactly ten
        // seconds. A different step changes this value.
        assertEquals(10_000L, movie.playerEngine.currentPosition.value)
        assertFalse(movie.showChannelListOverlay.value)
    }

    @Test
    fun digitsThenOkTuneTheChannelWithThatNumber() {
        val live = model("LIVE")
        // Numbers 1 and 12 share a first digit, and after the 1 alone channel One would match. The
        // preview naming Twelve shows that the digits add up to 12 instead of tuning on the first
        // one.
        live.channelList.value = listOf(Channel(1, 1, "One", number = 1), Channel(12, 1, "Twelve", number = 12))
        val press = keys(live, "LIVE")
        press(NativeKeyEvent.KEYCODE_1)
        press(NativeKeyEvent.KEYCODE_2)
        assertEquals("Twelve", live.numericChannelInput.value?.channelName)
        // DPAD_CENTER acts as OK: it commits the pending number, clears the preview and makes
        // channel 12 current.
        press(NativeKeyEvent.KEYCODE_DPAD_CENTER)
        assertNull(live.numericChannelInput.value)
        assertEquals(12L, live.currentChannelFlow.value?.id)
    }

    @Test
    fun backClosesTheNoticeThenChannelInfoThenLeaves() {
        val live = model("LIVE")
        // showPlayerNotice is a suspend function, hence runBlocking. Both the notice and the
        // channel info overlay are open before the first Back.
        runBlocking { live.showPlayerNotice("Slow", PlayerRecoveryType.NETWORK, 60_000L) }
        live.openChannelInfoOverlay()
        var left = false
        // flag builds a fresh false state on every call, so each unrelated slot of backPressAction
        // gets its own closed panel.
        val flag = { mutableStateOf(false) }
        // Each Back rebuilds the call, reading the notice and the channel info through live
        // adapters, so every press sees what the previous one closed. The first lambda records
        // leaving instead of finishing anything.
        val back = {
            backPressAction(
                live, { left = true }, mutableStateOf(null), live.playerNotice.let { f -> object : androidx.compose.runtime.State<PlayerNoticeState?> { override val value get() = f.value } },
                flag(), flag(), flag(), flag(), flag(), flag(), flag(), flag(), mutableStateOf<TrackType?>(null), flag(),
                live.showChannelInfoOverlay.let { f -> object : androidx.compose.runtime.State<Boolean> { override val value get() = f.value } },
                flag(), flag(), flag(), flag()
            )
        }
        back()
        assertNull(live.playerNotice.value)
        assertTrue(live.showChannelInfoOverlay.value)
        back()
        assertFalse(live.showChannelInfoOverlay.value)
        // Closing the last overlay does not also leave; leaving takes a press of its own.
        assertFalse(left)
        back()
        assertTrue(left)
    }

    @Test
    fun resolutionBadgeAndAspectMapping() {
        val tracks = listOf(PlayerTrack("0:0", "1080p HD", TrackType.VIDEO, true))
        // An empty VideoFormat gives no badge at all, even when a labelled track is present.
        assertNull(buildResolutionBadgeLabel(VideoFormat(), tracks, "Auto"))
        assertEquals("1080p HD", buildResolutionBadgeLabel(VideoFormat(1920, 1080), tracks, "Auto"))
        // A track whose id is PlayerEngine.AUTO_ID is not named by its label. The fallback given
        // as the third argument is returned instead, as it also is when there are no tracks.
        assertEquals("Auto", buildResolutionBadgeLabel(VideoFormat(1920, 1080), listOf(tracks[0].copy(id = PlayerEngine.AUTO_ID)), "Auto"))
        assertEquals("Auto", buildResolutionBadgeLabel(VideoFormat(1280, 720), emptyList(), "Auto"))
        // The entries are mapped in declaration order, so adding or reordering AspectRatio entries
        // changes this expected list.
        assertEquals(
            listOf(PlayerSurfaceResizeMode.FIT, PlayerSurfaceResizeMode.FILL, PlayerSurfaceResizeMode.ZOOM),
            AspectRatio.entries.map { it.toPlayerSurfaceResizeMode() }
        )
    }

    @Test
    fun theSleepTimerPausesPlaybackWhenItRunsOut() {
        val movie = model("MOVIE")
        movie.play()
        movie.setSleepTimer(15)
        // Moves the looper's clock fourteen minutes ahead and runs the delayed tasks due in that
        // span, with no real waiting.
        ShadowLooper.idleMainLooper(14, TimeUnit.MINUTES)
        assertTrue(movie.playerEngine.playWhenReady)
        // One minute before the end, playback continues but the timer flags a warning.
        assertTrue(movie.sleepTimer.value.warning)
        // 61 more seconds puts the clock at 15:01, one second past expiry, so the pause task has
        // run. The timer then reads zero minutes.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS)
        assertFalse(movie.playerEngine.playWhenReady)
        assertEquals(0, movie.sleepTimer.value.minutes)
    }

    @Test
    fun theEngineTakesTheAudioLanguageAndTheQualityCapOfTheNetworkInUse() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        // Replaces the active network's capabilities with a fresh set that holds only the given
        // transport.
        val onNetwork = { transport: Int ->
            shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(transport) })
        }
        onNetwork(NetworkCapabilities.TRANSPORT_WIFI)
        // Both preferences are written before the model exists, so the engine applies them when it
        // is built, with no idle needed.
        app.preferencesRepository.setPreferredAudioLanguage("de")
        app.preferencesRepository.setWifiQuality("720P")
        val engine = model("LIVE").playerEngine
        assertEquals(listOf("de"), engine.player.trackSelectionParameters.preferredAudioLanguages)
        // The 720P choice appears as a maxVideoHeight of 720 in ExoPlayer's track selection
        // parameters.
        assertEquals(720, engine.player.trackSelectionParameters.maxVideoHeight)
        // On Ethernet its own choice applies.
        onNetwork(NetworkCapabilities.TRANSPORT_ETHERNET)
        app.preferencesRepository.setEthernetQuality("1080P")
        // The idle lets the engine's reaction to the new transport and the new Ethernet choice
        // reach the player before the assertion.
        ShadowLooper.idleMainLooper()
        assertEquals(1080, engine.player.trackSelectionParameters.maxVideoHeight)
    }

    @Test
    fun theDefaultStopTimerKeeps180MinutesAndTheIdleTimerStopsWithoutAKey() {
        app.preferencesRepository.setDefaultStopTimer(180)
        app.preferencesRepository.setDefaultIdleTimer(15)
        val movie = model("MOVIE")
        assertEquals(180, movie.sleepTimer.value.minutes)
        // There is no play() call and no key press here. Playback runs on its own and nothing
        // resets the idle timer.
        ShadowLooper.idleMainLooper(14, TimeUnit.MINUTES)
        assertTrue(movie.playerEngine.playWhenReady)
        // At 15:01 the 15-minute idle timer has fired, long before the 180-minute stop timer
        // could.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS)
        assertFalse(movie.playerEngine.playWhenReady)
    }

    @Test
    fun aRecordingConflictNoticeOutlivesTheNextReady() {
        val live = model("LIVE")
        // The scheduled recording runs from 600 000 ms ahead (ten minutes) to a further 3 600 000
        // ms later, seventy minutes ahead in all.
        val start = System.currentTimeMillis() + 600_000L
        runBlocking { app.recordingManager.schedule(RecordingRequest(1, 101, "News One", "http://127.0.0.1:9/101.ts", start, start + 3_600_000L, "Business Hour")) }
        live.startManualRecording()
        val deadline = System.currentTimeMillis() + 10_000
        // Real sleeps between idles give the background work of the manual recording time to post
        // its notice. The poll gives up after ten seconds.
        while (live.playerNotice.value == null && System.currentTimeMillis() < deadline) ShadowLooper.idleMainLooper().also { Thread.sleep(10) }
        // Feeds READY straight into the view model's playback state collector, as the engine would
        // once playback starts.
        runBlocking { PlaybackStateCollector<Unit>(live).emit(PlaybackState.READY) }
        // The conflict message, which names the other recording's title, is still the one shown
        // after READY.
        assertEquals("Recording conflicts with Business Hour", live.playerNotice.value?.message)
    }

    @Test
    fun theEnginesRenderersFollowTheDecoderMode() {
        // A software decoder listed before a hardware one, as a device may list them.
        listOf("c2.android.avc.decoder" to true, "OMX.vendor.avc.decoder" to false).forEach { (name, software) ->
            val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createVideoFormat(MimeTypes.VIDEO_H264, 1920, 1080)).setIsEncoder(false)
                .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)).build()
            // Registers each H.264 decoder with Robolectric's codec list: one software-only, the
            // other hardware-accelerated and vendor. Both are built from the same 1080p
            // capabilities.
            ShadowMediaCodecList.addCodec(
                MediaCodecInfoBuilder.newBuilder().setName(name).setIsSoftwareOnly(software).setIsHardwareAccelerated(!software)
                    .setIsVendor(!software).setCapabilities(capabilities).build()
            )
        }
        // MediaCodecUtil caches its decoder lists. Clearing the cache makes the engine built next
        // see the two codecs just added.
        MediaCodecUtil.clearDecoderInfoCache()
        val engine = PlayerEngine(app)
        val video = (0 until engine.player.rendererCount).map(engine.player::getRenderer).first { it.trackType == C.TRACK_TYPE_VIDEO }
        val h264 = Format.Builder().setSampleMimeType(MimeTypes.VIDEO_H264).build()
        // Sets the mode on the already built engine, then asks the same renderer about H.264, so
        // the answer reflects the mode at query time. The hardware bits are taken out of the
        // packed capability flags.
        val hardware = { mode: DecoderMode ->
            engine.decoderMode = mode
            RendererCapabilities.getHardwareAccelerationSupport(video.capabilities.supportsFormat(h264)) == RendererCapabilities.HARDWARE_ACCELERATION_SUPPORTED
        }
        // In hardware mode, support is reported as hardware-accelerated even though the software
        // decoder is listed first. In software mode it is not.
        assertTrue(hardware(DecoderMode.HARDWARE))
        assertFalse(hardware(DecoderMode.SOFTWARE))
    }
}
