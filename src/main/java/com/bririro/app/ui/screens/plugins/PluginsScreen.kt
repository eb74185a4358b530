package com.bririro.app.ui.screens.plugins

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.bririro.app.R
import com.bririro.app.plugins.InstalledBririRoPlugin
import com.bririro.app.ui.design.AppColors
import com.bririro.app.ui.interaction.TvButton
import com.bririro.app.ui.screens.plugins.ComposableSingletonsPluginsScreenKt as Labels

/** Plugins: the installed plugins, installing one from a URL or a file, and one plugin's configuration. */
@Composable
fun PluginsScreen(viewModel: PluginsViewModel = hiltViewModel()) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val keyboardController = LocalSoftwareKeyboardController.current
    var url by rememberSaveable { mutableStateOf("") }
    val normalizedUrl = url.trim()
    val onSubmitUrl = PluginInstallUrlSubmitAction(uiState.isInstalling, normalizedUrl, keyboardController) { viewModel.installFromUrl(normalizedUrl) }
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> uri?.let(viewModel::installFromFile) }
    val plugin = uiState.configuringPlugin
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(AppColors.canvas),
        contentPadding = PaddingValues(32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item { Text(plugin?.label ?: stringResource(R.string.settings_plugins), style = MaterialTheme.typography.headlineMedium, color = AppColors.textPrimary) }
        uiState.message?.let { item { Text(it, color = AppColors.warning) } }
        if (plugin == null) {
            if (uiState.plugins.isEmpty()) item(content = Labels.noPluginsContent)
            items(uiState.plugins, key = { it.packageName }) { PluginRow(it, viewModel) }
            item(content = Labels.pluginListSpacerContent)
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    PluginButton(PluginButtonTone.Primary, onSubmitUrl, Labels.installUrlContent)
                    PluginButton(PluginButtonTone.Secondary, { filePicker.launch(arrayOf(PluginsViewModel.APK_MIME_TYPE)) }, Labels.installFileContent)
                    PluginButton(PluginButtonTone.Secondary, RefreshPluginsAction(viewModel), Labels.refreshPluginsContent)
                }
            }
            item {
                OutlinedTextField(
                    value = url,
                    onValueChange = { url = it },
                    label = Labels.apkUrlLabelContent,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Go),
                    keyboardActions = KeyboardActions(onGo = { onSubmitUrl() }),
                    modifier = Modifier.fillMaxWidth()
                )
            }
        } else {
            items(uiState.configuration.keys.toList(), key = { it }) { key ->
                OutlinedTextField(
                    value = uiState.configuration[key].orEmpty(),
                    onValueChange = { viewModel.updateConfigurationValue(key, it) },
                    label = { androidx.compose.material3.Text(key) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
            }
            item(content = Labels.configurationSpacerContent)
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    PluginButton(PluginButtonTone.Secondary, ClosePluginConfigurationAction(viewModel), Labels.backContent)
                    PluginButton(PluginButtonTone.Secondary, RefreshPluginConfigurationAction(viewModel), Labels.refreshConfigurationContent)
                    PluginButton(PluginButtonTone.Primary, SavePluginConfigurationAction(viewModel), Labels.saveContent)
                }
            }
        }
    }
}

/** Hands the typed URL to [onInstall] unless an install is running; the keyboard closes once a URL is there. */
internal fun submitUrl(isInstalling: Boolean, normalizedUrl: String, keyboardController: SoftwareKeyboardController?, onInstall: () -> Unit) {
    if (isInstalling) return
    if (normalizedUrl.isNotEmpty()) keyboardController?.hide()
    onInstall()
}

@Composable
private fun PluginRow(plugin: InstalledBririRoPlugin, viewModel: PluginsViewModel) {
    Row(
        modifier = Modifier.fillMaxWidth().background(AppColors.surface, RoundedCornerShape(12.dp)).padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(plugin.label, style = MaterialTheme.typography.titleMedium, color = AppColors.textPrimary)
            Text(stringResource(R.string.plugins_package_version, plugin.packageName, plugin.versionName), color = AppColors.textSecondary)
        }
        if (plugin.hasConfiguration) PluginButton(PluginButtonTone.Secondary, OpenPluginConfigurationAction(viewModel, plugin), Labels.configureContent)
    }
}

@Composable
private fun PluginButton(tone: PluginButtonTone, onClick: () -> Unit, content: @Composable RowScope.() -> Unit) = TvButton(
    onClick = onClick,
    colors = when (tone) {
        PluginButtonTone.Primary -> ButtonDefaults.colors(containerColor = AppColors.brandStrong, contentColor = AppColors.textPrimary)
        PluginButtonTone.Secondary -> ButtonDefaults.colors(containerColor = AppColors.surfaceElevated, contentColor = AppColors.textPrimary)
    },
    content = content
)
