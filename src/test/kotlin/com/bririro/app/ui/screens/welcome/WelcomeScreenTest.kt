/*
 * Checks that with no source saved, the start screen is the welcome screen. It should show the app
 * title, an explanation that no source exists and a clickable Add Source action.
 */
package com.bririro.app.ui.screens.welcome

import androidx.compose.ui.test.assertHasClickAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.bririro.app.MainActivity
import com.bririro.app.waitForText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WelcomeScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsWelcomeWhileNoSourceIsSaved() {
        // Waiting for Add Source lets the start screen finish composing before the other
        // assertions run.
        compose.waitForText("Add Source")
        compose.onNodeWithText("Bririro").assertExists()
        compose.onNodeWithText("No source is set up yet. Add one to start watching.").assertExists()
        compose.onNodeWithText("Add Source").assertHasClickAction()
    }
}
