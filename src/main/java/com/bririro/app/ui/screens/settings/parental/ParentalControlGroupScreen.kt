/*
 * Lets a viewer lock or hide each category of one source and commit those edits behind a PIN. The
 * screen asks the view model to load the source and renders its filtered category list. A local
 * mode switches the rows between the lock and the visibility toggle. Saving never writes at once:
 * it opens a PIN dialog whose purpose depends on whether a PIN already exists. The entered PIN
 * goes, with the dialog's state holders, to submitParentalPin on a coroutine.
 */
package com.bririro.app.ui.screens.settings.parental

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.bririro.app.R
import com.bririro.app.ui.design.AppColors
import com.bririro.app.ui.interaction.TvButton
import com.bririro.app.ui.screens.settings.SettingsRow
import com.bririro.app.ui.screens.settings.SettingsTextDialog
import com.bririro.app.ui.screens.settings.SettingsTextField
import com.bririro.app.ui.screens.settings.prettify
import kotlinx.coroutines.launch

/** A source's categories: search them, lock or hide each, and save with the PIN. */
@Composable
fun ParentalControlGroupScreen(providerId: Long, viewModel: ParentalControlGroupViewModel = hiltViewModel()) {
    // Keyed on providerId, so the load reruns only when the screen is shown for a different
    // source, not on every recomposition.
    LaunchedEffect(providerId) { viewModel.load(providerId) }
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Mode, pending PIN purpose, dialog visibility and error text live only in this composition
    // and are lost when the screen leaves, while unsaved edits stay in the view model.
    val currentMode = remember { mutableStateOf(CategoryControlsMode.PROTECTION) }
    val pinAction = remember { mutableStateOf<CategoryPinAction?>(null) }
    val showPinDialog = remember { mutableStateOf(false) }
    val pinError = remember { mutableStateOf<String?>(null) }
    Box(modifier = Modifier.fillMaxSize().background(AppColors.canvas)) {
        Column(modifier = Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(stringResource(R.string.settings_provider_parental_controls), style = MaterialTheme.typography.headlineMedium, color = AppColors.textPrimary)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TvButton(onClick = { currentMode.value = CategoryControlsMode.PROTECTION }) { Text(stringResource(R.string.parental_mode_protection)) }
                TvButton(onClick = { currentMode.value = CategoryControlsMode.VISIBILITY }) { Text(stringResource(R.string.parental_mode_visibility)) }
                // The purpose is fixed when the dialog opens: with a stored PIN the entry is
                // checked against it, otherwise it becomes the first PIN.
                TvButton(onClick = {
                    pinAction.value = if (uiState.hasPin) CategoryPinAction.VERIFY_EXISTING else CategoryPinAction.SET_NEW
                    showPinDialog.value = true
                }) { Text(stringResource(R.string.settings_save)) }
            }
            // isSaved turns false again on the next toggle, so this note only shows until the list
            // is edited.
            if (uiState.isSaved) Text(stringResource(R.string.parental_saved), color = AppColors.textSecondary)
            val setQuery = remember(viewModel) { SearchQueryChangeReference(viewModel) }
            SettingsTextField(uiState.searchQuery, { setQuery(it) }, stringResource(R.string.parental_search))
            val items = uiState.items
            LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each row is keyed by its category id, so rows keep their identity when the
                // search filter removes or shifts entries.
                items(
                    count = items.size,
                    key = IndexedKeyFunction({ it.id }, items),
                    contentType = IndexedContentTypeFunction(NullContentType, items)
                ) { index -> CategoryControlItemContent(items, index, viewModel, currentMode) }
            }
        }
        val action = pinAction.value
        // Both conditions are needed: the title depends on the action, and a null action keeps the
        // dialog hidden even while the flag is set.
        if (showPinDialog.value && action != null) {
            val title = if (action == CategoryPinAction.SET_NEW) R.string.settings_pin_new else R.string.settings_pin_current
            // Dismissing also clears the error, so a reopened dialog starts clean; submission runs
            // in the composition's scope and is cancelled if the screen leaves.
            SettingsTextDialog(stringResource(title), "", onDismiss = { showPinDialog.value = false; pinError.value = null }, error = pinError.value) { pin ->
                scope.launch { submitParentalPin(viewModel, pin, context, pinAction, showPinDialog, pinError) }
            }
        }
    }
}

/**
 * The row label joins the category name with its prettified content type; tapping only reports the
 * toggle and changes nothing here.
 */
@Composable
internal fun CategoryProtectionCard(item: CategoryControlItem, onToggleProtected: () -> Unit) =
    SettingsRow("${item.name} · ${prettify(item.type.name)}", stringResource(if (item.isProtected) R.string.home_locked_short else R.string.parental_unlocked), onToggleProtected)

/**
 * Same row as the lock card, but the status reads hidden or visible.
 */
@Composable
internal fun CategoryVisibilityCard(item: CategoryControlItem, onToggleVisibility: () -> Unit) =
    SettingsRow("${item.name} · ${prettify(item.type.name)}", stringResource(if (item.isHidden) R.string.parental_hidden else R.string.parental_visible), onToggleVisibility)
