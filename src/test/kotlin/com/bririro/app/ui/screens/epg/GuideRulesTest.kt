/*
 * Mixes MainActivity's UI with EpgViewModel instances built by hand over the same app database. A
 * local ProviderServer acts as both the source and an EPG host. addSource() adds the source
 * through the UI and waits until programmes are stored, so every test starts from a synced guide.
 * The tests then cover paging, the scheduled-only filter, a manual EPG mapping, a PIN-gated
 * category and the choice of the opening category.
 */
package com.bririro.app.ui.screens.epg

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.bririro.app.MainActivity
import com.bririro.app.addXtreamSource
import com.bririro.app.enterPin
import com.bririro.app.testApp
import com.bririro.app.waitFor
import com.bririro.app.waitForData
import com.bririro.app.waitForText
import com.bririro.data.local.entity.ChannelEntity
import com.bririro.data.local.entity.EpgSourceEntity
import com.bririro.data.local.entity.FavoriteEntity
import com.bririro.domain.model.ContentType
import com.bririro.data.local.entity.ProviderEpgSourceEntity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.providerserver.ProviderServer

/** The guide's paging, its EPG override and its PIN gate. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h1600dp")
class GuideRulesTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val server = ProviderServer.fromResource().apply { start() }
    private val app = testApp()
    /**
     * A getter, so each use reads app.database afresh.
     */
    private val db get() = app.database

    @After
    fun stop() = server.stop()

    /**
     * Built from the app's own DAOs, repositories and managers, so it sees everything the UI and
     * the sync write.
     */
    private fun viewModel() = EpgViewModel(
        db.providerDao(), db.categoryDao(), db.channelDao(), db.programDao(), app.favoriteRepository, app.channelRepository,
        app.getCustomCategories, db.combinedM3uProfileDao(), app.preferencesRepository, app.syncManager, app.recordingManager, app.programReminderManager, app.epgSourceRepository
    )

    @Test
    fun theGuideShowsSixtyChannelsThenMoreOnDemandAndScheduledOnlyDropsTheEmptyOnes() {
        val providerId = addSource()
        runBlocking {
            val news = db.categoryDao().getByProviderAndType(providerId, "LIVE").first().single { it.name == "News" }
            // Adds 64 extra channels to News, with empty stream URLs and no programmes. Together
            // with the category's two synced channels, that makes 66.
            db.channelDao().insertAll((1..64).map { ChannelEntity(id = 900_000L + it, providerId = providerId, name = "Extra $it", streamUrl = "", categoryId = news.id, number = 100 + it) })
        }
        val vm = viewModel()
        // The first page stops at 60 of the 66 channels and reports that more are available.
        compose.waitFor { vm.uiState.value.channels.size == 60 && vm.uiState.value.hasMoreChannels }
        vm.requestMoreChannels()
        // The second page adds the remaining six, and no more are reported.
        compose.waitFor { vm.uiState.value.channels.size == 66 && !vm.uiState.value.hasMoreChannels }
        // Scheduled-only keeps the channels with programmes in the window.
        vm.setScheduledOnly(true)
        // Only the two synced channels have programmes in the window, so all 64 extras drop out.
        compose.waitFor { vm.uiState.value.channels.map { it.name } == listOf("News One", "World News") }
    }

    @Test
    fun anOverrideSearchesTheExternalGuideAndTheGuideUsesTheSavedMapping() {
        val providerId = addSource()
        // An extra EPG source at the server's EPG URL, linked to the source on the next line, so
        // that refresh downloads its programmes.
        val sourceId = runBlocking { db.epgSourceDao().insert(EpgSourceEntity(name = "Extra Guide", url = server.epgUrl)) }
        runBlocking { db.providerEpgSourceDao().insert(ProviderEpgSourceEntity(providerId, sourceId)) }
        val vm = viewModel()
        vm.refresh()
        compose.waitForData { db.epgProgrammeDao().countBySource(sourceId) > 0 }
        compose.waitFor { vm.uiState.value.channels.isNotEmpty() }
        val newsOne = vm.uiState.value.channels.single { it.name == "News One" }

        vm.openEpgOverride(newsOne)
        vm.searchEpgOverride("world")
        // The search "world" leaves a single candidate among the extra guide's channels.
        compose.waitFor { vm.overrideUiState.value.candidates.map { it.displayName } == listOf("World News") }
        vm.saveEpgOverride(vm.overrideUiState.value.candidates.single())
        // Saving stores a mapping for News One under its source, flagged as a manual override.
        compose.waitForData { app.epgSourceRepository.getChannelMapping(providerId, newsOne.id)?.isManualOverride == true }
        compose.waitFor {
            val mapped = vm.uiState.value.channels.single { it.id == newsOne.id }
            // Once the mapping applies, the programmes keyed by the channel's new epgChannelId
            // must include Café Culture.
            vm.uiState.value.programsByChannel[mapped.epgChannelId].orEmpty().any { it.title == "Café Culture" }
        }
    }

    @Test
    fun aLockedFirstCategoryIsPassedOverAtStartupAndOpensAfterThePin() {
        val providerId = addSource()
        app.preferencesRepository.setPin("1234")
        // Protecting News makes the guide open on Sports instead, leaving no News One row on
        // screen.
        runBlocking { db.categoryDao().setUserProtected(db.categoryDao().getByProviderAndType(providerId, "LIVE").first().single { it.name == "News" }.id, true) }
        compose.onNodeWithText("Guide").performClick()
        compose.waitForText("Sports One", substring = true)
        assertEquals(0, compose.onAllNodesWithText("News One", substring = true).fetchSemanticsNodes().size)
        compose.onNodeWithText("News").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForText("Enter PIN")
        // Lets the dialog's opening moment pass, so the PIN entry takes input.
        compose.mainClock.advanceTimeBy(600)
        compose.enterPin("0000")
        // After a wrong PIN, the News channels stay hidden.
        compose.waitForText("Incorrect PIN")
        assertEquals(0, compose.onAllNodesWithText("News One", substring = true).fetchSemanticsNodes().size)
        compose.enterPin("1234")
        compose.waitForText("News One", substring = true)
    }

    @Test
    fun theGuideOpensOnTheDefaultCategoryChosenInSettingsThenTheUsersPickAndFallsBackToTheFirstCategoryAGroup() {
        val providerId = addSource()
        val worldNews = runBlocking { db.channelDao().getByProviderSync(providerId).single { it.name == "World News" }.id }
        // The group is written with id 7, so its category id in the guide, -7, is known in
        // advance.
        db.openHelper.writableDatabase.execSQL("INSERT INTO favorite_groups (id, providerId, name, contentType, position) VALUES (?, ?, ?, ?, ?)", arrayOf(7L, providerId, "My Picks", "LIVE", 0))
        runBlocking { db.favoriteDao().insert(FavoriteEntity(providerId = providerId, contentId = worldNews, contentType = ContentType.LIVE, groupId = 7L)) }
        // The default category is chosen in Settings among the source's categories.
        listOf("Settings", "Live TV & Browsing", "Guide Default Category", "Kids").forEach {
            compose.waitForText(it)
            compose.onAllNodesWithText(it).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        }
        // The choice made through the settings screens is read back from the preferences before
        // the view model is built.
        compose.waitForData { app.preferencesRepository.observeGuideDefaultCategory().first() == "Kids" }
        val vm = viewModel()
        val names = { vm.uiState.value.channels.map { it.name } }
        // The guide opens on Kids even though Kids is the last category.
        compose.waitFor { names() == listOf("Kids Fun", "Cartoon Time") }
        // The favourite group comes before the source's categories.
        assertEquals(listOf("My Picks", "News", "Sports", "Kids"), vm.uiState.value.categories.map { it.name })
        val sports = vm.uiState.value.categories.single { it.name == "Sports" }.id
        vm.selectCategory(sports)
        compose.waitFor { names() == listOf("Sports One", "Sports Extra") }
        // The picked category is hidden: the guide falls back to the first category, the group.
        app.preferencesRepository.setHiddenCategories(setOf(sports))
        // -7 is group 7's negated id, and that group holds only World News.
        compose.waitFor { names() == listOf("World News") && vm.uiState.value.selectedCategoryId == -7L }
    }

    /**
     * Returns the id of the single provider once some provider has stored programmes.
     */
    private fun addSource(): Long {
        compose.addXtreamSource(server)
        compose.waitForData { db.providerDao().getAllSync().any { db.programDao().countByProvider(it.id) > 0 } }
        return runBlocking { db.providerDao().getAllSync().single().id }
    }
}
