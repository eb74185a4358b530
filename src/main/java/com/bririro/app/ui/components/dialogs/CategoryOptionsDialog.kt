/*
 * Shows a modal options dialog for one category, with one full-width button for each action
 * callback the caller supplies, then a cancel button. A canInteract flag starts false and turns
 * true 500 ms after the dialog opens. Every action button, the cancel button, back press and
 * outside clicks do nothing until then. The flag also feeds the gesture blocker that watches key
 * events on the dialog surface. PremiumDialogAction draws each action button, and the destructive
 * flag switches it to the theme's error colors.
 */
package com.bririro.app.ui.components.dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface
import androidx.tv.material3.SurfaceDefaults
import androidx.tv.material3.Text
import com.bririro.app.R
import com.bririro.app.ui.interaction.mouseClickable
import com.bririro.app.ui.theme.onSurface
import com.bririro.app.ui.theme.onSurfaceDim
import com.bririro.app.ui.theme.primary
import com.bririro.app.ui.theme.surfaceElevated
import com.bririro.domain.model.Category
import kotlinx.coroutines.delay

@Composable
fun CategoryOptionsDialog(
    category: Category,
    onDismissRequest: () -> Unit,
    onSetDefault: (() -> Unit)? = null,
    isPinned: Boolean = false,
    onTogglePin: (() -> Unit)? = null,
    onRename: (() -> Unit)? = null,
    onHide: (() -> Unit)? = null,
    onHideFromLiveTv: (() -> Unit)? = null,
    onClearRecent: (() -> Unit)? = null,
    onToggleLock: (() -> Unit)? = null,
    onDelete: (() -> Unit)? = null,
    onReorder: (() -> Unit)? = null
) {
    // Remembered across recompositions, so the flag goes from false to true only once while the
    // dialog stays open.
    var canInteract by remember { mutableStateOf(false) }
    // Built from the current canInteract value; the result is installed as the surface's preview
    // key handler, so it sees key events before the buttons do.
    val openGestureBlocker = rememberDialogOpenGestureBlocker(canInteract)
    // Keyed on Unit, so the delay starts once when the dialog enters composition and is not
    // restarted by recomposition.
    LaunchedEffect(Unit) {
        delay(500L)
        canInteract = true
    }
    // Dismissal is ignored until the dialog has been open long enough to accept input.
    val guardedDismiss = { if (canInteract) onDismissRequest() }
    // DialogProperties reads canInteract, so back press and outside clicks only start to dismiss
    // after the flag flips and the dialog recomposes.
    Dialog(
        onDismissRequest = guardedDismiss,
        properties = DialogProperties(
            dismissOnBackPress = canInteract,
            dismissOnClickOutside = canInteract,
            usePlatformDefaultWidth = false
        )
    ) {
        BoxWithConstraints(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            // The width fraction drops as the window grows. For example, 600dp gives 0.9 (540dp),
            // 960dp gives 0.56 (about 538dp) and 1920dp gives 0.38 (about 730dp).
            val width = if (maxWidth < 700.dp) 0.9f else if (maxWidth < 1280.dp) 0.56f else 0.38f
            Surface(
            modifier = Modifier
                .fillMaxWidth(width)
                .onPreviewKeyEvent(openGestureBlocker),
                shape = RoundedCornerShape(24.dp),
                colors = SurfaceDefaults.colors(containerColor = surfaceElevated)
            ) {
                // The background fades from primary at 8% alpha at the top to transparent at the
                // bottom, drawn behind the 28dp padding.
                Column(
                    modifier = Modifier
                        .background(
                            brush = Brush.verticalGradient(
                                colors = listOf(primary.copy(alpha = 0.08f), Color.Transparent)
                            )
                        )
                        .padding(28.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = category.name,
                        color = onSurface,
                        style = MaterialTheme.typography.headlineMedium
                    )
                    Text(
                        text = stringResource(R.string.library_saved_manage_hint),
                        color = onSurfaceDim,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // Each action appears only when its callback is non-null, and the buttons keep
                    // this fixed order whichever ones are present. Passing null hides an action
                    // rather than disabling it.
                    onSetDefault?.let {
                        PremiumDialogAction(
                            label = stringResource(R.string.category_options_set_default),
                            onClick = { if (canInteract) it() }
                        )
                    }
                    // The label comes from the isPinned parameter, so after toggling, the caller
                    // must pass the new value for the text to change.
                    onTogglePin?.let {
                        PremiumDialogAction(
                            label = stringResource(
                                if (isPinned) R.string.category_options_unpin else R.string.category_options_pin
                            ),
                            onClick = { if (canInteract) it() }
                        )
                    }
                    onRename?.let {
                        PremiumDialogAction(
                            label = stringResource(R.string.category_options_rename),
                            onClick = { if (canInteract) it() }
                        )
                    }
                    // Hide is one of only two actions that also close the dialog themselves. Most
                    // others leave closing to the caller.
                    onHide?.let {
                        PremiumDialogAction(
                            label = stringResource(R.string.category_options_hide),
                            onClick = {
                                if (canInteract) {
                                    it()
                                    // Called directly rather than through guardedDismiss because
                                    // the canInteract check has already passed just above.
                                    onDismissRequest()
                                }
                            }
                        )
                    }
                    onHideFromLiveTv?.let {
                        PremiumDialogAction(
                            label = stringResource(R.string.category_options_hide_from_live_tv),
                            onClick = { if (canInteract) it() }
                        )
                    }
                    // Marked destructive, so it uses errorContainer colors like delete.
                    onClearRecent?.let {
                        PremiumDialogAction(
                            label = stringResource(R.string.category_options_clear_recent),
                            onClick = { if (canInteract) it() },
                            destructive = true
                        )
                    }
                    // As with hide, the callback runs first and the dialog is dismissed straight
                    // after.
                    onReorder?.let {
                        PremiumDialogAction(
                            label = stringResource(R.string.category_options_reorder),
                            onClick = {
                                if (canInteract) {
                                    it()
                                    onDismissRequest()
                                }
                            }
                        )
                    }
                    // Unlike pinning, the lock label comes from category.isUserProtected, so it
                    // follows whatever Category object the caller passes in.
                    onToggleLock?.let {
                        PremiumDialogAction(
                            label = stringResource(
                                if (category.isUserProtected) R.string.category_options_unlock else R.string.category_options_lock
                            ),
                            onClick = { if (canInteract) it() }
                        )
                    }
                    onDelete?.let {
                        PremiumDialogAction(
                            label = stringResource(R.string.category_options_delete),
                            onClick = { if (canInteract) it() },
                            destructive = true
                        )
                    }
                    // The cancel button routes both its own onClick and the mouseClickable handler
                    // through guardedDismiss, so it is inert for the first 500 ms like the other
                    // controls.
                    Button(
                        onClick = guardedDismiss,
                        modifier = Modifier.mouseClickable(onClick = guardedDismiss),
                        colors = ButtonDefaults.colors(
                            containerColor = Color.White.copy(alpha = 0.08f),
                            contentColor = onSurface
                        ),
                        content = ComposableSingletonsCategoryOptionsDialog.categoryOptionsCancelLambda
                    )
                }
            }
        }
    }
}

/**
 * Draws one full-width action button. It holds no timing guard of its own; any canInteract check
 * must be inside the onClick the caller passes.
 */
@Composable
private fun PremiumDialogAction(
    label: String,
    onClick: () -> Unit,
    destructive: Boolean = false
) {
    // The same onClick goes to the Button and to mouseClickable, so focus-and-select input and
    // pointer clicks reach one handler.
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .mouseClickable(onClick = onClick),
        colors = ButtonDefaults.colors(
            containerColor = if (destructive) MaterialTheme.colorScheme.errorContainer else Color.White.copy(alpha = 0.08f),
            contentColor = if (destructive) MaterialTheme.colorScheme.onErrorContainer else onSurface
        )
    ) {
        // The label is shown as given; the caller has already resolved it from string resources.
        Text(text = label)
    }
}
