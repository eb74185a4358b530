package com.bririro.app.ui.screens.epg

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import com.bririro.app.MainActivity
import com.bririro.app.testApp
import com.bririro.app.waitFor
import com.bririro.app.waitForData
import com.bririro.app.waitForText
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.providerserver.ProviderServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h1600dp")
class GuideTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val server = ProviderServer.fromResource().apply { start() }

    @After
    fun stop() = server.stop()

    @Test
    fun aUserOpensTheGuideSeesWhatIsOnAndFindsAProgramme() {
        addSource()
        compose.onNodeWithText("Guide").performClick()
        listOf("News One", "World News", "Business Hour", "Café Culture").forEach { compose.waitForText(it, substring = true) }

        compose.onNode(hasSetTextAction()).performTextInput("café")
        compose.waitFor { compose.onAllNodesWithText("News One", substring = true).fetchSemanticsNodes().isEmpty() }
        compose.waitForText("Café Culture")
    }

    private fun addSource() {
        val app = testApp()
        app.dnsConfigManager.setApiUrl(server.dnsUrl)
        compose.waitForText("Add Source")
        compose.onNodeWithText("Add Source").performClick()
        compose.waitForText("Local Panel")
        compose.onNodeWithText("Local Panel").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithContentDescription("Name").performTextInput("Home Panel")
        compose.onNodeWithContentDescription("Username").performTextInput("alice")
        compose.onNodeWithContentDescription("Password").performTextInput("secret")
        compose.onNodeWithText("Save").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForData { app.database.providerDao().getAllSync().any { app.database.programDao().countByProvider(it.id) > 0 } }
    }
}
