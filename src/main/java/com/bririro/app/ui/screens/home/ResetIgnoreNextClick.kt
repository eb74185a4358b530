/*
 * Clears ignoreNextClick one second after it is set, so a swallowed click that never comes can't
 * eat a later one.
 */
package com.bririro.app.ui.screens.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Stable
import kotlinx.coroutines.delay

@Stable
@Composable
internal fun ResetIgnoreNextClick(ignoreNextClick: MutableState<Boolean>) {
    // Keyed on the flag's value; if the click handler clears it first, the effect restarts and the
    // pending delay is cancelled.
    LaunchedEffect(ignoreNextClick.value) {
        if (ignoreNextClick.value) {
            delay(1000)
            ignoreNextClick.value = false
        }
    }
}
