/*
 * Tests Settings → EPG Sources against an XMLTV guide served by a ProviderServer, which each test
 * instance starts when built and stops after the test. The first test adds the guide by URL
 * through the UI, waits until programmes are stored under its source, then deletes the source and
 * waits until they are gone. The second test seeds two sources linked to one provider and moves
 * the top one down. Both insert an M3U provider directly, because the page lists sources for a
 * provider.
 */
package com.bririro.app.ui.screens.settings

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.bririro.app.MainActivity
import com.bririro.app.testApp
import com.bririro.app.waitForData
import com.bririro.app.waitForText
import com.bririro.data.local.entity.EpgSourceEntity
import com.bririro.data.local.entity.ProviderEntity
import com.bririro.data.local.entity.ProviderEpgSourceEntity
import com.bririro.domain.model.ProviderType
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.providerserver.ProviderServer

/** Settings → EPG Sources against the provider stand-in's XMLTV guide. */
@RunWith(RobolectricTestRunner::class)
class EpgSourcesTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val server = ProviderServer.fromResource().apply { start() }

    @After
    fun stop() = server.stop()

    private fun click(text: String) = compose.onAllNodesWithText(text).onFirst().performSemanticsAction(SemanticsActions.OnClick)

    @Test
    fun addsTheStandInsGuideByUrlStoresItsProgrammesThenDeletesIt() {
        val app = testApp()
        val providerId = runBlocking {
            app.database.providerDao().insert(ProviderEntity(name = "Test List", type = ProviderType.M3U, m3uUrl = server.playlistUrl, isActive = true))
        }
        compose.waitForText("Settings")
        click("Settings")
        click("EPG Sources")
        compose.waitForText("No EPG sources for this source yet.")
        click("Add Source")
        // No other matcher is used, so the add dialog must hold a single editable field.
        compose.onNode(hasSetTextAction()).performTextReplacement(server.epgUrl)
        click("Add")
        compose.waitForText(server.epgUrl)
        // Adding creates one link for the provider, and its epgSourceId is what the programme
        // counts are keyed on.
        val sourceId = runBlocking { app.database.providerEpgSourceDao().getForProviderSync(providerId).single().epgSourceId }
        compose.waitForData { app.database.epgProgrammeDao().countBySource(sourceId) > 0 }

        click("Delete")
        // Deleting takes two clicks: Delete, then Confirm Delete.
        click("Confirm Delete")
        compose.waitForText("No EPG sources for this source yet.")
        // Removing the source also removes its stored programmes.
        compose.waitForData { app.database.epgProgrammeDao().countBySource(sourceId) == 0 }
    }

    @Test
    fun movesASourceDownBySwappingPriorities() {
        val app = testApp()
        val db = app.database
        val ids = runBlocking {
            val providerId = db.providerDao().insert(ProviderEntity(name = "Test List", type = ProviderType.M3U, m3uUrl = server.playlistUrl, isActive = true))
            // First gets priority 0 and Second priority 1. The block returns the provider id
            // paired with the two source ids in that order.
            listOf("First", "Second").mapIndexed { i, name ->
                db.epgSourceDao().insert(EpgSourceEntity(name = name, url = server.epgUrl)).also { db.providerEpgSourceDao().insert(ProviderEpgSourceEntity(providerId, it, i)) }
            }.let { providerId to it }
        }
        compose.waitForText("Settings")
        click("Settings")
        click("EPG Sources")
        // The second name showing means the list is loaded.
        compose.waitForText("Second")
        // The first Down button belongs to the top source, First.
        click("Down")
        // After the move the link order is the reverse of the seeded order: ids [a, b] become [b,
        // a].
        compose.waitForData { db.providerEpgSourceDao().getForProviderSync(ids.first).map { it.epgSourceId } == ids.second.reversed() }
    }
}
