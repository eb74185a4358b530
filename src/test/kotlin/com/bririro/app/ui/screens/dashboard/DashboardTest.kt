/*
 * Adds a source end to end through MainActivity's UI against a local ProviderServer. It then waits
 * for the dashboard to show the synced counts and shelves. Once a favourite is stored, it checks
 * that the favourite channel shows too. The source is entered as a Local Panel with a name,
 * username and password, after the app's API URL is pointed at the server.
 */
package com.bririro.app.ui.screens.dashboard

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import com.bririro.app.MainActivity
import com.bririro.app.testApp
import com.bririro.app.waitFor
import com.bririro.app.waitForText
import com.bririro.domain.model.ContentType
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.providerserver.ProviderServer

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val server = ProviderServer.fromResource().apply { start() }

    @After
    fun stop() = server.stop()

    @Test
    fun afterASourceIsAddedTheDashboardShowsItsContentAndFavourites() {
        val app = testApp()
        // Set before the Add Source flow starts, so the saved source talks to the local server.
        app.dnsConfigManager.setApiUrl(server.dnsUrl)
        compose.waitForText("Add Source")
        compose.onNodeWithText("Add Source").performClick()
        compose.waitForText("Local Panel")
        compose.onNodeWithText("Local Panel").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithContentDescription("Name").performTextInput("Home Panel")
        compose.onNodeWithContentDescription("Username").performTextInput("alice")
        compose.onNodeWithContentDescription("Password").performTextInput("secret")
        compose.onNodeWithText("Save").performSemanticsAction(SemanticsActions.OnClick)

        // Setup returns to the start, which now opens the dashboard of the saved source.
        compose.waitForText("Home Panel")
        // These counts and names come from the server's catalogue once the sync has finished.
        listOf("6 live channels", "4 movies", "2 series", "All Channels", "News", "Recent Movies", "Night Chase")
            .forEach { compose.waitForText(it) }
        // The series shelf can land a moment after the counts do.
        compose.waitFor {
            // The scroll throws until the lazy list holds the series key, so runCatching turns
            // each failed attempt into another retry for waitFor.
            runCatching { compose.onAllNodes(hasScrollToKeyAction()).onFirst().performScrollToKey(DashboardHomeSection.RECENT_SERIES) }.isSuccess
        }
        compose.waitForText("Recent Series")
        compose.waitForText("The Long Road")

        // A favourite set on a channel shows under favourite channels.
        runBlocking {
            val provider = app.database.providerDao().getAllSync().single()
            // first() takes each flow's current list; the category and the channel are found by
            // name among the synced rows.
            val news = app.database.categoryDao().getByProviderAndType(provider.id, ContentType.LIVE.name).first().first { it.name == "News" }
            val newsOne = app.database.channelDao().getByCategory(provider.id, news.id).first().first { it.name == "News One" }
            app.favoriteRepository.addFavorite(provider.id, newsOne.id, ContentType.LIVE)
        }
        // Scrolling back to index 0 brings the favourite channels section into view.
        compose.onAllNodes(hasScrollToKeyAction()).onFirst().performScrollToIndex(0)
        compose.waitForText("Favorite Channels")
        // The favourite's tile is found by its content description, not by its text.
        compose.waitFor { compose.onAllNodes(hasContentDescription("News One")).fetchSemanticsNodes().isNotEmpty() }
    }
}
