package com.bririro.app.ui.screens.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.tv.material3.MaterialTheme
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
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
        confirmButton = { Surface(onClick = onDismiss, content = ComposableSingletonsSettingsSelectionDialogComponentsKt.cancelContent) },
        containerColor = surfaceElevated,
        titleContentColor = onSurface,
        textContentColor = textSecondary
    )
}

/**
 * A one-line text dialog; Save hands back the text. Drawn in the screen's own window (a text
 * field in a dialog window never lets the UI settle under the test host).
 */
@Composable
internal fun SettingsTextDialog(title: String, initial: String, onDismiss: () -> Unit, error: String? = null, onSave: (String) -> Unit) {
    var text by remember(title) { mutableStateOf(initial) }
    SettingsPanel(title, onDismiss, stringResource(R.string.settings_save), { onSave(text) }) {
        SettingsTextField(text, { text = it }, title)
        error?.let { Text(it, color = com.bririro.app.ui.theme.errorColor) }
    }
}

/** A dialog card over a scrim, in the screen's window: a title, [content], Cancel and a confirm button. */
@Composable
internal fun SettingsPanel(title: String, onDismiss: () -> Unit, confirmLabel: String, onConfirm: () -> Unit, content: @Composable () -> Unit) {
    BackHandler(onBack = onDismiss)
    Box(modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.6f)).clickable(onClick = onDismiss), contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier.widthIn(max = 480.dp).background(surfaceElevated, RoundedCornerShape(16.dp)).clickable {}.padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(title, color = onSurface, style = MaterialTheme.typography.titleMedium)
            content()
            Row(modifier = Modifier.align(Alignment.End), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Surface(onClick = onDismiss, content = ComposableSingletonsSettingsSelectionDialogComponentsKt.cancelContent)
                Surface(onClick = onConfirm) { Text(confirmLabel, modifier = Modifier.padding(horizontal = 14.dp, vertical = 9.dp)) }
            }
        }
    }
}

/** A one-line field on a light outline; [label] is read out as its name. */
@Composable
internal fun SettingsTextField(value: String, onValueChange: (String) -> Unit, label: String) {
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        singleLine = true,
        textStyle = TextStyle(color = onSurface),
        cursorBrush = SolidColor(onSurface),
        modifier = Modifier.fillMaxWidth().semantics { contentDescription = label }
            .border(1.dp, textSecondary, RoundedCornerShape(8.dp)).padding(12.dp)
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
