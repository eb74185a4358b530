/*
 * Plans two News channels into multi-view from live TV and checks that both play with a single
 * audio control. For each channel the test long-clicks it, chooses Add to Multi-View in its
 * actions, and takes the first slot the planner offers. The planner then reports the channel as
 * already added. After the first channel the planner is cancelled, and after the second multi-view
 * starts. Success means both names show, the server received both channels' stream requests, and
 * exactly one Audio node exists.
 */
package com.bririro.app.ui.screens.multiview

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.bririro.app.MainActivity
import com.bririro.app.ui.screens.player.addSource
import com.bririro.app.ui.screens.player.play
import com.bririro.app.ui.screens.player.shows
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.providerserver.ProviderServer

@RunWith(RobolectricTestRunner::class)
class MultiViewTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val server = ProviderServer.fromResource().apply { start() }

    @After
    fun stop() = server.stop()

    @Test
    fun twoPlannedChannelsPlayInTheWorkspaceWithAudioFromOne() {
        compose.addSource(server)
        compose.onNodeWithText("Live TV").performSemanticsAction(SemanticsActions.OnClick)
        compose.play { compose.shows("News") }
        compose.onNodeWithText("News").performSemanticsAction(SemanticsActions.OnClick)
        // A long click on a channel opens its actions; "Add to Multi-View" there offers it to the planner; a slot takes it.
        listOf("News One", "World News").forEach { name ->
            compose.play { compose.shows(name) }
            compose.onNodeWithText(name).performSemanticsAction(SemanticsActions.OnLongClick)
            compose.play { compose.shows("Manage $name") }
            compose.mainClock.advanceTimeBy(600)
            // This click is in the channel's actions menu. The same text then labels the slots in
            // the planner.
            compose.onAllNodes(hasText("Add to Multi-View")).onFirst().performSemanticsAction(SemanticsActions.OnClick)
            compose.play { compose.shows("Pick a slot for $name") }
            // The first slot offering Add to Multi-View takes the channel.
            compose.onAllNodes(hasText("Add to Multi-View")).onFirst().performSemanticsAction(SemanticsActions.OnClick)
            compose.play { compose.shows("$name is already added. Select a slot to clear it.") }
            compose.mainClock.advanceTimeBy(600)
            // Cancel closes the planner after News One. News One is expected to stay planned,
            // since both channels play once World News starts multi-view.
            compose.onNodeWithText(if (name == "News One") "Cancel" else "Start Multi-View").performSemanticsAction(SemanticsActions.OnClick)
        }
        compose.play { compose.shows("News One") && compose.shows("World News") }
        compose.play { "/live/alice/secret/101.ts" in server.streamRequests && "/live/alice/secret/102.ts" in server.streamRequests }
        // Exactly one Audio node means audio comes from one slot.
        assertEquals(1, compose.onAllNodes(hasText("Audio")).fetchSemanticsNodes().size)
    }
}
