package com.bririro.app.ui.screens.player

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.KeyEvent as NativeKeyEvent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.input.key.KeyEvent
import androidx.lifecycle.SavedStateHandle
import com.bririro.app.testApp
import com.bririro.domain.model.Channel
import com.bririro.domain.model.VideoFormat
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
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The rules the player's jobs rest on: the key map, the back chain, badge and aspect, sleep timer, track preferences. */
@RunWith(RobolectricTestRunner::class)
class PlayerRulesTest {
    private val app = testApp()

    private fun model(contentType: String) = PlayerViewModel(
        SavedStateHandle(mapOf("streamUrl" to "http://127.0.0.1:9/none.wav", "title" to "Item", "contentId" to "7", "providerId" to "1", "contentType" to contentType)),
        PlayerEngine(app), app.preferencesRepository, app.channelRepository, app.epgRepository, app.database.providerDao(),
        app.database.channelDao(), app.database.categoryDao(), app.database.playbackHistoryDao(), app.stalkerClient, app.database.episodeDao(),
        app.syncManager, app.recordingManager, app.castManager
    ).also { model ->
        // Lets the view model open its item (it reads the database off the main thread).
        val deadline = System.currentTimeMillis() + 10_000
        while (model.playerEngine.currentUrl == null && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
    }

    private fun keys(model: PlayerViewModel, contentType: String): (Int) -> Boolean {
        val off = mutableStateOf(false)
        val handler = PlayerKeyHandler(
            model, false, contentType, false, false, {}, mutableStateOf<TrackType?>(null), mutableStateOf(false), mutableStateOf(false),
            mutableStateOf(false), mutableStateOf(false), mutableStateOf(false), model.showChannelListOverlay.let { f -> object : androidx.compose.runtime.State<Boolean> { override val value get() = f.value } },
            off, off, off, off, off, off, mutableStateOf(false), mutableStateOf(false), off
        )
        return { code -> handler(KeyEvent(NativeKeyEvent(NativeKeyEvent.ACTION_DOWN, code))).also { ShadowLooper.idleMainLooper() } }
    }

    @Test
    fun leftAndRightOpenTheChannelListOnLiveAndSeekOnVod() {
        val live = model("LIVE")
        assertTrue(keys(live, "LIVE")(NativeKeyEvent.KEYCODE_DPAD_LEFT))
        assertTrue(live.showChannelListOverlay.value)

        val movie = model("MOVIE")
        assertTrue(keys(movie, "MOVIE")(NativeKeyEvent.KEYCODE_DPAD_RIGHT))
        assertEquals(10_000L, movie.playerEngine.currentPosition.value)
        assertFalse(movie.showChannelListOverlay.value)
    }

    @Test
    fun digitsThenOkTuneTheChannelWithThatNumber() {
        val live = model("LIVE")
        live.channelList.value = listOf(Channel(1, 1, "One", number = 1), Channel(12, 1, "Twelve", number = 12))
        val press = keys(live, "LIVE")
        press(NativeKeyEvent.KEYCODE_1)
        press(NativeKeyEvent.KEYCODE_2)
        assertEquals("Twelve", live.numericChannelInput.value?.channelName)
        press(NativeKeyEvent.KEYCODE_DPAD_CENTER)
        assertNull(live.numericChannelInput.value)
        assertEquals(12L, live.currentChannelFlow.value?.id)
    }

    @Test
    fun backClosesTheNoticeThenChannelInfoThenLeaves() {
        val live = model("LIVE")
        runBlocking { live.showPlayerNotice("Slow", PlayerRecoveryType.NETWORK, 60_000L) }
        live.openChannelInfoOverlay()
        var left = false
        val flag = { mutableStateOf(false) }
        val back = {
            playerScreenLambda133Lambda132(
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
        assertFalse(left)
        back()
        assertTrue(left)
    }

    @Test
    fun resolutionBadgeAndAspectMapping() {
        val tracks = listOf(PlayerTrack("0:0", "1080p HD", TrackType.VIDEO, true))
        assertNull(buildResolutionBadgeLabel(VideoFormat(), tracks, "Auto"))
        assertEquals("1080p HD", buildResolutionBadgeLabel(VideoFormat(1920, 1080), tracks, "Auto"))
        assertEquals("Auto", buildResolutionBadgeLabel(VideoFormat(1920, 1080), listOf(tracks[0].copy(id = PlayerEngine.AUTO_ID)), "Auto"))
        assertEquals("Auto", buildResolutionBadgeLabel(VideoFormat(1280, 720), emptyList(), "Auto"))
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
        ShadowLooper.idleMainLooper(14, TimeUnit.MINUTES)
        assertTrue(movie.playerEngine.playWhenReady)
        assertTrue(movie.sleepTimer.value.warning)
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS)
        assertFalse(movie.playerEngine.playWhenReady)
        assertEquals(0, movie.sleepTimer.value.minutes)
    }

    @Test
    fun theEngineTakesTheAudioLanguageAndTheQualityCapOfTheNetworkInUse() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val onNetwork = { transport: Int ->
            shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(transport) })
        }
        onNetwork(NetworkCapabilities.TRANSPORT_WIFI)
        app.preferencesRepository.setPreferredAudioLanguage("de")
        app.preferencesRepository.setWifiQuality("720P")
        val engine = model("LIVE").playerEngine
        assertEquals(listOf("de"), engine.trackSelectionParameters.preferredAudioLanguages)
        assertEquals(720, engine.trackSelectionParameters.maxVideoHeight)
        // On Ethernet its own choice applies.
        onNetwork(NetworkCapabilities.TRANSPORT_ETHERNET)
        app.preferencesRepository.setEthernetQuality("1080P")
        ShadowLooper.idleMainLooper()
        assertEquals(1080, engine.trackSelectionParameters.maxVideoHeight)
    }
}
