/*
 * Launches the app once under Robolectric. It starts a ProviderServer, registers TvProviderStandIn
 * and StandInPlugin, and points the DNS list at the server. It then waits for the first screen and
 * prints every text node depth-first. Setup runs after the compose rule has launched MainActivity.
 */
package com.bririro.app

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onRoot
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.plugin.StandInPlugin
import stubs.providerserver.ProviderServer
import stubs.tvprovider.TvProviderStandIn

/**
 * The start command (tools/start.sh): launches MainActivity under Robolectric with the provider
 * stand-in running on 127.0.0.1 (the DNS list's API URL pointed at it, so "Add Source" offers its
 * panel), the stand-in plugin and the TV provider stand-in registered, lets it settle, and prints
 * the text the first screen shows. Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val server = ProviderServer.fromResource()
        server.start()
        TvProviderStandIn.register()
        testApp().dnsConfigManager.setApiUrl(server.dnsUrl)
        StandInPlugin.register(testApp())
        // The first screen is drawn once the database has answered.
        compose.waitFor { compose.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        println("=== first screen ===")
        // The unmerged tree is walked, so each text prints from the node that holds it.
        printTexts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        server.stop()
    }

    private fun printTexts(node: SemanticsNode) {
        // A node's texts print before its children's, and children in their order.
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        node.children.forEach { printTexts(it) }
    }
}
