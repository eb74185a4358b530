package com.bririro.app.ui.screens.home

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import com.bririro.app.MainActivity
import com.bririro.app.ui.screens.player.addSource
import com.bririro.app.ui.screens.player.play
import com.bririro.app.ui.screens.player.shows
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.providerserver.ProviderServer

@RunWith(RobolectricTestRunner::class)
class LiveTvTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val server = ProviderServer.fromResource().apply { start() }

    @After
    fun stop() = server.stop()

    @Test
    fun aCategoryFromLiveTvListsItsChannelsAndOneOpensInThePlayer() {
        compose.addSource(server)
        compose.onNodeWithText("Live TV").performSemanticsAction(SemanticsActions.OnClick)
        compose.play { compose.shows("News") }
        compose.onNodeWithText("News").performSemanticsAction(SemanticsActions.OnClick)
        compose.play { compose.shows("News One") && compose.shows("World News") }
        compose.onNodeWithText("World News").performSemanticsAction(SemanticsActions.OnClick)
        compose.play { "/live/alice/secret/102.ts" in server.streamRequests }
    }
}
