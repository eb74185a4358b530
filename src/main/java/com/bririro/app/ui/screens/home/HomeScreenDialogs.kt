/*
 * Shows the home screen's modal dialogs, each composed only while its flag or selected item is
 * set, from a mix of caller-owned flags and fields of HomeUiState. PIN entry, quick filter, split
 * manager and split planner state belong to the caller and change only through the on...Change
 * callbacks. Category options, the channel group dialog, renaming and deleting are driven by
 * HomeViewModel and its uiState. PIN confirmation runs in the caller's CoroutineScope so that
 * verification can suspend. Several dialogs can be composed in one pass, but the channel dialog is
 * held back while a split planner channel is pending.
 */
package com.bririro.app.ui.screens.home

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.bririro.app.R
import com.bririro.app.ui.components.SearchInput
import com.bririro.app.ui.components.dialogs.AddToGroupDialog
import com.bririro.app.ui.components.dialogs.CategoryOptionsDialog
import com.bririro.app.ui.components.dialogs.PinDialog
import com.bririro.app.ui.components.dialogs.PremiumDialog
import com.bririro.app.ui.components.dialogs.PremiumDialogActionButton
import com.bririro.app.ui.components.dialogs.PremiumDialogFooterButton
import com.bririro.app.ui.components.dialogs.RenameGroupDialog
import com.bririro.app.ui.screens.multiview.MultiViewPlannerDialog
import com.bririro.app.ui.screens.multiview.MultiViewViewModel
import com.bririro.domain.model.ActiveLiveSource
import com.bririro.domain.model.Category
import com.bririro.domain.model.Channel
import com.bririro.domain.model.Provider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs

// Virtual category ids: -998L is the recent channels category, -1000000L the all channels category.
@Composable
internal fun HomeDialogsHost(
    uiState: HomeUiState,
    multiViewViewModel: MultiViewViewModel,
    viewModel: HomeViewModel,
    showPinDialog: Boolean,
    pinError: String?,
    pendingUnlockCategory: Category?,
    pendingUnlockChannel: Channel?,
    pendingLockToggleCategory: Category?,
    showAddQuickFilterDialog: Boolean,
    showSplitManagerDialog: Boolean,
    pendingSplitPlannerChannel: Channel?,
    onShowPinDialogChange: (Boolean) -> Unit,
    onPinErrorChange: (String?) -> Unit,
    onPendingUnlockCategoryChange: (Category?) -> Unit,
    onPendingUnlockChannelChange: (Channel?) -> Unit,
    onPendingLockToggleCategoryChange: (Category?) -> Unit,
    onShowAddQuickFilterDialogChange: (Boolean) -> Unit,
    onShowSplitManagerDialogChange: (Boolean) -> Unit,
    onPendingSplitPlannerChannelChange: (Channel?) -> Unit,
    onChannelClick: (Channel, Category?, Provider?, Long?, Long?) -> Unit,
    resolveProviderForChannel: (Channel) -> Provider?,
    onNavigate: (String) -> Unit,
    scope: CoroutineScope
) {
    // Captured here because the PIN confirm lambda runs in a coroutine, outside composition, where
    // stringResource cannot be called, so it resolves strings with context.getString.
    val context = LocalContext.current
    if (showPinDialog) {
        PinDialog(
            onDismiss = {
                onShowPinDialogChange(false)
                onPinErrorChange(null)
                onPendingUnlockCategoryChange(null)
                onPendingUnlockChannelChange(null)
                onPendingLockToggleCategoryChange(null)
            },
            onConfirm = { pin ->
                scope.launch {
                    // With no pending category, the PIN is checked on its own and then any waiting
                    // action runs: opening a locked channel, toggling a category lock, or both.
                    // With a pending category, the view model unlocks that category using the PIN.
                    if (pendingUnlockCategory == null) {
                        val isValid = viewModel.verifyPin(pin)
                        if (isValid) {
                            onShowPinDialogChange(false)
                            onPinErrorChange(null)
                            // The profile id is set only when the active source is a combined M3U
                            // source, and is null otherwise. The preview is cleared before the
                            // channel click is forwarded.
                            pendingUnlockChannel?.let { channel ->
                                viewModel.clearPreview()
                                val profileId = (uiState.activeLiveSource as? ActiveLiveSource.CombinedM3uSource)?.profileId
                                onChannelClick(
                                    channel,
                                    uiState.selectedCategory,
                                    resolveProviderForChannel(channel),
                                    profileId,
                                    uiState.selectedCombinedSourceProviderId
                                )
                                onPendingUnlockChannelChange(null)
                            }
                            pendingLockToggleCategory?.let { category ->
                                viewModel.toggleCategoryLock(category)
                                onPendingLockToggleCategoryChange(null)
                            }
                            // Clears every pending selection after success, including any left
                            // unset by the branches above, so the next PIN prompt starts clean.
                            onPendingUnlockCategoryChange(null)
                            onPendingUnlockChannelChange(null)
                        } else {
                            // A wrong PIN leaves the dialog open and keeps the pending items, so
                            // the user can retry and the waiting action still runs once the PIN is
                            // right.
                            onPinErrorChange(context.getString(R.string.home_incorrect_pin))
                        }
                    } else {
                        when (val result = viewModel.unlockCategoryWithPin(pendingUnlockCategory, pin)) {
                            is com.bririro.domain.model.Result.Success -> {
                                onShowPinDialogChange(false)
                                onPinErrorChange(null)
                                onPendingUnlockCategoryChange(null)
                                onPendingUnlockChannelChange(null)
                            }
                            is com.bririro.domain.model.Result.Error -> {
                                // An error message equal to "Incorrect PIN" is replaced by the
                                // localized string, and any other message is shown as given.
                                onPinErrorChange(
                                    if (result.message == "Incorrect PIN") context.getString(R.string.home_incorrect_pin)
                                    else result.message
                                )
                            }
                            // Loading changes nothing, so the dialog stays as it was.
                            com.bririro.domain.model.Result.Loading -> Unit
                        }
                    }
                }
            },
            errorMessage = pinError
        )
    }

    // A category counts as locked when it is adult or user-protected, the parental control level
    // is 1 or 2, and its absolute id is not in the unlocked set. For example, id -5 matches an
    // unlocked entry of 5, while the pinned check below uses the raw id.
    uiState.selectedCategoryForOptions?.let { category ->
        val isLocked = (category.isAdult || category.isUserProtected) &&
            uiState.parentalControlLevel in 1..2 &&
            !uiState.unlockedCategoryIds.contains(abs(category.id))
        val isPinned = uiState.pinnedCategoryIds.contains(category.id)

        // Every handler except onToggleLock is passed as null while the category is locked.
        // Toggling the lock is always offered because it goes through the PIN dialog. Pin and hide
        // apply only to non-virtual categories other than ALL_ID. Rename and delete apply only to
        // virtual groups other than favorites and recent. Reorder applies to virtual categories
        // other than recent.
        CategoryOptionsDialog(
            category = category,
            onDismissRequest = { viewModel.dismissCategoryOptions() },
            onSetDefault = if (!isLocked) {
                {
                    // Only set-default, hide-from-live-TV and clear-recent dismiss the options
                    // dialog here. The other handlers leave dismissal to the view model call or to
                    // the dialog they open.
                    viewModel.setDefaultCategory(category)
                    viewModel.dismissCategoryOptions()
                }
            } else {
                null
            },
            isPinned = isPinned,
            onTogglePin = if (!isLocked && !category.isVirtual && category.id != HomeViewModel.ALL_ID) {
                { viewModel.toggleCategoryPinned(category) }
            } else {
                null
            },
            onRename = if (!isLocked && category.isVirtual && category.id !in setOf(
                    HomeViewModel.FAVORITES_ID,
                    HomeViewModel.RECENT_ID
                )
            ) {
                { viewModel.requestRenameGroup(category) }
            } else {
                null
            },
            onHide = if (!isLocked && !category.isVirtual && category.id != HomeViewModel.ALL_ID) {
                { viewModel.hideCategory(category) }
            } else {
                null
            },
            onHideFromLiveTv = if (!isLocked && (category.id == HomeViewModel.RECENT_ID || category.id == HomeViewModel.ALL_ID)) {
                {
                    // Only RECENT_ID or ALL_ID reach this handler, because of the condition above,
                    // so the statement form of when needs no else branch.
                    when (category.id) {
                        HomeViewModel.RECENT_ID -> viewModel.setShowRecentChannelsCategory(false)
                        HomeViewModel.ALL_ID -> viewModel.setShowAllChannelsCategory(false)
                    }
                    viewModel.dismissCategoryOptions()
                }
            } else {
                null
            },
            onClearRecent = if (!isLocked && category.id == HomeViewModel.RECENT_ID) {
                {
                    viewModel.clearRecentChannels()
                    viewModel.dismissCategoryOptions()
                }
            } else {
                null
            },
            onToggleLock = {
                viewModel.dismissCategoryOptions()
                onPendingLockToggleCategoryChange(category)
                onShowPinDialogChange(true)
            },
            onDelete = if (!isLocked && category.isVirtual && category.id !in setOf(
                    HomeViewModel.FAVORITES_ID,
                    HomeViewModel.RECENT_ID
                )
            ) {
                { viewModel.requestDeleteGroup(category) }
            } else {
                null
            },
            onReorder = if (!isLocked && category.isVirtual && category.id != HomeViewModel.RECENT_ID) {
                { viewModel.enterChannelReorderMode(category) }
            } else {
                null
            }
        )
    }

    if (showAddQuickFilterDialog) {
        // Because this sits inside the if, the draft leaves composition when the dialog closes, so
        // reopening it starts empty. rememberSaveable keeps the draft across configuration changes
        // while the dialog is open.
        val draftValue = rememberSaveable { mutableStateOf("") }
        PremiumDialog(
            title = stringResource(R.string.home_quick_filters_add_title),
            subtitle = stringResource(R.string.home_quick_filters_add_subtitle),
            onDismissRequest = { onShowAddQuickFilterDialogChange(false) },
            widthFraction = 0.42f,
            content = {
                SearchInput(
                    value = draftValue.value,
                    onValueChange = { draftValue.value = it },
                    placeholder = stringResource(R.string.home_quick_filters_add_placeholder),
                    modifier = Modifier.fillMaxWidth()
                )
                PremiumDialogActionButton(
                    label = stringResource(R.string.home_quick_filters_add_action),
                    onClick = {
                        val attemptedFilter = draftValue.value.trim()
                        val existed = uiState.savedCategoryFilters.any { it.equals(attemptedFilter, ignoreCase = true) }
                        viewModel.addLiveTvCategoryFilter(draftValue.value)
                        if (attemptedFilter.isNotBlank() && !existed) {
                            // The dialog closes only for a non-blank trimmed value that matches no
                            // saved filter, ignoring case. For example, with "News" saved, typing
                            // " news " sets existed to true and the dialog stays open. Duplicates
                            // are checked against the uiState snapshot taken before the add call,
                            // and the view model receives the untrimmed draft.
                            onShowAddQuickFilterDialogChange(false)
                        }
                    },
                    enabled = draftValue.value.isNotBlank()
                )
            },
            footer = {
                PremiumDialogFooterButton(
                    label = stringResource(R.string.settings_cancel),
                    onClick = { onShowAddQuickFilterDialogChange(false) }
                )
            }
        )
    }

    // Launching from the per-channel planner clears the pending channel, dismisses the channel
    // dialog and clears the preview before navigating to "multi_view".
    pendingSplitPlannerChannel?.let { channel ->
        MultiViewPlannerDialog(
            channel = channel,
            onDismiss = { onPendingSplitPlannerChannelChange(null) },
            onLaunch = {
                onPendingSplitPlannerChannelChange(null)
                viewModel.onDismissDialog()
                viewModel.clearPreview()
                onNavigate("multi_view")
            },
            viewModel = multiViewViewModel
        )
    }

    // While a planner channel is pending, the channel dialog is not composed, so the two never
    // stack. Dismissing the planner only nulls the pending channel, so the channel dialog comes
    // back if showDialog is still true.
    uiState.selectedChannelForDialog?.let { channel ->
        if (uiState.showDialog && pendingSplitPlannerChannel == null) {
            val isFavorite = channel.isFavorite
            // The groups offered are the virtual categories other than favorites and recent, which
            // have their own toggle and removal actions.
            val groups = uiState.categories.filter {
                it.isVirtual && it.id !in setOf(HomeViewModel.FAVORITES_ID, HomeViewModel.RECENT_ID)
            }
            val memberships = uiState.dialogGroupMemberships
            // Creating a group is withheld when a combined source is shown with no single provider
            // selected and more than one enabled member. For example, two enabled members with a
            // null provider id give null, and selecting one provider makes creation available.
            val onCreateGroup = if (
                uiState.isCombinedLiveSource &&
                uiState.selectedCombinedSourceProviderId == null &&
                uiState.currentCombinedProfileMembers.count { it.enabled } > 1
            ) {
                null
            } else {
                { name: String -> viewModel.createCustomGroup(name) }
            }
            // Read during composition, so the queued flag reflects the multi-view queue as of this
            // recomposition.
            val isInSplit = multiViewViewModel.isQueued(channel.id)

            // Removing from recent is offered only while the currently selected category is the
            // recent one, and it closes the dialog afterwards.
            val onRemoveFromRecent = if (uiState.selectedCategory?.id == HomeViewModel.RECENT_ID) {
                {
                    viewModel.removeChannelFromRecent(channel)
                    viewModel.onDismissDialog()
                }
            } else {
                null
            }

            AddToGroupDialog(
                contentTitle = channel.name,
                channel = channel,
                groups = groups,
                isFavorite = isFavorite,
                memberOfGroups = memberships,
                onDismiss = viewModel::onDismissDialog,
                onToggleFavorite = {
                    if (channel.isFavorite) {
                        // Which branch runs depends on the isFavorite of the captured channel
                        // object at click time.
                        viewModel.removeFavorite(channel)
                    } else {
                        viewModel.addFavorite(channel)
                    }
                },
                onAddToGroup = { group -> viewModel.addToGroup(channel, group) },
                onRemoveFromGroup = { group -> viewModel.removeFromGroup(channel, group) },
                onCreateGroup = onCreateGroup,
                isQueued = isInSplit,
                onQueueMultiView = { onPendingSplitPlannerChannelChange(channel) },
                onRemoveFromRecent = onRemoveFromRecent,
                onHide = { viewModel.hideChannel(channel) }
            )
        }
    }

    if (uiState.showRenameGroupDialog) {
        // Both the flag and a group to rename are needed, so a flag set without a group shows
        // nothing.
        uiState.groupToRename?.let { category ->
            RenameGroupDialog(
                currentName = category.name,
                errorMessage = uiState.renameGroupError,
                onDismiss = viewModel::cancelRenameGroup,
                onConfirm = viewModel::confirmRenameGroup
            )
        }
    }

    // ── Split Screen Manager Dialog ─────────────────────────────────────
    if (showSplitManagerDialog) {
        // The manager is opened with no channel. Unlike the per-channel planner, its launch does
        // not call onDismissDialog.
        MultiViewPlannerDialog(
            channel = null,
            onDismiss = { onShowSplitManagerDialogChange(false) },
            onLaunch = {
                onShowSplitManagerDialogChange(false)
                viewModel.clearPreview()
                onNavigate("multi_view")
            },
            viewModel = multiViewViewModel
        )
    }

    // ── Delete Group Confirmation Dialog ────────────────────────────────
    if (uiState.showDeleteGroupDialog) {
        // canInteract is remembered inside this conditional, so it starts false each time the
        // dialog enters composition. LaunchedEffect(Unit) runs once per entry and enables the
        // buttons after 500 ms.
        uiState.groupToDelete?.let { group ->
            // Buttons only react after a short delay to avoid accidental confirmation
            var canInteract by remember { mutableStateOf(false) }
            LaunchedEffect(Unit) {
                delay(500)
                canInteract = true
            }

            // Shared by the cancel button and onDismissRequest, so back presses and outside taps
            // are also ignored during the first 500 ms.
            val safeDismiss = {
                if (canInteract) viewModel.cancelDeleteGroup()
            }

            PremiumDialog(
                title = stringResource(R.string.home_delete_group_title),
                subtitle = stringResource(R.string.home_delete_group_body, group.name),
                onDismissRequest = safeDismiss,
                widthFraction = 0.36f,
                footer = {
                    PremiumDialogFooterButton(
                        label = stringResource(R.string.home_delete_group_cancel),
                        onClick = safeDismiss
                    )
                    PremiumDialogFooterButton(
                        label = stringResource(R.string.home_delete_group_confirm),
                        onClick = {
                            if (canInteract) {
                                // Takes no argument, so the group that gets deleted is whichever
                                // one the view model holds as groupToDelete.
                                viewModel.confirmDeleteGroup()
                            }
                        },
                        isBrand = true
                    )
                },
                content = {}
            )
        }
    }
}
