/*
 * Decides what happens when the user jumps from a category into its channels, and returns whether
 * the press was taken. A locked category, or a selected one whose loaded channel list is empty,
 * clears the pending jump and returns false. A category that is not yet selected gets selected and
 * its id kept as pending. A selected category that is still loading also keeps its id as pending,
 * so the jump can finish later. Once channels are present, focus moves to them.
 */
package com.bririro.app.ui.screens.home

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import com.bririro.domain.model.Category
import kotlinx.coroutines.CoroutineScope

internal class CategoryJumpAction(
    private val isLocked: Boolean,
    private val category: Category,
    private val viewModel: HomeViewModel,
    private val pendingCategoryContentJumpCategoryId: MutableState<Long?>,
    private val uiState: State<HomeUiState>,
    private val scope: CoroutineScope,
    private val lastFocusedChannelId: MutableState<Long?>,
    private val preferredRestoreTarget: MutableState<String?>,
    private val pendingRestoreTarget: MutableState<FocusRestoreTarget?>,
    private val focusRestoreNonce: MutableState<Int>,
    private val channelFocusRequesters: Map<Long, FocusRequester>
) : () -> Boolean {
    override fun invoke(): Boolean = when {
        // A locked category never jumps, and clearing the pending id drops any jump recorded
        // earlier.
        isLocked -> {
            writePendingCategoryContentJumpCategoryId(pendingCategoryContentJumpCategoryId, null)
            false
        }
        // uiState is read again in each check, so every branch sees the current state. Example:
        // selected id 7, this category 7, isLoading false and 3 filtered channels leads to the
        // focus request.
        readUiState(uiState).selectedCategory?.id == category.id -> {
            when {
                // Channels are still loading: remember the jump and perform it once they arrive.
                readUiState(uiState).isLoading -> {
                    writePendingCategoryContentJumpCategoryId(pendingCategoryContentJumpCategoryId, category.id)
                    true
                }
                readUiState(uiState).filteredChannels.isNotEmpty() -> {
                    writePendingCategoryContentJumpCategoryId(pendingCategoryContentJumpCategoryId, null)
                    // The pending id is cleared first so the jump is not repeated. The return
                    // value is whatever requestChannelFocusFromCategory reports.
                    requestChannelFocusFromCategory(
                        scope = scope,
                        uiState = uiState,
                        lastFocusedChannelId = lastFocusedChannelId,
                        preferredRestoreTarget = preferredRestoreTarget,
                        pendingRestoreTarget = pendingRestoreTarget,
                        focusRestoreNonce = focusRestoreNonce,
                        channelFocusRequesters = channelFocusRequesters
                    )
                }
                else -> {
                    writePendingCategoryContentJumpCategoryId(pendingCategoryContentJumpCategoryId, null)
                    false
                }
            }
        }
        else -> {
            // The id is kept so the jump can complete after the selection loads, and true tells
            // the caller the press was handled.
            writePendingCategoryContentJumpCategoryId(pendingCategoryContentJumpCategoryId, category.id)
            viewModel.selectCategory(category)
            true
        }
    }
}
