/*
 * Turns presses into click callbacks and picks a handling path by device and state. On TV devices
 * a pointer interop filter sees every event, but only enabled primary presses from a mouse,
 * touchpad or stylus reach the shared press handler. Elsewhere a disabled modifier comes back
 * unchanged, a long-click callback switches to Compose tap detection, and otherwise every event
 * goes to that same handler. The handler relies on one flag held in composition: a down or button
 * press sets it, and an up or button release fires onClick only if it was set.
 */
package com.bririro.app.ui.interaction

import android.view.InputDevice
import android.view.MotionEvent
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.composed
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.pointerInteropFilter
import androidx.compose.ui.platform.LocalContext
import com.bririro.app.device.isTelevisionDevice

@OptIn(ExperimentalComposeUiApi::class)
fun Modifier.mouseClickable(
    enabled: Boolean = true,
    focusRequester: FocusRequester? = null,
    onLongClick: (() -> Unit)? = null,
    onClick: () -> Unit
): Modifier = composed {
    val context = LocalContext.current
    // Keyed on the context, so the device check reruns only when the context changes, not on each
    // recomposition.
    val isTelevision = remember(context) { context.isTelevisionDevice() }
    // Read and written only through the lambdas passed to the handlers, so press and release
    // events share it across calls.
    var touchInProgress by remember { mutableStateOf(false) }

    if (isTelevision) {
        // On TV devices only mouse-like primary presses are handled; the filter stays attached even when disabled.
        pointerInteropFilter(onTouchEvent = { event ->
            handleEnabledTouch(
                enabled = enabled,
                focusRequester = focusRequester,
                onClick = onClick,
                touchInProgress = { touchInProgress },
                updateTouch = { touchInProgress = it },
                event = event
            )
        })
    } else {
        when {
            !enabled -> this
            // Both callbacks are keys, so the gesture detector restarts with the new lambdas when
            // either one changes.
            onLongClick != null -> pointerInput(onClick, onLongClick) {
                detectTapGestures(
                    onLongPress = { onLongClick() },
                    onTap = { onClick() }
                )
            }
            else -> pointerInteropFilter(onTouchEvent = { event ->
                handleMouseTouch(
                    focusRequester = focusRequester,
                    onClick = onClick,
                    touchInProgress = { touchInProgress },
                    updateTouch = { touchInProgress = it },
                    event = event
                )
            })
        }
    }
}

/**
 * Returns false, which leaves the event unhandled, when disabled or when the event is not a
 * mouse-like primary press.
 */
private fun handleEnabledTouch(
    enabled: Boolean,
    focusRequester: FocusRequester?,
    onClick: () -> Unit,
    touchInProgress: () -> Boolean,
    updateTouch: (Boolean) -> Unit,
    event: MotionEvent
): Boolean = when {
    !enabled -> false
    event.isMouseLikePrimaryPress() -> handleMouseTouch(
        focusRequester = focusRequester,
        onClick = onClick,
        touchInProgress = touchInProgress,
        updateTouch = updateTouch,
        event = event
    )
    else -> false
}

/**
 * Returns true after a down or press, the flag's prior value for an up or release, and false
 * otherwise. Example: a down sets the flag and returns true; the next up reads true, clears the
 * flag, calls onClick and returns true; a second up reads false and returns false.
 */
private fun handleMouseTouch(
    focusRequester: FocusRequester?,
    onClick: () -> Unit,
    touchInProgress: () -> Boolean,
    updateTouch: (Boolean) -> Unit,
    event: MotionEvent
): Boolean {
    when (event.actionMasked) {
        ACTION_DOWN,
        ACTION_BUTTON_PRESS -> {
            updateTouch(true)
            focusRequester?.requestFocus()
        }
        ACTION_UP,
        ACTION_BUTTON_RELEASE -> {
            // Read before clearing, so it reflects the earlier press.
            val shouldInvoke = touchInProgress()
            updateTouch(false)
            if (shouldInvoke) onClick()
            return shouldInvoke
        }
        ACTION_CANCEL -> {
            updateTouch(false)
            return false
        }
        else -> return false
    }

    return true
}

private fun MotionEvent.isMouseLikePrimaryPress(): Boolean {
    return when {
        isFromMouse() || isFromTouchpad() || isFromStylus() -> {
            when (actionMasked) {
                MotionEvent.ACTION_DOWN,
                MotionEvent.ACTION_UP -> {
                    // Counts when no button bit is set or the primary bit is set; a state with
                    // only BUTTON_SECONDARY fails.
                    buttonState == 0 || buttonState.hasFlag(MotionEvent.BUTTON_PRIMARY)
                }
                MotionEvent.ACTION_BUTTON_PRESS,
                MotionEvent.ACTION_BUTTON_RELEASE -> {
                    actionButton == MotionEvent.BUTTON_PRIMARY
                }
                else -> false
            }
        }
        else -> false
    }
}

/**
 * Bitwise test. For example, 3 with flag 1 gives 1, so true, and 2 with flag 1 gives 0, so false.
 */
private fun Int.hasFlag(flag: Int): Boolean = (this and flag) != 0

private fun MotionEvent.isFromMouse(): Boolean = isFromSource(InputDevice.SOURCE_MOUSE)

private fun MotionEvent.isFromTouchpad(): Boolean = isFromSource(InputDevice.SOURCE_TOUCHPAD)

private fun MotionEvent.isFromStylus(): Boolean = isFromSource(InputDevice.SOURCE_STYLUS)

private const val ACTION_DOWN = MotionEvent.ACTION_DOWN

private const val ACTION_UP = MotionEvent.ACTION_UP

private const val ACTION_CANCEL = MotionEvent.ACTION_CANCEL

private const val ACTION_BUTTON_PRESS = MotionEvent.ACTION_BUTTON_PRESS

private const val ACTION_BUTTON_RELEASE = MotionEvent.ACTION_BUTTON_RELEASE
