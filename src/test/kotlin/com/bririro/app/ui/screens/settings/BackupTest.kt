/*
 * Exercises the Backup page of Settings: a local backup is written to a document and read back to
 * restore a deleted favourite, and the Drive rows are checked while signed out. Each test instance
 * inserts one M3U provider when it is built, and the favourite belongs to that provider. pick
 * answers the document picker the page has just opened. It wires one content URI to a cache file
 * in Robolectric's content resolver, so the same file serves the write and the later read.
 */
package com.bririro.app.ui.screens.settings

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import com.bririro.app.MainActivity
import com.bririro.app.testApp
import com.bririro.app.waitForData
import com.bririro.app.waitForText
import com.bririro.data.local.entity.FavoriteEntity
import com.bririro.data.local.entity.ProviderEntity
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.ProviderType
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Settings' backup category: a local backup written and restored, and the signed-out Drive rows. */
@RunWith(RobolectricTestRunner::class)
class BackupTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Field initialisers run when JUnit builds the instance, before the rule starts MainActivity,
     * so the provider exists before any screen reads it.
     */
    private val app = testApp()
    private val favorites = app.database.favoriteDao()
    private val providerId = runBlocking { app.database.providerDao().insert(ProviderEntity(name = "List", type = ProviderType.M3U, isActive = true)) }

    private fun click(text: String) = compose.onAllNodesWithText(text).onFirst().performSemanticsAction(SemanticsActions.OnClick)

    private fun openBackup() {
        compose.waitForText("Settings")
        click("Settings")
        click("Backup")
    }

    /** Answers the picker just opened with a document kept in [file]. */
    private fun pick(file: File) {
        // Both pick calls use the same URI, so the restore reads exactly what the backup wrote.
        val uri = Uri.parse("content://documents/backup.json")
        shadowOf(app.contentResolver).apply {
            registerOutputStreamSupplier(uri) { file.outputStream() }
            registerInputStreamSupplier(uri) { file.inputStream() }
        }
        // Answers only the activity start made most recently, so it must follow the click that
        // opened the picker.
        shadowOf(compose.activity).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri)) }
    }

    /**
     * The content type goes to this DAO as its enum name.
     */
    private fun favoriteIds() = runBlocking { favorites.getFavorites(listOf(providerId), ContentType.LIVE.name).first().map { it.contentId } }

    @Test
    fun restoresAClearedFavouriteFromTheBackup() {
        runBlocking { favorites.insert(FavoriteEntity(providerId = providerId, contentId = 101, contentType = ContentType.LIVE)) }
        val file = File(app.cacheDir, "backup.json")
        openBackup()
        click("Create Backup")
        pick(file)
        compose.waitForText("Backup saved")
        // The favourite is deleted after the backup is saved, so only the restore can bring it
        // back.
        runBlocking { favorites.delete(providerId, 101, ContentType.LIVE.name, null) }
        click("Restore Backup")
        pick(file)
        // The restore preview lists one item under favourites and groups before Restore is
        // pressed.
        compose.waitForText("Favourites and groups (1)")
        click("Restore")
        compose.waitForText("Backup restored")
        // The restored favourite must be id 101 and nothing else.
        compose.waitForData { favoriteIds() == listOf(101L) }
    }

    @Test
    fun driveIsSignedOutAndSaysSignInIsUnavailable() {
        openBackup()
        compose.waitForText("Signed out")
        click("Sign In")
        // The Sign In button must report that sign-in is unavailable instead of starting a
        // sign-in.
        compose.waitForText("Google Drive sign-in is unavailable on this device")
    }
}
