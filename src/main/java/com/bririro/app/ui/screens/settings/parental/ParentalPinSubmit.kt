/*
 * Submits a PIN from the parental dialog according to the pending action held in pinAction.
 * Setting a new PIN always counts as success. On success, protection changes are saved and all
 * dialog state is cleared. On failure, only the error text is set.
 */
package com.bririro.app.ui.screens.settings.parental

import android.content.Context
import androidx.compose.runtime.MutableState
import com.bririro.app.R

internal suspend fun submitParentalPin(
    viewModel: ParentalControlGroupViewModel,
    pin: String,
    context: Context,
    pinAction: MutableState<CategoryPinAction?>,
    showPinDialog: MutableState<Boolean>,
    pinError: MutableState<String?>
) {
    // With no pending action, it returns without changing any state.
    val action = pinAction.value ?: return
    val success = when (action) {
        CategoryPinAction.SET_NEW -> {
            viewModel.setParentalPin(pin)
            true
        }
        // Success here depends only on the view model's check of the entered PIN.
        CategoryPinAction.VERIFY_EXISTING -> viewModel.verifyPin(pin)
    }
    if (success) {
        viewModel.saveProtectionChanges()
        showPinDialog.value = false
        pinAction.value = null
        pinError.value = null
    } else {
        pinError.value = context.getString(R.string.home_incorrect_pin)
    }
}
