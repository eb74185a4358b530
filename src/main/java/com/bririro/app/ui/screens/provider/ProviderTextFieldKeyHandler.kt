/*
 * Handles D-pad and Back key-downs for a text field on television devices while the field is in
 * input mode. Left and Right move the cursor, Right at the end of a password field hands focus to
 * the visibility toggle, and Back cancels the edit. The handler shares the cursor, baseline text
 * and mode flags with its caller through MutableState holders. Any other key, key-up or non-input
 * state returns false so default handling still runs.
 */
package com.bririro.app.ui.screens.provider

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

/**
 * Implements the key-event function type, so an instance can be passed straight in as a key
 * handler; a true result marks the event as consumed.
 */
internal class ProviderTextFieldKeyHandler(
    private val isTelevisionDevice: Boolean,
    private val value: String,
    private val onValueChange: (String) -> Unit,
    private val keyboardController: SoftwareKeyboardController?,
    private val containerFocusRequester: FocusRequester,
    private val isPassword: Boolean,
    private val visibilityToggleFocusRequester: FocusRequester,
    private val acceptsInput: MutableState<Boolean>,
    private val fieldValue: MutableState<TextFieldValue>,
    private val editBaselineValue: MutableState<String>,
    private val pendingInputActivation: MutableState<Boolean>
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        val nativeEvent = keyEvent.nativeKeyEvent
        return when {
            isTelevisionDevice && acceptsInput.value && nativeEvent.action == AndroidKeyEvent.ACTION_DOWN -> {
                val currentValue = fieldValue.value
                when (nativeEvent.keyCode) {
                    AndroidKeyEvent.KEYCODE_DPAD_LEFT -> {
                        // Collapses any selection to a cursor one step left of its end; at index 0
                        // the coercion keeps it at 0 rather than -1.
                        val nextIndex = (currentValue.selection.end - 1).coerceAtLeast(0)
                        fieldValue.value = fieldValue.value.copy(
                            selection = TextRange(nextIndex)
                        )
                        true
                    }

                    AndroidKeyEvent.KEYCODE_DPAD_RIGHT -> {
                        // At the end of a password field, move on to the visibility toggle
                        if (isPassword && currentValue.selection.end >= fieldValue.value.text.length) {
                            visibilityToggleFocusRequester.requestFocus()
                            true
                        } else {
                            // Clamped to the text length, so with text "abc" and the cursor at 3
                            // the cursor stays at 3.
                            val nextIndex = (currentValue.selection.end + 1)
                                .coerceAtMost(fieldValue.value.text.length)
                            fieldValue.value = fieldValue.value.copy(
                                selection = TextRange(nextIndex)
                            )
                            true
                        }
                    }

                    AndroidKeyEvent.KEYCODE_BACK -> {
                        // Discard the edit: restore the baseline text and return focus to the container
                        fieldValue.value = TextFieldValue(
                            text = editBaselineValue.value,
                            selection = TextRange(editBaselineValue.value.length)
                        )
                        // The caller is notified only when the baseline differs from its current
                        // value, so cancelling an unchanged edit raises no callback.
                        if (editBaselineValue.value != value) {
                            onValueChange(editBaselineValue.value)
                        }
                        // Clearing both flags leaves input mode, so later key-downs fall to the
                        // outer else and return false.
                        acceptsInput.value = false
                        pendingInputActivation.value = false
                        keyboardController?.hide()
                        containerFocusRequester.requestFocus()
                        true
                    }

                    else -> false
                }
            }

            else -> false
        }
    }
}
