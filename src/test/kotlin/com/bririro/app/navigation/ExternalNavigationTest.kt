/*
 * Launches MainActivity under Robolectric with ACTION_VIEW intents and checks which screen or
 * import flow each one opens. An intent arrives either at creation or later through newIntent.
 * Tests that need stored data go through testApp() and its database.
 */
package com.bririro.app.navigation

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import com.bririro.app.MainActivity
import com.bririro.app.testApp
import com.bririro.app.waitFor
import com.bririro.app.waitForData
import com.bririro.app.waitForText
import com.bririro.data.local.entity.ProviderEntity
import com.bririro.domain.model.ProviderType
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Requests from outside the app: a deep link and an opened playlist file, as MainActivity receives them. */
@RunWith(RobolectricTestRunner::class)
class ExternalNavigationTest {
    /**
     * An empty rule launches nothing itself; it works with the activities Robolectric builds in
     * each test.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun aDeepLinkToSettingsOpensSettings() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The link is sent only after the start screen is up, so it reaches a running activity and
        // not its launch intent.
        compose.waitForText("Add Source")
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("bririro://settings")))
        compose.waitForText("Sources")
    }

    @Test
    fun aScreenOpenedAtLaunchStaysWhileTheStartFindsASource() {
        // The active source is stored before launch, so the start screen has a source to act on
        // while settings is open.
        runBlocking { testApp().database.providerDao().insert(ProviderEntity(name = "L", type = ProviderType.M3U, m3uUrl = "http://h/a.m3u", isActive = true)) }
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("bririro://settings"))).setup().get()
        compose.waitForText("Sources")
        // After two seconds of compose time, the route with its arguments stripped must still be
        // settings.
        compose.mainClock.advanceTimeBy(2_000)
        assertEquals(Routes.SETTINGS, activity.navController?.currentDestination?.route?.substringBefore('?'))
        // Back leads on to the start, which opens the source's dashboard.
        activity.onBackPressedDispatcher.onBackPressed()
        compose.waitFor { activity.navController?.currentDestination?.route == Routes.DASHBOARD }
    }

    @Test
    fun openingAnM3uFileImportsItInProviderSetup() {
        val app = testApp()
        // The saved source should be named "Shared List": the file name loses its extension and
        // the underscore becomes a space. The playlist's two entries give the channel count of 2.
        val playlist = File(app.cacheDir, "Shared_List.m3u").apply { writeText("#EXTM3U\n#EXTINF:-1,A\nhttp://h/a.ts\n#EXTINF:-1,B\nhttp://h/b.ts\n") }
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.fromFile(playlist))).setup()
        compose.waitForText("Imported:", substring = true)
        compose.onNodeWithText("Save").performSemanticsAction(SemanticsActions.OnClick)

        compose.waitForData {
            app.database.providerDao().getAllSync().singleOrNull { it.name == "Shared List" }?.let { app.database.channelDao().countByProvider(it.id) } == 2
        }
    }

    @Test
    fun openingABackupFileShowsItsRestorePreview() {
        val app = testApp()
        // The file holds the app's own export, so the restore preview has a real backup to read.
        val backup = File(app.cacheDir, "bririro-backup.json").apply { writeText(runBlocking { app.backupManager.export() }) }
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.fromFile(backup))).setup()
        compose.waitForText("When an item is already here")
        compose.waitForText("Restore")
    }
}
