/*
 * Waits 120 ms, then asks the requester to scroll its item into view, ignoring any failure.
 */
package com.bririro.app.ui.screens.provider

import androidx.compose.foundation.relocation.BringIntoViewRequester
import kotlinx.coroutines.delay

suspend fun scrollProviderFieldIntoView(
    bringIntoViewRequester: BringIntoViewRequester
) {
    delay(120)
    runCatching { bringIntoViewRequester.bringIntoView() }
}
