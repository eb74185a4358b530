package com.bririro.app.ui.screens.provider

import androidx.compose.foundation.relocation.BringIntoViewRequester
import kotlinx.coroutines.delay

private class ProviderTextFieldFocusScroller(
    private val bringIntoViewRequester: BringIntoViewRequester
) {
    suspend operator fun invoke() {
        // Waits 120 ms. A cancellation during this wait skips the scroll request.
        delay(120)
        // Failures while scrolling the field into view are ignored.
        runCatching { bringIntoViewRequester.bringIntoView() }
    }
}
