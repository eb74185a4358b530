/*
 * Handles a PIN submitted on the search screen. A wrong PIN only sets an error message; a correct
 * one either applies a pending category-protection toggle, or unlocks the categories of the
 * pending channel, movie and series and then opens them. The caller owns every MutableState passed
 * in and must fill the pending values before calling; this function resets them once it has acted
 * on them.
 */
package com.bririro.app.ui.screens.search

import androidx.compose.runtime.MutableState
import com.bririro.app.R

internal suspend fun confirmPin(
    viewModel: SearchViewModel,
    pin: String,
    context: android.content.Context,
    pinIsForProtectionToggle: MutableState<Boolean>,
    pendingProtectionCategoryId: MutableState<Long?>,
    pendingProtectionContentType: MutableState<com.bririro.domain.model.ContentType?>,
    pendingProtectionCurrentlyProtected: MutableState<Boolean>,
    showPinDialog: MutableState<Boolean>,
    pinError: MutableState<String?>,
    pendingChannel: MutableState<com.bririro.domain.model.Channel?>,
    pendingMovie: MutableState<com.bririro.domain.model.Movie?>,
    pendingSeries: MutableState<com.bririro.domain.model.Series?>,
    onChannelClick: (com.bririro.domain.model.Channel) -> Unit,
    onMovieClick: (com.bririro.domain.model.Movie) -> Unit,
    onSeriesClick: (com.bririro.domain.model.Series) -> Unit,
) {
    val ok = viewModel.verifyPin(pin)
    if (ok) {
        // Toggle category protection: apply pending change instead of playing content
        if (pinIsForProtectionToggle.value) {
            val catId = pendingProtectionCategoryId.value
            val contentType = pendingProtectionContentType.value
            // If either pending value is null, no toggle is sent, but the dialog and flags are
            // still reset below.
            if (catId != null && contentType != null) {
                viewModel.toggleCategoryProtection(catId, contentType, pendingProtectionCurrentlyProtected.value)
            }
            showPinDialog.value = false
            pinError.value = null
            pinIsForProtectionToggle.value = false
            pendingProtectionCategoryId.value = null
            pendingProtectionContentType.value = null
            return
        }

        // Unlock the category of each pending item, then open it.
        pendingChannel.value?.categoryId?.let { viewModel.unlockCategory(it) }
        pendingMovie.value?.categoryId?.let { viewModel.unlockCategory(it) }
        pendingSeries.value?.categoryId?.let { viewModel.unlockCategory(it) }
        showPinDialog.value = false
        pinError.value = null
        pendingChannel.value?.let { onChannelClick(it) }
        pendingMovie.value?.let { onMovieClick(it) }
        pendingSeries.value?.let { onSeriesClick(it) }
        // Cleared only after the clicks run, so a later correct PIN opens nothing twice.
        pendingChannel.value = null
        pendingMovie.value = null
        pendingSeries.value = null
    } else {
        // The pending items and the dialog stay set, so the user can retry.
        pinError.value = context.getString(R.string.search_incorrect_pin)
    }
}
