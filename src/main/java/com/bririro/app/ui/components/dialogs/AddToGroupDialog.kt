/*
 * Shows a modal dialog for managing one content item: toggling its favorite state, optional
 * channel actions (queue for multi-view, hide), removal from recents, and adding it to or removing
 * it from each category group, plus a way to create a new group. Every real change goes through
 * caller-supplied callbacks; the dialog itself keeps only UI state: which of its two dialogs is
 * showing, a focus requester, a focus flag per row and a canInteract flag. On entry it requests
 * focus on the favorites button and sets canInteract 500 ms later; until then clicks, dismiss
 * requests and confirm-key releases are ignored. Choosing create-new swaps this dialog for
 * CreateGroupDialog, and closing or finishing that one brings this dialog back. The width is a
 * fixed 400 dp on television devices and scales with the screen width elsewhere.
 */
package com.bririro.app.ui.components.dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Star
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Button
import androidx.tv.material3.Icon
import androidx.tv.material3.IconButton
import androidx.tv.material3.IconButtonDefaults
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.OutlinedButton
import androidx.tv.material3.Surface
import androidx.tv.material3.SurfaceDefaults
import androidx.tv.material3.Text
import com.bririro.app.R
import com.bririro.app.device.rememberIsTelevisionDevice
import com.bririro.app.ui.design.AppColors
import com.bririro.app.ui.interaction.mouseClickable
import com.bririro.domain.model.Category
import com.bririro.domain.model.Channel
import kotlinx.coroutines.delay

/**
 * Adds or removes favorites and category/group membership for a content item.
 * The multi-view and hide actions are only offered when [channel] is provided.
 */
@Composable
fun AddToGroupDialog(
    contentTitle: String,
    channel: Channel? = null,
    groups: List<Category>,
    isFavorite: Boolean,
    memberOfGroups: List<Long>,
    onDismiss: () -> Unit,
    onToggleFavorite: () -> Unit,
    onAddToGroup: (Category) -> Unit,
    onRemoveFromGroup: (Category) -> Unit,
    onCreateGroup: ((String) -> Unit)? = null,
    isQueued: Boolean = false,
    onQueueMultiView: (() -> Unit)? = null,
    onRemoveFromRecent: (() -> Unit)? = null,
    onHide: (() -> Unit)? = null
) {
    // Decides which of the two dialogs is on screen; the two branches below test it in opposite
    // ways, so at most one is composed at a time.
    var showCreateGroup by remember { mutableStateOf(false) }
    // Chooses between the fixed television width and the screen-scaled width at the bottom of the
    // dialog; it does not change which actions are offered.
    val isTelevision = rememberIsTelevisionDevice()
    // Attached only to the favorites button, so the first focus request in the effect below lands
    // there.
    val focusRequester = remember { FocusRequester() }

    // Gate read by every action in the dialog; it starts false, so anything pressed before the
    // effect flips it is silently dropped rather than queued.
    var canInteract by remember { mutableStateOf(false) }

    // Keyed on Unit, so this runs once while AddToGroupDialog stays in composition; switching to
    // the create-group dialog and back does not restart the delay or request focus again.
    LaunchedEffect(Unit) {
        // requestFocus can fail when the requester is not yet attached to a composed node;
        // runCatching keeps such a failure from cancelling the effect, so canInteract still
        // becomes true afterwards.
        runCatching { focusRequester.requestFocus() }
        // The wait counts from the focus request, so for the first 500 ms every gated handler
        // below is a no-op, even if the user has already moved focus.
        delay(500) // Give it time to be displayed and focused
        // After this point every handler, the dismiss request and the confirm keys act normally
        // until the dialog leaves composition.
        canInteract = true
    }

    // Both conditions are needed because showCreateGroup can only become true through the
    // create-new button, which is itself only added when onCreateGroup is non-null.
    if (showCreateGroup && onCreateGroup != null) {
        // Cancelling only clears the flag, which re-shows the main dialog; creating first hands
        // the name to the caller and then does the same, so the main dialog reappears with
        // whatever groups the caller passes next.
        CreateGroupDialog(
            onDismiss = { showCreateGroup = false },
            onCreate = { name ->
                onCreateGroup(name)
                showCreateGroup = false
            }
        )
    }

    // The main dialog leaves composition while the create dialog is open, so its per-row focus
    // flags reset and the two windows never stack.
    if (!showCreateGroup) {
        // Back presses and outside taps also go through the canInteract gate, so they cannot close
        // the dialog during the first 500 ms; usePlatformDefaultWidth is off so the width below
        // comes only from the modifiers.
        Dialog(
            onDismissRequest = { if (canInteract) onDismiss() },
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            // Used only on the television branch; the other branch builds its own width modifier
            // from the measured constraints.
            val dialogModifier = if (isTelevision) Modifier.width(400.dp) else Modifier
            // The whole body is a lambda taking its sizing modifier, so the same content is reused
            // by both layout branches and only the width rule differs.
            val dialogContent: @Composable (Modifier) -> Unit = { resolvedModifier ->
                Surface(
                    modifier = resolvedModifier
                        .padding(16.dp)
                        .onPreviewKeyEvent { event ->
                            // Block immediate selection events if we can't interact yet
                            // This prevents the "Enter" used to open the dialog from selecting an item inside it
                            if (!canInteract && event.nativeKeyEvent.action == android.view.KeyEvent.ACTION_UP &&
                                (event.nativeKeyEvent.keyCode == android.view.KeyEvent.KEYCODE_DPAD_CENTER ||
                                 event.nativeKeyEvent.keyCode == android.view.KeyEvent.KEYCODE_ENTER ||
                                 event.nativeKeyEvent.keyCode == android.view.KeyEvent.KEYCODE_BUTTON_A ||
                                 event.nativeKeyEvent.keyCode == android.view.KeyEvent.KEYCODE_NUMPAD_ENTER)) {
                                // Returning true in the preview pass stops the release from
                                // reaching the focused button; only ACTION_UP of these four
                                // confirm keys is caught, so key-down events and D-pad movement
                                // still pass during the wait.
                                true // Consume the event
                            } else {
                                // Any other key, or any key once canInteract is true, is passed on
                                // to normal focus and click handling.
                                false
                            }
                        },
                    shape = RoundedCornerShape(16.dp),
                    colors = SurfaceDefaults.colors(containerColor = AppColors.surfaceElevated)
                ) {
                    // The 24 dp inner padding sits inside the 16 dp outer padding on the Surface,
                    // so content begins 40 dp in from the edge of the available width.
                    Column(
                        modifier = Modifier.padding(24.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Header
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(bottom = 16.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The title string takes contentTitle as its format argument;
                            // weight(1f) lets a long title take the remaining width without
                            // pushing the close button out of the row.
                            Text(
                                text = stringResource(R.string.add_group_manage_title, contentTitle),
                                style = MaterialTheme.typography.titleLarge,
                                color = AppColors.textPrimary,
                                modifier = Modifier.weight(1f)
                            )
                            // The close button checks canInteract in both the click and mouse
                            // paths, matching the dismiss request, so none of them closes the
                            // dialog early.
                            IconButton(
                                onClick = { if (canInteract) onDismiss() },
                                modifier = Modifier.mouseClickable { if (canInteract) onDismiss() }
                            ) {
                                Icon(Icons.Default.Close, contentDescription = stringResource(R.string.common_actions_close))
                            }
                        }

                        // weight(1f, fill = false) lets the list shrink to its content when short
                        // but caps it at the height left under the header, so a long group list
                        // scrolls while the title and close button stay visible.
                        LazyColumn(
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            modifier = Modifier.weight(1f, fill = false)
                        ) {
                            // Favorites Section
                            item {
                                // Each item keeps its own focus flag in remember inside its item
                                // scope, so highlighting one row does not affect the others.
                                var isFocused by remember { mutableStateOf(false) }
                                // When focused the container, background and border all use the
                                // focus color; otherwise the container shows warning when the item
                                // is already a favorite and brand when it is not.
                                Button(
                                    onClick = { if (canInteract) onToggleFavorite() },
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .focusRequester(focusRequester)
                                        .onFocusChanged { isFocused = it.isFocused }
                                        .background(
                                            color = if (isFocused) AppColors.focus else Color.Transparent,
                                            shape = CircleShape
                                        )
                                        .border(
                                            width = if (isFocused) 3.dp else 0.dp,
                                            color = if (isFocused) AppColors.focus else Color.Transparent,
                                            shape = CircleShape
                                        )
                                        .mouseClickable { if (canInteract) onToggleFavorite() },
                                    colors = ButtonDefaults.colors(
                                        containerColor = if (isFocused) AppColors.focus else (if (isFavorite) AppColors.warning else AppColors.brand),
                                        contentColor = Color.Black
                                    )
                                ) {
                                    // The icon and label pick the same string, so the spoken
                                    // description always matches the visible text for the current
                                    // favorite state.
                                    Icon(
                                        imageVector = Icons.Default.Star,
                                        contentDescription = stringResource(if (isFavorite) R.string.add_group_remove_favorites else R.string.add_group_add_favorites),
                                        tint = Color.Black
                                    )
                                    Spacer(modifier = Modifier.width(8.dp))
                                    Text(
                                        text = stringResource(if (isFavorite) R.string.add_group_remove_favorites else R.string.add_group_add_favorites),
                                        color = Color.Black
                                    )
                                }
                            }

                            // Shown only with both a channel and a callback, so callers with
                            // content that is not a channel never see this action even if they
                            // pass the callback.
                            if (channel != null && onQueueMultiView != null) {
                                item {
                                    var isFocused by remember { mutableStateOf(false) }
                                    // The click still calls onQueueMultiView when isQueued is
                                    // true; whether that removes or re-adds the item is left
                                    // entirely to the caller.
                                    Button(
                                        onClick = { if (canInteract) onQueueMultiView() },
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .onFocusChanged { isFocused = it.isFocused }
                                            .background(
                                                color = if (isFocused) AppColors.focus else Color.Transparent,
                                                shape = CircleShape
                                            )
                                            .border(
                                                width = if (isFocused) 3.dp else 0.dp,
                                                color = if (isFocused) AppColors.focus else Color.Transparent,
                                                shape = CircleShape
                                            )
                                            .mouseClickable { if (canInteract) onQueueMultiView() },
                                        colors = ButtonDefaults.colors(
                                            containerColor = if (isFocused) AppColors.focus else (if (isQueued) AppColors.success.copy(alpha = 0.8f) else AppColors.success)
                                        )
                                    ) {
                                        Icon(
                                            imageVector = Icons.Default.Add,
                                            contentDescription = stringResource(R.string.multiview_add_to_split),
                                            tint = if (isFocused) Color.Black else Color.White
                                        )
                                        Spacer(modifier = Modifier.width(8.dp))
                                        // The queued state changes only the label and, through the
                                        // 0.8 alpha on the success color, the container; the icon
                                        // description always uses the add-to-split string.
                                        Text(
                                            text = if (isQueued) stringResource(R.string.multiview_queued) else stringResource(R.string.multiview_add_to_split),
                                            color = if (isFocused) Color.Black else Color.White
                                        )
                                    }
                                }
                            }

                            // Like multi-view, hiding needs both a channel and a callback; the
                            // dialog does not close itself after onHide, so any dismissal is up to
                            // the caller.
                            if (channel != null && onHide != null) {
                                item {
                                    var isFocused by remember { mutableStateOf(false) }
                                    Button(
                                        onClick = { if (canInteract) onHide() },
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .onFocusChanged { isFocused = it.isFocused }
                                            .background(
                                                color = if (isFocused) AppColors.focus else Color.Transparent,
                                                shape = CircleShape
                                            )
                                            .border(
                                                width = if (isFocused) 3.dp else 0.dp,
                                                color = if (isFocused) AppColors.focus else Color.Transparent,
                                                shape = CircleShape
                                            )
                                            .mouseClickable { if (canInteract) onHide() },
                                        colors = ButtonDefaults.colors(
                                            containerColor = if (isFocused) AppColors.focus else AppColors.surfaceAccent,
                                            contentColor = if (isFocused) Color.Black else AppColors.textPrimary
                                        )
                                    ) {
                                        Icon(
                                            imageVector = Icons.Default.Lock,
                                            contentDescription = stringResource(R.string.channel_action_hide),
                                            tint = if (isFocused) Color.Black else AppColors.textPrimary
                                        )
                                        Spacer(modifier = Modifier.width(8.dp))
                                        Text(
                                            text = stringResource(R.string.channel_action_hide),
                                            color = if (isFocused) Color.Black else AppColors.textPrimary
                                        )
                                    }
                                }
                            }

                            // Unlike the two actions above, this one depends only on its callback,
                            // so it also appears for content that has no channel.
                            if (onRemoveFromRecent != null) {
                                item {
                                    var isFocused by remember { mutableStateOf(false) }
                                    // Uses the theme's error container colors so that removal
                                    // stands apart from the other actions whenever the button is
                                    // not focused.
                                    Button(
                                        onClick = { if (canInteract) onRemoveFromRecent() },
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .onFocusChanged { isFocused = it.isFocused }
                                            .background(
                                                color = if (isFocused) AppColors.focus else Color.Transparent,
                                                shape = CircleShape
                                            )
                                            .border(
                                                width = if (isFocused) 3.dp else 0.dp,
                                                color = if (isFocused) AppColors.focus else Color.Transparent,
                                                shape = CircleShape
                                            )
                                            .mouseClickable { if (canInteract) onRemoveFromRecent() },
                                        colors = ButtonDefaults.colors(
                                            containerColor = if (isFocused) AppColors.focus else MaterialTheme.colorScheme.errorContainer,
                                            contentColor = if (isFocused) Color.Black else MaterialTheme.colorScheme.onErrorContainer
                                        )
                                    ) {
                                        Icon(
                                            imageVector = Icons.Default.Close,
                                            contentDescription = stringResource(R.string.channel_options_remove_from_recent),
                                            tint = if (isFocused) Color.Black else MaterialTheme.colorScheme.onErrorContainer
                                        )
                                        Spacer(modifier = Modifier.width(8.dp))
                                        Text(
                                            text = stringResource(R.string.channel_options_remove_from_recent),
                                            color = if (isFocused) Color.Black else MaterialTheme.colorScheme.onErrorContainer
                                        )
                                    }
                                }
                            }

                            // Plain non-focusable heading; it is shown even when groups is empty,
                            // in which case it is followed directly by the create-new button or
                            // nothing.
                            item {
                                Text(
                                    stringResource(R.string.add_group_category_groups_heading),
                                    style = MaterialTheme.typography.labelLarge,
                                    color = AppColors.textTertiary,
                                    modifier = Modifier.padding(top = 8.dp, bottom = 8.dp))
                            }

                            // Membership is found by looking up group.id in memberOfGroups, a
                            // linear scan of that list for each row; for example, with
                            // memberOfGroups = [3, 7], groups with ids 3 and 7 show a remove icon
                            // and all others an add icon.
                            items(groups) { group ->
                                val isMember = memberOfGroups.contains(group.id)
                                // Rows have no item key, so this remembered flag belongs to the
                                // row's position in the list rather than to a specific group.
                                var isFocused by remember { mutableStateOf(false) }

                                // Focus here only drives the tinted background, the border, and
                                // the text and icon color; selection itself happens through the
                                // icon buttons below.
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .onFocusChanged { isFocused = it.isFocused } // Visual indicator only
                                        .then(
                                            if (isMember) {
                                                // Only member rows get a row-wide mouse target, and
                                                // it removes the group; non-member rows can only be
                                                // added through their add icon button.
                                                Modifier.mouseClickable { if (canInteract) onRemoveFromGroup(group) }
                                            } else {
                                                Modifier
                                            }
                                        )
                                        .background(
                                            if (isFocused) AppColors.focus.copy(alpha = 0.2f) else Color.Transparent,
                                            RoundedCornerShape(8.dp)
                                        )
                                        .border(
                                            width = if (isFocused) 2.dp else 0.dp,
                                            color = if (isFocused) AppColors.focus else Color.Transparent,
                                            shape = RoundedCornerShape(8.dp)
                                        )
                                        .padding(12.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.SpaceBetween
                                ) {
                                    // weight(1f) keeps the 24 dp icon button pinned at the right
                                    // edge however long the group name is.
                                    Text(
                                        text = group.name,
                                        color = if (isFocused) AppColors.focus else AppColors.textPrimary,
                                        style = MaterialTheme.typography.bodyLarge,
                                        modifier = Modifier.weight(1f)
                                    )

                                    // The button that appears depends on current membership, so
                                    // after a callback the row only flips once the caller passes
                                    // an updated memberOfGroups.
                                    if (isMember) {
                                        IconButton(
                                            onClick = { if (canInteract) onRemoveFromGroup(group) },
                                            modifier = Modifier.size(24.dp),
                                            colors = IconButtonDefaults.colors(contentColor = AppColors.textTertiary)
                                        ) {
                                            Icon(
                                                imageVector = Icons.Default.Close,
                                                contentDescription = stringResource(R.string.add_group_remove_from_group),
                                                tint = if (isFocused) AppColors.focus else AppColors.textTertiary
                                            )
                                        }
                                    } else {
                                        // The add button calls onAddToGroup with the whole
                                        // Category, not just its id, and is gated by canInteract
                                        // like every other action.
                                        IconButton(
                                            onClick = { if (canInteract) onAddToGroup(group) },
                                            modifier = Modifier.size(24.dp),
                                            colors = IconButtonDefaults.colors(contentColor = AppColors.textTertiary)
                                        ) {
                                            Icon(
                                                imageVector = Icons.Default.Add,
                                                contentDescription = stringResource(R.string.add_group_add_to_group),
                                                tint = if (isFocused) AppColors.focus else AppColors.textTertiary
                                            )
                                        }
                                    }
                                }
                            }

                            // Without onCreateGroup this button is never added, so showCreateGroup
                            // stays false and the create dialog can never open.
                            if (onCreateGroup != null) {
                                item {
                                    var isFocused by remember { mutableStateOf(false) }
                                    Spacer(modifier = Modifier.height(8.dp))
                                    // The click only sets showCreateGroup; the name entry and the
                                    // call to onCreateGroup happen in CreateGroupDialog, through
                                    // the onCreate lambda set up earlier.
                                    OutlinedButton(
                                        onClick = { if (canInteract) showCreateGroup = true },
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .onFocusChanged { isFocused = it.isFocused }
                                            .background(
                                                color = if (isFocused) AppColors.focus else Color.Transparent,
                                                shape = CircleShape
                                            )
                                            .border(
                                                width = if (isFocused) 3.dp else 1.dp,
                                                color = if (isFocused) AppColors.focus else AppColors.brandMuted.copy(alpha = 0.55f),
                                                shape = CircleShape
                                            )
                                            .mouseClickable { if (canInteract) showCreateGroup = true },
                                        colors = ButtonDefaults.colors(
                                            containerColor = if (isFocused) AppColors.focus else Color.Transparent,
                                            contentColor = if (isFocused) Color.Black else AppColors.textPrimary
                                        )
                                    ) {
                                        // The icon has a null content description because the text
                                        // next to it already says what the button does.
                                        Icon(
                                            imageVector = Icons.Default.Add,
                                            contentDescription = null
                                        )
                                        Spacer(modifier = Modifier.width(8.dp))
                                        Text(text = stringResource(R.string.add_group_create_new))
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // On television devices the content gets the fixed 400 dp width directly, without
            // measuring the screen.
            if (isTelevision) {
                dialogContent(dialogModifier)
            } else {
                // BoxWithConstraints exposes maxWidth so the width rule below can depend on the
                // space the dialog window actually has; fillMaxWidth plus center alignment keeps
                // narrower widths centered.
                BoxWithConstraints(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.Center
                ) {
                    // Scale the dialog width to the available screen width
                    dialogContent(
                        when {
                            // Below 700 dp the dialog takes 92% of the width; for example, a 600
                            // dp screen gives 552 dp before the 16 dp outer padding.
                            maxWidth < 700.dp -> Modifier.fillMaxWidth(0.92f)
                            // From 700 dp up to just under 1280 dp it takes 58%; for example, 1000
                            // dp gives 580 dp, while 1280 dp and wider fall through to the fixed
                            // 400 dp.
                            maxWidth < 1280.dp -> Modifier.fillMaxWidth(0.58f)
                            else -> Modifier.width(400.dp)
                        }
                    )
                }
            }
        }
    }
}
