/*
 * Runs dashboard search end to end against a running ProviderServer. Before each test, an Xtream
 * source is added through the UI, and the dashboard's "4 movies" must show before anything is
 * searched. The tests type queries, switch result tabs and open a result. They also check that a
 * query comes back as a recent-search pill after going back to the dashboard. Helpers act on the
 * first node with a given text, because titles can repeat on screen.
 */
package com.bririro.app.ui.screens.search

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.bririro.app.MainActivity
import com.bririro.app.addXtreamSource
import com.bririro.app.testApp
import com.bririro.app.waitFor
import com.bririro.app.waitForText
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.providerserver.ProviderServer

/** Searching from the dashboard against the provider stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class SearchTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val server = ProviderServer.fromResource()

    @Before
    fun addSource() {
        server.start()
        compose.addXtreamSource(server)
        // This text is the sign that the catalogue is stored, so searches have data to find.
        compose.waitForText("4 movies")
    }

    @After
    fun stop() = server.stop()

    private fun click(text: String) = compose.onAllNodesWithText(text).onFirst().performSemanticsAction(SemanticsActions.OnClick)

    /**
     * A snapshot of the tree with no waiting, used inside waitFor to check that a title is absent.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun type(query: String) {
        compose.onNodeWithContentDescription(FIELD).performClick()
        // Clicks the field, then replaces the text of the editable node below it, so a new query
        // replaces the old one rather than adding to it.
        compose.onNode(hasSetTextAction() and hasAnyAncestor(hasContentDescription(FIELD)), useUnmergedTree = true).performTextReplacement(query)
    }

    @Test
    fun newsFindsTheNewsChannelsUnderLiveAndAllAndAMovieOpensItsDetails() {
        click("Search")
        compose.waitForText("Type to search channels, movies and series.")
        type("news")
        listOf("News One", "World News").forEach { compose.waitForText(it) }
        // Neither title contains "news", so their absence shows the results are filtered and not
        // only added to.
        compose.waitFor { !shows("Sports One") && !shows("Night Chase") }
        // The Live TV tab must still hold both news channels.
        click("Live TV")
        compose.waitForText("News One")
        compose.waitForText("World News")

        click("Movies")
        // After switching to Movies, "night" replaces "news" in the field.
        type("night")
        compose.waitForText("Night Chase")
        click("Night Chase")
        compose.waitForText("A courier is chased across the city.")
    }

    @Test
    fun aRecentQueryComesBackAsAPill() {
        click("Search")
        type("office")
        listOf("The Office Party", "Office Days").forEach { compose.waitForText(it) }
        // Back goes through the activity's dispatcher, the same path the system back key takes.
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForText("4 movies")
        click("Search")
        compose.waitForText("Type to search channels, movies and series.")
        // The pill is found by its content description, which includes the query. Clicking it must
        // bring back the same two results.
        compose.waitFor { compose.onAllNodesWithContentDescription("Recent search: office").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Recent search: office").performSemanticsAction(SemanticsActions.OnClick)
        listOf("The Office Party", "Office Days").forEach { compose.waitForText(it) }
    }

    private companion object {
        const val FIELD = "Search channels, movies and series"
    }
}
