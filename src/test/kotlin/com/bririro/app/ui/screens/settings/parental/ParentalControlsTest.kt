package com.bririro.app.ui.screens.settings.parental

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.bririro.app.BririroApplication
import com.bririro.app.MainActivity
import com.bririro.app.testApp
import com.bririro.app.waitFor
import com.bririro.app.waitForData
import com.bririro.app.waitForText
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.providerserver.ProviderServer

/** Parental controls opened from Settings' sources, with a synced panel source from the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class ParentalControlsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val server = ProviderServer.fromResource()
    private lateinit var app: BririroApplication

    @Before
    fun addSource() {
        server.start()
        app = testApp()
        app.dnsConfigManager.setApiUrl(server.dnsUrl)
        compose.waitForText("Add Source")
        click("Add Source")
        compose.waitForText("Local Panel")
        click("Local Panel")
        compose.onNodeWithContentDescription("Name").performTextInput("Home Panel")
        compose.onNodeWithContentDescription("Username").performTextInput("alice")
        compose.onNodeWithContentDescription("Password").performTextInput("secret")
        click("Save")
        compose.waitForText("4 movies")
    }

    @After
    fun stop() = server.stop()

    private fun click(text: String) = compose.onAllNodesWithText(text).onFirst().performSemanticsAction(SemanticsActions.OnClick)

    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun lockingACategoryWithANewPinMakesMoviesAskForItAndAHiddenOneIsGone() {
        click("Settings")
        compose.waitForText("Parental Controls")
        click("Parental Controls")
        compose.onNodeWithContentDescription("Search categories").performTextReplacement("Com")
        compose.waitFor { compose.onAllNodesWithText("Action · Movie").fetchSemanticsNodes().isEmpty() }
        click("Comedy · Movie")
        compose.waitForText("Locked")
        compose.onNodeWithContentDescription("Search categories").performTextReplacement("")
        click("Visibility")
        click("Action · Movie")
        compose.waitForText("Hidden")
        click("Save")
        compose.waitForText("Enter a new PIN")
        compose.onNode(hasSetTextAction() and hasContentDescription("Enter a new PIN")).performTextReplacement("1234")
        // The panel's Save follows the screen's own.
        compose.onAllNodesWithText("Save")[1].performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForText("Changes saved")
        compose.waitForData { app.preferencesRepository.observePin().first() == "1234" }

        back()
        back()
        compose.waitForText("Movies")
        click("Movies")
        compose.waitForText("Locked")
        compose.waitFor { compose.onAllNodesWithText("Night Chase").fetchSemanticsNodes().isEmpty() }
        click("Comedy")
        compose.waitForText("Enter PIN")
    }
}
