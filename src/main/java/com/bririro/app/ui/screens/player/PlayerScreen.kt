package com.bririro.app.ui.screens.player

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import com.bririro.app.ui.screens.player.overlay.CategoryListOverlay
import com.bririro.app.ui.screens.player.overlay.EpgOverlay
import com.bririro.domain.model.Category
import com.bririro.domain.model.Channel
import com.bririro.domain.model.Program

// Overlay content blocks of the player screen: the category list overlay and the EPG overlay,
// with their callbacks.

@Composable
fun categoryOverlayContent(
    requester: FocusRequester,
    filterModeState: State<Int>,
    model: PlayerViewModel,
    categoriesState: State<List<Category>>,
    selectedIdState: State<Long>,
    scope: AnimatedVisibilityScope
) {
    // Reading the values here makes this block recompose whenever the categories or the selection
    // change.
    val categories = categoriesState.value
    val selectedId = selectedIdState.value
    // Adult or user-protected categories count as locked while the filter mode is 1 or 2.
    val filter = remember(filterModeState) {
        { category: Category ->
            val mode = filterModeState.value
            1 <= mode && mode < 3 && (category.isAdult || category.isUserProtected)
        }
    }
    val onSelect = remember(model) {
        { category: Category ->
            selectCategoryFromOverlay(model, category)
        }
    }
    val onClose = remember(model) {
        { closeOverlays(model) }
    }
    // Remembered per model, so the overlay gets the same callback instance across recompositions.
    val onCallback = remember(model) {
        model::onCategoryOverlayAction
    }
    CategoryListOverlay(categories, selectedId, requester, filter, onSelect, onClose, onCallback)
}

private fun hideEpgAndClose(model: PlayerViewModel, flag: MutableState<Boolean>) {
    // The flag is set before the overlays close, so code reacting to the close already sees it as
    // true.
    flag.value = true
    closeOverlays(model)
}

@Composable
fun epgOverlayContent(
    model: PlayerViewModel,
    channelState: State<Channel>,
    indexState: State<Int>,
    programState: State<Program>,
    nextProgramState: State<Program>,
    programsState: State<List<Program>>,
    flagState: MutableState<Boolean>,
    scope: AnimatedVisibilityScope
) {
    val channel = channelState.value
    val index = indexState.value
    val program = programState.value
    val nextProgram = nextProgramState.value
    val programs = programsState.value
    val onClose = remember(model) {
        { closeOverlays(model) }
    }
    val onHide = remember(model) {
        { hideEpgAndClose(model, flagState) }
    }
    val onCallback = remember(model) {
        model::onEpgOverlayAction
    }
    EpgOverlay(channel, index, program, nextProgram, programs, onClose, onHide, onCallback)
}
