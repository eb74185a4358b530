package com.bririro.app.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.bririro.app.R
import com.bririro.app.ui.model.GroupedChannelLabelMode
import com.bririro.app.ui.model.LiveChannelGroupingMode
import com.bririro.app.ui.model.LiveChannelNumberingMode
import com.bririro.app.ui.model.LiveTvChannelMode
import com.bririro.app.ui.model.LiveTvQuickFilterVisibilityMode
import com.bririro.app.ui.model.LiveVariantPreferenceMode
import com.bririro.app.ui.model.VodViewMode
import com.bririro.app.ui.theme.onSurface
import com.bririro.app.ui.theme.surfaceElevated
import com.bririro.app.ui.theme.textSecondary

/** A single-choice dialog: a click on an option selects it; Cancel leaves the value as it was. */
@Composable
internal fun <T> SettingsChoiceDialog(
    title: String,
    options: List<T>,
    currentValue: T,
    label: @Composable (T) -> String,
    onDismiss: () -> Unit,
    onSelect: (T) -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(modifier = Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                options.forEach { option ->
                    Surface(onClick = { onSelect(option) }, modifier = Modifier.fillMaxWidth()) {
                        Text((if (option == currentValue) "✓ " else "") + label(option), modifier = Modifier.padding(12.dp))
                    }
                }
            }
        },
        confirmButton = { Surface(onClick = onDismiss, content = ComposableSingletonsSettingsSelectionDialogComponentsKt.`lambda$-2022966493`) },
        containerColor = surfaceElevated,
        titleContentColor = onSurface,
        textContentColor = textSecondary
    )
}

/** A one-line text dialog; Save hands back the text. */
@Composable
internal fun SettingsTextDialog(title: String, initial: String, onDismiss: () -> Unit, error: String? = null, onSave: (String) -> Unit) {
    var text by remember(title) { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(value = text, onValueChange = { text = it }, singleLine = true, label = { Text(title) })
                error?.let { Text(it, color = com.bririro.app.ui.theme.errorColor) }
            }
        },
        confirmButton = { Surface(onClick = { onSave(text) }) { Text(stringResource(R.string.settings_save), modifier = Modifier.padding(horizontal = 14.dp, vertical = 9.dp)) } },
        dismissButton = { Surface(onClick = onDismiss, content = ComposableSingletonsSettingsSelectionDialogComponentsKt.`lambda$-2022966493`) },
        containerColor = surfaceElevated,
        titleContentColor = onSurface,
        textContentColor = textSecondary
    )
}

@Composable
private fun <T : Enum<T>> ModeDialog(title: Int, options: List<T>, currentValue: T, onDismiss: () -> Unit, onSelect: (T) -> Unit) =
    SettingsChoiceDialog(stringResource(title), options, currentValue, { prettify(it.name) }, onDismiss, onSelect)

@Composable
internal fun LiveTvChannelModeDialog(currentValue: LiveTvChannelMode, onDismiss: () -> Unit, onSelect: (LiveTvChannelMode) -> Unit) =
    ModeDialog(R.string.settings_live_tv_channel_mode, LiveTvChannelMode.entries, currentValue, onDismiss, onSelect)

@Composable
internal fun LiveTvQuickFilterVisibilityDialog(currentValue: LiveTvQuickFilterVisibilityMode, onDismiss: () -> Unit, onSelect: (LiveTvQuickFilterVisibilityMode) -> Unit) =
    ModeDialog(R.string.settings_live_tv_quick_filter_visibility, LiveTvQuickFilterVisibilityMode.entries, currentValue, onDismiss, onSelect)

@Composable
internal fun LiveChannelNumberingModeDialog(currentValue: LiveChannelNumberingMode, onDismiss: () -> Unit, onSelect: (LiveChannelNumberingMode) -> Unit) =
    ModeDialog(R.string.settings_live_channel_numbering, LiveChannelNumberingMode.entries, currentValue, onDismiss, onSelect)

@Composable
internal fun LiveChannelGroupingModeDialog(currentValue: LiveChannelGroupingMode, onDismiss: () -> Unit, onSelect: (LiveChannelGroupingMode) -> Unit) =
    ModeDialog(R.string.settings_live_channel_grouping, LiveChannelGroupingMode.entries, currentValue, onDismiss, onSelect)

@Composable
internal fun GroupedChannelLabelModeDialog(currentValue: GroupedChannelLabelMode, onDismiss: () -> Unit, onSelect: (GroupedChannelLabelMode) -> Unit) =
    ModeDialog(R.string.settings_grouped_channel_label, GroupedChannelLabelMode.entries, currentValue, onDismiss, onSelect)

@Composable
internal fun LiveVariantPreferenceModeDialog(currentValue: LiveVariantPreferenceMode, onDismiss: () -> Unit, onSelect: (LiveVariantPreferenceMode) -> Unit) =
    ModeDialog(R.string.settings_live_variant_preference, LiveVariantPreferenceMode.entries, currentValue, onDismiss, onSelect)

@Composable
internal fun VodViewModeDialog(currentValue: VodViewMode, onDismiss: () -> Unit, onSelect: (VodViewMode) -> Unit) =
    ModeDialog(R.string.settings_vod_view_mode, VodViewMode.entries, currentValue, onDismiss, onSelect)
