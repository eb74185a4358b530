/*
 * Walks through the parental-controls flow on a 1280 by 800 dp screen. It adds a Local Panel
 * source through the UI, locks one category, hides two others, saves with a new PIN, then checks
 * the effect in Live TV and Movies. The provider data comes from a ProviderServer started inside
 * the test. Helpers click by text and index, type into fields found by content description, and
 * press back through the activity's dispatcher.
 */
package com.bririro.app.ui.screens.settings.parental

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.bririro.app.MainActivity
import com.bririro.app.testApp
import com.bririro.app.waitFor
import com.bririro.app.waitForText
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.providerserver.ProviderServer

/** Parental controls opened from Settings' sources, for a panel source added from the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class ParentalControlsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * index chooses among nodes with the same text, which is needed when a dialog's button repeats
     * a label already on screen.
     */
    private fun click(text: String, index: Int = 0) = compose.onAllNodesWithText(text)[index].performSemanticsAction(SemanticsActions.OnClick)

    private fun type(field: String, text: String) = compose.onNodeWithContentDescription(field).performTextReplacement(text)

    /**
     * Back is dispatched through the activity's OnBackPressedDispatcher on the UI thread.
     */
    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun aCategoryLockedWithANewPinAsksForItInMoviesAndHiddenOnesAreGone() {
        val server = ProviderServer.fromResource().apply { start() }
        // The app's DNS API URL is pointed at the server before the panel source is added.
        testApp().dnsConfigManager.setApiUrl(server.dnsUrl)
        compose.waitForText("Add Source")
        click("Add Source")
        compose.waitForText("Local Panel")
        click("Local Panel")
        listOf("Name" to "Home Panel", "Username" to "alice", "Password" to "secret").forEach { (field, text) -> type(field, text) }
        click("Save")
        // Showing 4 movies on the dashboard means the new source's catalog has loaded.
        compose.waitForText("4 movies")
        click("Settings")
        compose.waitForText("Parental Controls")
        click("Parental Controls")
        type("Search categories", "Com")
        // Waiting until Action · Movie disappears confirms the Com filter has been applied before
        // Comedy is clicked.
        compose.waitFor { compose.onAllNodesWithText("Action · Movie").fetchSemanticsNodes().isEmpty() }
        click("Comedy · Movie")
        compose.waitForText("Locked")
        type("Search categories", "")
        // Visibility switches the rows from locking to hiding, so the next taps mark categories as
        // Hidden.
        click("Visibility")
        click("Action · Movie")
        compose.waitForText("Hidden")
        type("Search categories", "Kids")
        click("Kids · Live")
        compose.waitFor { compose.onAllNodesWithText("Hidden").fetchSemanticsNodes().isNotEmpty() }
        // No PIN is stored yet, so saving asks for a new one.
        click("Save")
        type("Enter a new PIN", "1234")
        click("Save", 1) // the panel's, after the screen's own
        compose.waitForText("Changes saved")
        // Two backs leave the parental screen and then Settings, returning to the dashboard.
        back()
        back()
        compose.waitForText("Live TV")
        click("Live TV")
        compose.waitForText("Sports")
        // The hidden Kids live category must be absent while Sports still shows.
        assertTrue(compose.onAllNodesWithText("Kids").fetchSemanticsNodes().isEmpty())
        back()
        compose.waitForText("Movies")
        click("Movies")
        compose.waitForText("Locked")
        // Night Chase is expected to vanish along with the hidden Action category.
        compose.waitFor { compose.onAllNodesWithText("Night Chase").fetchSemanticsNodes().isEmpty() }
        click("Comedy")
        // Opening the locked category asks for the PIN.
        compose.waitForText("Enter PIN")
        server.stop()
    }
}
