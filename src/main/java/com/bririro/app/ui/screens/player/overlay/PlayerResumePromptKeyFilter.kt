package com.bririro.app.ui.screens.player.overlay

import android.view.KeyEvent as NativeKeyEvent
import androidx.compose.ui.input.key.KeyEvent

/**
 * Returns true only for a DPAD up or DPAD down press. Releases and all other keys give false.
 */
internal object PlayerResumePromptKeyFilter : Function1<KeyEvent, Boolean> {
    override operator fun invoke(keyEvent: KeyEvent): Boolean {
        return keyEvent.nativeKeyEvent.isUpOrDown()
    }

    private fun NativeKeyEvent.isUpOrDown(): Boolean {
        // We only care to trap DPAD UP / DPAD DOWN once on the DOWN press. Let everything else pass through.
        return action == NativeKeyEvent.ACTION_DOWN && (keyCode == NativeKeyEvent.KEYCODE_DPAD_UP || keyCode == NativeKeyEvent.KEYCODE_DPAD_DOWN)
    }
}
