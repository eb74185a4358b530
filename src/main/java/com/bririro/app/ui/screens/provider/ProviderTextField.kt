/*
 * Draws a labelled single-line input whose text lives in a local TextFieldValue kept in step with
 * the caller's value, so the caret survives recomposition while outside changes still replace the
 * text. On a television the field starts read-only. Clicking the surrounding box records the
 * current value as the edit baseline and turns input on. A pending flag, handled in an effect,
 * then moves focus into the field and shows the keyboard. Key events go through
 * ProviderTextFieldKeyHandler, which shares the input, baseline, pending and focus states with
 * this function. Password fields get a visibility toggle button and a brief reveal of the newest
 * character.
 */
package com.bririro.app.ui.screens.provider

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.OutlinedButton
import androidx.tv.material3.Text
import com.bririro.app.R
import com.bririro.app.device.rememberIsTelevisionDevice
import com.bririro.app.ui.theme.focusBorder
import com.bririro.app.ui.theme.onSurface
import com.bririro.app.ui.theme.onSurfaceDim
import com.bririro.app.ui.theme.primary
import com.bririro.app.ui.theme.surfaceElevated
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A labelled one-line field of the setup form. On TV the field takes input only after its
 * container is clicked; D-pad keys then move the caret and Back discards the edit. A password is
 * masked, with the last typed character shown for a moment.
 */
@Composable
internal fun ProviderTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    isPassword: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text
) {
    val isTelevisionDevice = rememberIsTelevisionDevice()
    val keyboardController = LocalSoftwareKeyboardController.current
    val scope = rememberCoroutineScope()
    // Three focus targets: the clickable box, the text field inside it and the password toggle;
    // the key handler receives the box and toggle requesters alongside the field's own state.
    val containerFocusRequester = remember { FocusRequester() }
    val inputFocusRequester = remember { FocusRequester() }
    val visibilityToggleFocusRequester = remember { FocusRequester() }
    val bringIntoViewRequester = remember { BringIntoViewRequester() }
    // On devices other than a television, input is on from the start; the flag is remembered
    // without a key, so only the first device check sets it.
    val acceptsInput = remember { mutableStateOf(!isTelevisionDevice) }
    // Set by a click and cleared by the effect below once focus has been requested, so every click
    // changes the effect key again.
    val pendingInputActivation = remember { mutableStateOf(false) }
    val editBaselineValue = remember { mutableStateOf(value) }
    // The caret starts at the end of the text, e.g. value "abc" gives the selection 3..3.
    val fieldValue = remember { mutableStateOf(TextFieldValue(value, TextRange(value.length))) }
    var passwordVisible by remember { mutableStateOf(false) }
    // Index of the password character to draw in clear, or null when none is shown.
    var revealedIndex by remember { mutableStateOf<Int?>(null) }
    // True while the box or anything inside it holds focus; it picks the border colour.
    var focused by remember { mutableStateOf(false) }

    // Text set from outside (a DNS choice, an imported file) replaces the field's text.
    LaunchedEffect(value) {
        // Only a differing text is replaced, so when the new value is the text this field just
        // reported, the caret and selection stay where the user put them.
        if (fieldValue.value.text != value) fieldValue.value = TextFieldValue(value, TextRange(value.length))
    }
    // Focus is requested from an effect, after the recomposition that made the field editable, not
    // inside the click handler.
    LaunchedEffect(pendingInputActivation.value) {
        if (pendingInputActivation.value) {
            inputFocusRequester.requestFocus()
            keyboardController?.show()
            // Resetting the flag lets the next click change the key again and rerun this effect.
            pendingInputActivation.value = false
        }
    }
    // Each new index restarts the effect and cancels the running delay, so the newest character
    // stays visible for the full REVEAL_MILLIS; typing "a" then "b" quickly shows only the "b".
    LaunchedEffect(revealedIndex) {
        if (revealedIndex != null) {
            delay(REVEAL_MILLIS)
            revealedIndex = null
        }
    }

    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(text = label, style = MaterialTheme.typography.labelMedium, color = onSurfaceDim)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Background, border and padding sit on the box so the outline wraps the field; the
            // padding comes last and therefore lies inside the border.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .bringIntoViewRequester(bringIntoViewRequester)
                    .background(surfaceElevated, RoundedCornerShape(10.dp))
                    .border(BorderStroke(2.dp, if (focused) focusBorder else surfaceElevated), RoundedCornerShape(10.dp))
                    .focusRequester(containerFocusRequester)
                    .onFocusChanged { state ->
                        focused = state.hasFocus
                        // hasFocus also counts the inner text field, so the highlight and
                        // scrolling apply while typing; the scroll runs in a coroutine outside the
                        // focus callback.
                        if (state.hasFocus) scope.launch { scrollProviderFieldIntoView(bringIntoViewRequester) }
                    }
                    .clickable(enabled = !acceptsInput.value) {
                        // The baseline is the caller's value at the moment editing starts, and it
                        // is shared with the key handler.
                        editBaselineValue.value = value
                        acceptsInput.value = true
                        pendingInputActivation.value = true
                    }
                    .padding(horizontal = 14.dp, vertical = 12.dp)
            ) {
                BasicTextField(
                    value = fieldValue.value,
                    onValueChange = { next ->
                        val grew = next.text.length > fieldValue.value.text.length
                        fieldValue.value = next
                        revealedIndex = if (isPassword && grew) next.selection.end - 1 else null
                        if (next.text != value) onValueChange(next.text)
                    },
                    readOnly = !acceptsInput.value,
                    singleLine = true,
                    textStyle = TextStyle(color = onSurface),
                    cursorBrush = SolidColor(primary),
                    keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
                    visualTransformation = if (isPassword && !passwordVisible) {
                        // A new transformation is built for each revealedIndex, so the clear
                        // character follows the latest input.
                        RevealingPasswordVisualTransformation(revealedIndex)
                    } else {
                        // Plain fields, and passwords set to visible, are drawn as typed.
                        VisualTransformation.None
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(inputFocusRequester)
                        .semantics { contentDescription = label }
                        .onPreviewKeyEvent(
                            ProviderTextFieldKeyHandler(
                                isTelevisionDevice = isTelevisionDevice,
                                value = value,
                                onValueChange = onValueChange,
                                keyboardController = keyboardController,
                                containerFocusRequester = containerFocusRequester,
                                isPassword = isPassword,
                                visibilityToggleFocusRequester = visibilityToggleFocusRequester,
                                acceptsInput = acceptsInput,
                                fieldValue = fieldValue,
                                editBaselineValue = editBaselineValue,
                                pendingInputActivation = pendingInputActivation
                            )
                        )
                )
            }
            // The toggle exists only for password fields; it flips passwordVisible and its label
            // follows.
            if (isPassword) {
                OutlinedButton(
                    onClick = { passwordVisible = !passwordVisible },
                    modifier = Modifier.focusRequester(visibilityToggleFocusRequester)
                ) {
                    Text(stringResource(if (passwordVisible) R.string.setup_password_hide else R.string.setup_password_show))
                }
            }
        }
    }
}

/**
 * How long, in milliseconds, the newest password character stays readable.
 */
private const val REVEAL_MILLIS = 1_500L
