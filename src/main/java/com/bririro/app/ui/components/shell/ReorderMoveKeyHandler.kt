package com.bririro.app.ui.components.shell

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent

/**
 * A library grid's reorder keys: with an item [held], the D-pad moves it one place left or right,
 * or one row (the columns [gridState] shows) up or down. Other keys pass on.
 */
fun <T : Any> reorderMoveKeyHandler(isReorderMode: Boolean, held: MutableState<T?>, gridState: LazyGridState, move: (T, Int) -> Unit) = { event: KeyEvent ->
    val native = event.nativeKeyEvent
    val columns = (gridState.layoutInfo.visibleItemsInfo.maxOfOrNull { it.column } ?: 0) + 1
    val offset = when (native.keyCode) {
        AndroidKeyEvent.KEYCODE_DPAD_LEFT -> -1
        AndroidKeyEvent.KEYCODE_DPAD_RIGHT -> 1
        AndroidKeyEvent.KEYCODE_DPAD_UP -> -columns
        AndroidKeyEvent.KEYCODE_DPAD_DOWN -> columns
        else -> 0
    }
    val item = held.value
    if (!isReorderMode || item == null || offset == 0) {
        false
    } else {
        if (native.action == AndroidKeyEvent.ACTION_DOWN) move(item, offset)
        true
    }
}
