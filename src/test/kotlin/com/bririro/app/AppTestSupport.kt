/*
 * Helpers for Robolectric UI runs. testApp gives the application with a test WorkManager, and
 * waitFor polls a condition while letting the main looper and Compose settle. The other helpers
 * drive the setup and PIN screens through semantics actions, waiting for each screen's text before
 * acting on it.
 */
package com.bririro.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.runBlocking
import stubs.providerserver.ProviderServer

/** The app under test, and a fresh WorkManager bound to it (WorkManager is a process singleton). */
fun testApp(): BririroApplication {
    val app = ApplicationProvider.getApplicationContext<BririroApplication>()
    // PRESERVE_EXECUTORS keeps the configuration's own executors, so enqueued work runs on them.
    WorkManagerTestInitHelper.initializeTestWorkManager(
        app,
        app.workManagerConfiguration,
        WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS
    )
    return app
}

/**
 * Lets the app run (main looper and background work) until [condition] holds. Under Robolectric
 * the test thread is the main thread, so each round idles it before checking.
 */
fun ComposeTestRule.waitFor(timeoutMillis: Long = 20_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (true) {
        // The test thread is the main thread, so each round first drains the main looper and
        // pending composition.
        waitForIdle()
        if (condition()) return
        // Past the deadline this throws IllegalStateException. The condition is still checked once
        // more after the deadline has passed.
        check(System.currentTimeMillis() < deadline) { "Condition not met within $timeoutMillis ms" }
        Thread.sleep(50)
    }
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitFor { onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }

/** Waits until [condition] holds, reading the app's database. */
fun ComposeTestRule.waitForData(condition: suspend () -> Boolean) = waitFor { runBlocking { condition() } }

/** Adds the provider stand-in's panel as an Xtream source (alice) through the setup screen, as a user does. */
fun ComposeTestRule.addXtreamSource(server: ProviderServer) {
    // The "Local Panel" entry comes from the server's list, so the URL is set before the setup
    // screen loads it.
    testApp().dnsConfigManager.setApiUrl(server.dnsUrl)
    waitForText("Add Source")
    // onFirst, because the same text can label more than one node.
    onAllNodesWithText("Add Source").onFirst().performSemanticsAction(SemanticsActions.OnClick)
    waitForText("Local Panel")
    onAllNodesWithText("Local Panel").onFirst().performSemanticsAction(SemanticsActions.OnClick)
    onNodeWithContentDescription("Name").performTextInput("Home Panel")
    onNodeWithContentDescription("Username").performTextInput("alice")
    onNodeWithContentDescription("Password").performTextInput("secret")
    onAllNodesWithText("Save").onFirst().performSemanticsAction(SemanticsActions.OnClick)
}

/** Types [pin] into the open PIN dialog and confirms it. */
fun ComposeTestRule.enterPin(pin: String) {
    // Replacement rather than input, so a second try overwrites the earlier PIN instead of
    // appending.
    onNodeWithContentDescription("Enter PIN").performTextReplacement(pin)
    onNodeWithText("OK").performSemanticsAction(SemanticsActions.OnClick)
}

/** Once the PIN dialog takes input (after its opening moment), a wrong PIN shows its message; then [pin] is entered. */
fun ComposeTestRule.enterWrongThenRightPin(pin: String) {
    waitForText("Enter PIN")
    mainClock.advanceTimeBy(600)
    // "0000" is taken as wrong, so pin must differ from it.
    enterPin("0000")
    waitForText("Incorrect PIN")
    enterPin(pin)
}
