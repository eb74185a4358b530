/*
 * Builds TvInteractionSounds tied to the current view and remembers it per view. Its callbacks
 * play the focus-navigation-left and key-click framework sound effects, and any exception thrown
 * during playback is caught and discarded.
 */
@file:JvmName("TvInteractionSoundsKt")

package com.bririro.app.ui.interaction

import android.media.AudioManager
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalView

@Composable
fun rememberTvInteractionSounds(): TvInteractionSounds {
    val view = LocalView.current
    return remember(view) {
        TvInteractionSounds(
            playNavigate = { playSound(view, AudioManager.FX_FOCUS_NAVIGATION_LEFT) },
            playSelect = { playSound(view, AudioManager.FX_KEY_CLICK) }
        )
    }
}

private fun playSound(
    view: View,
    sound: Int
) {
    runCatching {
        view.playSoundEffect(sound)
    }
}
