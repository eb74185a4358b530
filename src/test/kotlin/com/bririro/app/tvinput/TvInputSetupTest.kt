/*
 * Runs TvInputSetupActivity, which writes the stored sources' channels into the TV provider
 * registered for the test and returns the TV input id as its result. When no source exists, it
 * offers to add one in the app instead. A local ProviderServer serves the playlist. Each test
 * instance starts its own server, and stop() shuts it down afterwards.
 */
package com.bririro.app.tvinput

import android.app.Activity
import android.content.ComponentName
import android.content.ContentValues
import android.content.Intent
import android.media.tv.TvContract
import android.media.tv.TvInputInfo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.bririro.app.MainActivity
import com.bririro.app.testApp
import com.bririro.app.waitFor
import com.bririro.app.waitForText
import com.bririro.data.local.entity.ProviderEntity
import com.bririro.domain.model.ProviderType
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.providerserver.ProviderServer
import stubs.tvprovider.TvProviderStandIn

/** The system's TV input setup, against the provider and TV provider stand-ins. */
@RunWith(RobolectricTestRunner::class)
class TvInputSetupTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val server = ProviderServer.fromResource().apply { start() }
    /**
     * Registered before any activity starts, so the setup's writes land in rows the test can read
     * back.
     */
    private val tvProvider = TvProviderStandIn.register()

    @After
    fun stop() = server.stop()

    @Test
    fun withASourceTheScanWritesItsChannelsAndFinishesWithTheInputId() {
        val app = testApp()
        runBlocking {
            val id = app.database.providerDao().insert(ProviderEntity(name = "Test List", type = ProviderType.M3U, m3uUrl = server.playlistUrl, isActive = true))
            // Syncing before the setup opens gives the scan stored channels to write.
            app.syncManager.syncCatalog(app.database.providerDao().getById(id)!!)
        }
        // A row an earlier scan wrote for this input is replaced.
        val inputId = TvContract.buildInputId(ComponentName(app, BririroTvInputService::class.java))
        tvProvider.insert(TvContract.Channels.CONTENT_URI, ContentValues().apply { put(TvContract.Channels.COLUMN_INPUT_ID, inputId) })
        val activity = Robolectric.buildActivity(TvInputSetupActivity::class.java).setup().get()
        compose.waitForText("Channels Added")
        // The success stays on screen a moment before the setup finishes.
        compose.mainClock.advanceTimeBy(400)
        compose.waitFor { activity.isFinishing }

        // The setup finishes with RESULT_OK and puts the input id in EXTRA_INPUT_ID.
        assertEquals(Activity.RESULT_OK to inputId, shadowOf(activity).resultCode to shadowOf(activity).resultIntent.getStringExtra(TvInputInfo.EXTRA_INPUT_ID))
        val names = tvProvider.rows.filter { it[TvContract.Channels.COLUMN_INPUT_ID] == inputId }.map { it[TvContract.Channels.COLUMN_DISPLAY_NAME] }
        // Six rows belong to the input, not seven: the earlier row without a display name is gone,
        // and the synced channels, News One among them, remain.
        assertEquals(6 to true, names.size to ("News One" in names))
    }

    @Test
    fun withNoSourceItOffersToAddOneInTheApp() {
        val activity = Robolectric.buildActivity(TvInputSetupActivity::class.java).setup().get()
        compose.waitForText("No Source Found")
        compose.onNodeWithText("Add Source").performClick()

        // Add Source hands off through a provider_setup deep link to MainActivity, and the setup
        // activity finishes.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, "bririro://provider_setup", MainActivity::class.java.name, true),
            listOf(started.action, started.dataString, started.component?.className, activity.isFinishing))
    }
}
