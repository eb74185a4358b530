/*
 * Renders a single-line search box: a focusable, clickable container that holds a BasicTextField
 * and a trailing search or clear icon. The caller owns the text, and the component keeps its own
 * TextFieldValue for the caret and the IME composition. Edits go out through onValueChange, and
 * outside changes come back in through a LaunchedEffect. On TV, D-pad focus lands on the container
 * and the inner field stays read-only and unfocusable until activateInput enables it; a second
 * LaunchedEffect then focuses the field and shows the keyboard, and losing focus locks the field
 * again. requestBringIntoView scrolls the container into view from a coroutine, optionally after a
 * delay.
 */
package com.bririro.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Icon
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.bririro.app.device.rememberIsTelevisionDevice
import com.bririro.app.ui.interaction.mouseClickable
import com.bririro.app.ui.theme.focusBorder
import com.bririro.app.ui.theme.onSurface
import com.bririro.app.ui.theme.onSurfaceDim
import com.bririro.app.ui.theme.primary
import com.bririro.app.ui.theme.surfaceElevated
import com.bririro.app.ui.theme.surfaceHighlight
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Single-line search field.
 *
 * On TV devices the text field only accepts input after the container has been activated;
 * while editing, D-pad left/right move the cursor instead of moving focus.
 */
@Composable
fun SearchInput(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    requester: FocusRequester = remember { FocusRequester() },
    imeAction: ImeAction = ImeAction.Search,
    onSearch: () -> Unit = {},
    enabled: Boolean = true
) {
    // Chooses between the two activation models used throughout: direct focus on phones and
    // tablets, and two-step activation on TV.
    val isTelevision = rememberIsTelevisionDevice()
    var isFocused by remember { mutableStateOf(false) }
    var keyboardRequested by remember { mutableStateOf(false) }
    // Keyed on isTelevision so the state resets if that flag changes. It starts true off TV, so
    // the field is usable at once, and false on TV until activateInput turns it on.
    var isInputEnabled by remember(isTelevision) { mutableStateOf(!isTelevision) }
    // Set by activateInput on TV and cleared by the second LaunchedEffect, so each activation
    // produces one focus-and-keyboard request.
    var shouldActivateInputOnLaunch by remember { mutableStateOf(false) }
    // Seeded once with the caret at the end; later caller updates arrive only through the
    // LaunchedEffect below.
    var textFieldValue by remember {
        mutableStateOf(TextFieldValue(text = value, selection = TextRange(value.length)))
    }
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val inputRequester = remember { FocusRequester() }
    val bringIntoViewRequester = remember { BringIntoViewRequester() }
    val coroutineScope = rememberCoroutineScope()
    // True when either the container or the inner field has focus; a disabled field is never
    // highlighted.
    val isHighlighted = enabled && (isFocused || keyboardRequested)

    // Keep the local field value in sync with external changes, clamping selection and composition.
    LaunchedEffect(value) {
        // Skipped when the caller just echoes text this field produced, so the caret the user
        // placed is not overwritten.
        if (value != textFieldValue.text) {
            // Clamps the old caret into the new text. For example, a caret at 8 becomes (3, 3)
            // when the caller sets the text to "abc".
            val selectionStart = textFieldValue.selection.start.coerceIn(0, value.length)
            val selectionEnd = textFieldValue.selection.end.coerceIn(0, value.length)
            // The IME composition range is clamped the same way and dropped when the clamped start
            // passes the end.
            val composition = textFieldValue.composition?.let { range ->
                val start = range.start.coerceIn(0, value.length)
                val end = range.end.coerceIn(0, value.length)
                if (start <= end) TextRange(start, end) else null
            }
            textFieldValue = textFieldValue.copy(
                text = value,
                selection = TextRange(selectionStart, selectionEnd),
                composition = composition,
            )
        }
    }

    // On TV, focus the text field and show the keyboard once it has become focusable.
    LaunchedEffect(isInputEnabled, shouldActivateInputOnLaunch) {
        // Keyed on both flags so it reruns after activateInput's changes have recomposed and the
        // field's focusProperties allow focus. It does nothing unless the device is a TV, input is
        // enabled and an activation is pending.
        if (!isTelevision || !isInputEnabled || !shouldActivateInputOnLaunch) {
            return@LaunchedEffect
        }
        inputRequester.requestFocus()
        keyboardController?.show()
        // A second scroll, 120 ms later, that runs after the focus and keyboard requests above;
        // activateInput has already asked for an immediate one.
        requestBringIntoView(coroutineScope, bringIntoViewRequester, delayMillis = 120)
        // Clearing the flag reruns this effect, but the early return above makes that run do
        // nothing.
        shouldActivateInputOnLaunch = false
    }

    val borderColor = if (isHighlighted) {
        focusBorder
    } else {
        onSurfaceDim.copy(alpha = 0.5f)
    }
    val containerColor = if (isHighlighted) {
        surfaceHighlight
    } else {
        surfaceElevated
    }
    val borderWidth = if (isHighlighted) 2.dp else 1.dp

    // The outer Box is the caller's focus target, through requester. Mouse clicks and ordinary
    // clicks both go to activateInput with the same arguments.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(40.dp)
            .focusRequester(requester)
            .bringIntoViewRequester(bringIntoViewRequester)
            .background(containerColor, RoundedCornerShape(8.dp))
            .border(borderWidth, borderColor, RoundedCornerShape(8.dp))
            .semantics(mergeDescendants = true) {
                contentDescription = placeholder
                // Falls back to the placeholder when the text is blank, so accessibility services
                // still have a state to announce.
                stateDescription = if (value.isBlank()) placeholder else value
            }
            .onFocusChanged { state ->
                isFocused = enabled && state.isFocused
            }
            .focusProperties {
                canFocus = enabled
            }
            .mouseClickable(
                enabled = enabled,
                focusRequester = requester,
                onClick = {
                    activateInput(
                        enabled = enabled,
                        isTelevision = isTelevision,
                        requester = inputRequester,
                        keyboardController = keyboardController,
                        inputEnabledSetter = { isInputEnabled = it },
                        launchInputSetter = { shouldActivateInputOnLaunch = it },
                        coroutineScope = coroutineScope,
                        bringIntoViewRequester = bringIntoViewRequester,
                    )
                }
            )
            .clickable(
                enabled = enabled,
                onClick = {
                    activateInput(
                        enabled = enabled,
                        isTelevision = isTelevision,
                        requester = inputRequester,
                        keyboardController = keyboardController,
                        inputEnabledSetter = { isInputEnabled = it },
                        launchInputSetter = { shouldActivateInputOnLaunch = it },
                        coroutineScope = coroutineScope,
                        bringIntoViewRequester = bringIntoViewRequester,
                    )
                }
            )
            .focusable(enabled)
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.TopStart
            ) {
                // The placeholder is hidden while highlighted, so an active empty field shows only
                // the cursor.
                if (value.isEmpty() && !isHighlighted) {
                    Text(
                        text = placeholder,
                        color = onSurfaceDim,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                BasicTextField(
                    value = textFieldValue,
                    onValueChange = { newValue ->
                        textFieldValue = newValue
                        if (newValue.text != value) {
                            onValueChange(newValue.text)
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(inputRequester)
                        .focusProperties {
                            // On TV the field is unfocusable until activated, so D-pad navigation
                            // stops on the container rather than entering the text.
                            canFocus = enabled && (!isTelevision || isInputEnabled)
                            // While editing on TV, left and right presses are cancelled as focus
                            // moves, so they cannot leave the field; onPreviewKeyEvent turns them
                            // into caret moves instead.
                            if (isTelevision && isInputEnabled) {
                                left = FocusRequester.Cancel
                                right = FocusRequester.Cancel
                            }
                        }
                        .onFocusChanged { state ->
                            keyboardRequested = enabled && state.hasFocus
                            if (state.hasFocus) {
                                requestBringIntoView(coroutineScope, bringIntoViewRequester, delayMillis = 120)
                            } else {
                                if (isTelevision) {
                                    // Leaving the field on TV makes it read-only and unfocusable
                                    // again, so returning to it needs another activation.
                                    isInputEnabled = false
                                }
                                keyboardController?.hide()
                            }
                        }
                        .onPreviewKeyEvent { keyEvent ->
                            val nativeEvent = keyEvent.nativeKeyEvent
                            // Only key-down events on TV while editing are handled here. Returning
                            // false hands key-up events and all other cases to the field as usual.
                            if (!isTelevision || !isInputEnabled || nativeEvent.action != android.view.KeyEvent.ACTION_DOWN) {
                                return@onPreviewKeyEvent false
                            }
                            // Caret moves start from the selection end, and any selection
                            // collapses to a single caret.
                            val selectionEnd = textFieldValue.selection.end
                            when (nativeEvent.keyCode) {
                                android.view.KeyEvent.KEYCODE_DPAD_LEFT -> {
                                    // Stops at 0. In "abc", a caret at 0 stays at 0 on left, and a
                                    // caret at 3 stays at 3 on right.
                                    val nextIndex = (selectionEnd - 1).coerceAtLeast(0)
                                    textFieldValue = textFieldValue.copy(selection = TextRange(nextIndex))
                                    // Returning true consumes the key, so the field's own handling
                                    // and focus search do not see it.
                                    true
                                }
                                android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> {
                                    val nextIndex = (selectionEnd + 1).coerceAtMost(textFieldValue.text.length)
                                    textFieldValue = textFieldValue.copy(selection = TextRange(nextIndex))
                                    true
                                }
                                else -> false
                            }
                        },
                    enabled = enabled,
                    readOnly = isTelevision && !isInputEnabled,
                    textStyle = MaterialTheme.typography.bodySmall.copy(
                        color = onSurface
                    ),
                    keyboardOptions = KeyboardOptions(imeAction = imeAction),
                    keyboardActions = KeyboardActions(
                        onSearch = {
                            onSearch()
                            isInputEnabled = false
                            keyboardController?.hide()
                            if (!focusManager.moveFocus(FocusDirection.Down)) {
                                // If there is no focus target below, focus returns to the
                                // container so it stays inside this component.
                                requester.requestFocus()
                            }
                        }
                    ),
                    singleLine = true,
                    cursorBrush = SolidColor(primary)
                )
            }
            // Shows a search glyph when the text is blank and a close glyph otherwise. Only the
            // close state is clickable, and it works as a clear button.
            Icon(
                imageVector = if (value.isBlank()) Icons.Default.Search else Icons.Default.Close,
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 6.dp)
                    .clickable(
                        enabled = value.isNotBlank() && enabled,
                        onClick = {
                            textFieldValue = TextFieldValue("")
                            onValueChange("")
                            activateInput(
                                enabled = enabled,
                                isTelevision = isTelevision,
                                requester = inputRequester,
                                keyboardController = keyboardController,
                                inputEnabledSetter = { isInputEnabled = it },
                                launchInputSetter = { shouldActivateInputOnLaunch = it },
                                coroutineScope = coroutineScope,
                                bringIntoViewRequester = bringIntoViewRequester,
                            )
                        }
                    ),
                tint = when {
                    // A blank field takes the primary tint while highlighted and a dim tint
                    // otherwise; any text gives the onSurface tint.
                    value.isBlank() && isHighlighted -> primary
                    value.isBlank() -> onSurfaceDim
                    else -> onSurface
                }
            )
        }
    }
}

/**
 * Enables input after a click on the container or on the clear icon. Off TV it focuses the field
 * and shows the keyboard directly. On TV it only sets the two flags, and SearchInput's
 * LaunchedEffect does the focusing.
 */
private fun activateInput(
    enabled: Boolean,
    isTelevision: Boolean,
    requester: FocusRequester,
    keyboardController: SoftwareKeyboardController?,
    inputEnabledSetter: (Boolean) -> Unit,
    launchInputSetter: (Boolean) -> Unit,
    coroutineScope: CoroutineScope,
    bringIntoViewRequester: BringIntoViewRequester,
) {
    // Does nothing at all when the component is disabled.
    if (!enabled) {
        return
    }

    // Off TV the field is already focusable, so focus and the keyboard are requested here. Two
    // scrolls are issued, one immediately and one 180 ms later.
    if (!isTelevision) {
        inputEnabledSetter(true)
        requester.requestFocus()
        keyboardController?.show()
        requestBringIntoView(coroutineScope, bringIntoViewRequester)
        requestBringIntoView(coroutineScope, bringIntoViewRequester, delayMillis = 180)
        return
    }

    // On TV the actual focus request happens in a LaunchedEffect once the field can take focus.
    inputEnabledSetter(true)
    launchInputSetter(true)
    requestBringIntoView(coroutineScope, bringIntoViewRequester)
}

/**
 * Starts a coroutine in the composition's scope that waits delayMillis and then scrolls the
 * container into view. Any exception from bringIntoView is caught by runCatching and dropped.
 */
private fun requestBringIntoView(
    coroutineScope: CoroutineScope,
    bringIntoViewRequester: BringIntoViewRequester,
    delayMillis: Long = 0,
) {
    coroutineScope.launch {
        // A delay of zero or less scrolls immediately.
        if (delayMillis > 0) {
            delay(delayMillis)
        }
        runCatching {
            bringIntoViewRequester.bringIntoView()
        }
    }
}
