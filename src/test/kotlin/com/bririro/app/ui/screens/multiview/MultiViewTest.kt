package com.bririro.app.ui.screens.multiview

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.bririro.app.MainActivity
import com.bririro.app.navigation.Routes
import com.bririro.app.ui.screens.player.addSource
import com.bririro.app.ui.screens.player.play
import com.bririro.app.ui.screens.player.shows
import com.bririro.data.mapper.toDomain
import com.bririro.domain.model.ContentType
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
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
        val app = compose.addSource(server)
        val channels = runBlocking {
            val provider = app.database.providerDao().getAllSync().single()
            val news = app.database.categoryDao().getByProviderAndType(provider.id, ContentType.LIVE.name).first().first { it.name == "News" }
            app.database.channelDao().getByCategory(provider.id, news.id).first().map { it.toDomain() }
        }
        val newsOne = channels.first { it.name == "News One" }
        val worldNews = channels.first { it.name == "World News" }
        app.multiViewManager.slots.value = listOf(newsOne, null, worldNews, null)
        compose.runOnUiThread { compose.activity.navController!!.navigate(Routes.MULTI_VIEW) }

        compose.play { compose.shows("News One") && compose.shows("World News") }
        compose.play { "/live/alice/secret/101.ts" in server.streamRequests && "/live/alice/secret/102.ts" in server.streamRequests }
        assertEquals(1, compose.onAllNodes(hasText("Audio")).fetchSemanticsNodes().size)
    }
}
