/*
 * Decides which key events the sleep timer overlay consumes. invoke returns true only for key-down
 * events whose code is not back, a D-pad direction, D-pad center, Enter or numpad Enter.
 */
package com.bririro.app.ui.screens.player.overlay

import android.view.KeyEvent as NativeKeyEvent
import androidx.compose.ui.input.key.KeyEvent

internal object PlayerSleepTimerKeyFilter : Function1<KeyEvent, Boolean> {
    override operator fun invoke(keyEvent: KeyEvent): Boolean {
        return keyEvent.nativeKeyEvent.isNonNavigationKey()
    }

    // Swallows key presses other than navigation, back and confirm keys.
    private fun NativeKeyEvent.isNonNavigationKey(): Boolean {
        // Key-up and other non-down actions are never consumed, so only the press is judged.
        if (action != NativeKeyEvent.ACTION_DOWN) return false

        return keyCode != NativeKeyEvent.KEYCODE_BACK &&
            keyCode != NativeKeyEvent.KEYCODE_DPAD_UP &&
            keyCode != NativeKeyEvent.KEYCODE_DPAD_DOWN &&
            keyCode != NativeKeyEvent.KEYCODE_DPAD_LEFT &&
            keyCode != NativeKeyEvent.KEYCODE_DPAD_RIGHT &&
            keyCode != NativeKeyEvent.KEYCODE_DPAD_CENTER &&
            keyCode != NativeKeyEvent.KEYCODE_ENTER &&
            keyCode != NativeKeyEvent.KEYCODE_NUMPAD_ENTER
    }
}
