/*
 * Checks an entered PIN and, if it is correct, runs the guide action that a lock held back. A
 * correct PIN unlocks the action's category, closes the dialog, and clears the error and the
 * pending slot. It then hands the action to executeLockedGuideAction along with the playback
 * callbacks and UI state. A wrong PIN only sets the localized error text, so the dialog and the
 * pending action stay in place for another try.
 */
package com.bririro.app.ui.screens.epg

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.bririro.app.R
import com.bririro.domain.model.Channel
import com.bririro.domain.model.Program

internal suspend fun verifyPinAndRunLockedAction(
    pin: String,
    viewModel: EpgViewModel,
    context: Context,
    pendingLockedAction: MutableState<LockedGuideAction?>,
    pinError: MutableState<String?>,
    showPinDialog: MutableState<Boolean>,
    onPlayChannel: (Channel, Long, Boolean, Long, String) -> Unit,
    playerCategoryId: Long,
    playerIsVirtualCategory: Boolean,
    onPlayArchive: (Channel, Program, Long, Boolean, Long, String) -> Unit,
    selectedProgram: MutableState<Pair<Channel, Program>?>,
    uiState: State<EpgUiState>
) {
    if (viewModel.verifyPin(pin)) {
        // The action is read here, before the slot is cleared below, so it is still available to
        // run after the reset.
        val action = pendingLockedAction.value
        // Unlock the category the pending action belongs to before running it
        val categoryId = when (action) {
            is LockedGuideAction.SelectCategory -> action.category.id
            is LockedGuideAction.PlayChannel -> action.channel.categoryId
            is LockedGuideAction.OpenProgram -> action.channel.categoryId
            is LockedGuideAction.PlayArchive -> action.channel.categoryId
            null -> null
        }
        // When nothing is pending, no category is unlocked and only the dialog closes.
        categoryId?.let(viewModel::unlockCategory)
        showPinDialog.value = false
        pinError.value = null
        pendingLockedAction.value = null
        action?.let {
            executeLockedGuideAction(
                action = it,
                viewModel = viewModel,
                onPlayChannel = onPlayChannel,
                playerCategoryId = playerCategoryId,
                playerIsVirtualCategory = playerIsVirtualCategory,
                onPlayArchive = onPlayArchive,
                selectedProgram = selectedProgram,
                uiState = uiState
            )
        }
    } else {
        pinError.value = context.getString(R.string.home_incorrect_pin)
    }
}
