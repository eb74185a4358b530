/*
 * Checks search rules using data written straight into the database, with no server running. store
 * writes one provider with a Drama and a Comedy movie category and one movie in each, and flags
 * Drama as locked or adult. search opens the Search screen and replaces the text of its field, and
 * the tests then wait for and act on results by their titles. Parental settings (PIN, level) go
 * into preferences before store runs. Both movie titles contain "night", so one query reaches both
 * and only the flags decide what is locked or hidden.
 */
package com.bririro.app.ui.screens.search

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.bririro.app.MainActivity
import com.bririro.app.enterWrongThenRightPin
import com.bririro.app.testApp
import com.bririro.app.waitFor
import com.bririro.app.waitForData
import com.bririro.app.waitForText
import com.bririro.data.local.entity.CategoryEntity
import com.bririro.data.local.entity.MovieEntity
import com.bririro.data.local.entity.ProviderEntity
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.ProviderType
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The rules the search rests on, from a source stored in the database (its server unreachable). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class SearchRulesTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so every use asks testApp() for the database again instead of keeping one taken
     * when the instance was built.
     */
    private val db get() = testApp().database

    /**
     * Category ids are 1 for Drama and 2 for Comedy. Night Train (id 20) sits in Drama and Night
     * Shift (id 21) in Comedy. The block returns the provider id that insert gave.
     */
    private fun store(protectedDrama: Boolean = false, adultDrama: Boolean = false) = runBlocking {
        val pid = db.providerDao().insert(ProviderEntity(name = "Home Panel", type = ProviderType.XTREAM_CODES, serverUrl = "http://127.0.0.1:9", username = "alice", isActive = true))
        db.categoryDao().insertAll(listOf(CategoryEntity(1, pid, 10, "Drama", ContentType.MOVIE, isAdult = adultDrama, isUserProtected = protectedDrama), CategoryEntity(2, pid, 11, "Comedy", ContentType.MOVIE)))
        db.movieDao().insertAll(listOf(MovieEntity(20, pid, 201, "Night Train", "", categoryId = 1, plot = "A journey in the dark."), MovieEntity(21, pid, 202, "Night Shift", "", categoryId = 2, plot = "Jokes after hours.")))
        pid
    }

    /**
     * Takes the first node with the text and fires its click action. Texts such as Search can
     * match more than one node.
     */
    private fun click(text: String) = compose.onAllNodesWithText(text).onFirst().performSemanticsAction(SemanticsActions.OnClick)

    /**
     * Reads the tree once without waiting, so it is only meaningful inside waitFor.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun search(query: String) {
        compose.waitForText("Search")
        click("Search")
        compose.onNodeWithContentDescription(FIELD).performClick()
        // The node described as FIELD is not the one that takes text. The editable node is found
        // below it in the unmerged tree and its text is replaced, so an earlier query never stays
        // in front.
        compose.onNode(hasSetTextAction() and hasAnyAncestor(hasContentDescription(FIELD)), useUnmergedTree = true).performTextReplacement(query)
    }

    @Test
    fun aResultInALockedCategoryAsksForThePin() {
        testApp().preferencesRepository.setPin("1234")
        store(protectedDrama = true)
        search("night")
        // Waiting for the unlocked result proves the results have loaded before the locked one is
        // clicked.
        compose.waitForText("Night Shift")
        click("Night Train")
        compose.enterWrongThenRightPin("1234")
        compose.waitForText("A journey in the dark.")
    }

    @Test
    fun theRoutesQuerySearchesAndHideAdultLeavesAdultResultsOut() {
        testApp().preferencesRepository.setPin("1234")
        // Parental level 3 is set here together with an adult Drama category.
        testApp().preferencesRepository.setParentalLevel(3)
        store(adultDrama = true)
        compose.waitForText("Search")
        // The route's query argument starts the search without typing. navController is only read
        // after the dashboard is shown.
        compose.runOnUiThread { compose.activity.navController!!.navigate("search?query=night") }
        compose.waitForText("Night Shift")
        // An adult result must be absent from the tree, not merely locked: this only passes once
        // no node carries the title.
        compose.waitFor { !shows("Night Train") }
        click("Night Shift")
        compose.waitForText("Jokes after hours.")
    }

    @Test
    fun aLongPressAddsTheResultToTheFavourites() {
        val pid = store()
        search("shift")
        compose.waitForText("Night Shift")
        // A long press through the semantics action opens the result's menu.
        compose.onAllNodesWithText("Night Shift").onFirst().performSemanticsAction(SemanticsActions.OnLongClick)
        compose.waitForText("Add to Favorites")
        // Moves the test clock 600 ms before the menu item is clicked.
        compose.mainClock.advanceTimeBy(600)
        click("Add to Favorites")
        // contentId 21 is the id store gives Night Shift.
        compose.waitForData { testApp().favoriteRepository.getFavorites(listOf(pid), ContentType.MOVIE).first().any { it.contentId == 21L } }
    }

    private companion object {
        /**
         * Content description that both finds the field and marks the ancestor of its editable
         * node.
         */
        const val FIELD = "Search channels, movies and series"
    }
}
