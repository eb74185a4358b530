package com.bririro.app.ui.screens.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.bririro.app.R
import com.bririro.app.navigation.Routes
import com.bririro.app.ui.components.dialogs.PinDialog
import com.bririro.app.ui.design.AppColors
import com.bririro.app.ui.interaction.TvClickableSurface
import com.bririro.app.ui.model.LiveTvChannelMode
import com.bririro.app.ui.screens.multiview.MultiViewPlannerDialog
import com.bririro.app.ui.screens.multiview.MultiViewViewModel
import com.bririro.domain.model.Category
import com.bririro.domain.model.Channel
import com.bririro.domain.model.Provider
import com.bririro.domain.model.Result

/** Live TV: the category sidebar and the selected category's channels; a long click plans multi-view. */
@Composable
fun HomeScreen(
    onChannelClick: (Channel) -> Unit,
    onNavigate: (String) -> Unit,
    viewModel: HomeViewModel = hiltViewModel(),
    multiViewViewModel: MultiViewViewModel = hiltViewModel()
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    var plannerChannel by remember { mutableStateOf<Channel?>(null) }
    val showPinDialog = remember { mutableStateOf(false) }
    val pendingUnlockCategory = remember { mutableStateOf<Category?>(null) }
    val pendingUnlockChannel = remember { mutableStateOf<Channel?>(null) }
    val draggingChannel = remember { mutableStateOf<Channel?>(null) }
    val ignoreNextClick = remember { mutableStateOf(false) }
    val uiStateHolder = viewModel.uiState.collectAsStateWithLifecycle()
    val openChannel: (Channel, Category?, Provider?, Long?, Long?) -> Unit = { channel, _, _, _, _ -> onChannelClick(channel) }
    var pinError by remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    LaunchedEffect(uiState.selectedCategory, uiState.categories, uiState.parentalControlLevel) {
        selectFirstUnlockedCategory(false, viewModel::isCategoryLocked, viewModel) { viewModel.uiState.value }
    }
    Row(Modifier.fillMaxSize().padding(24.dp), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
        LazyColumn(Modifier.width(260.dp).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            items(uiState.categories, key = { it.id }) { category ->
                val isLocked = viewModel.isCategoryLocked(category)
                HomeRow(
                    if (isLocked) "${category.name} · ${stringResource(R.string.home_locked_short)}" else category.name,
                    selected = category.id == uiState.selectedCategory?.id,
                    onClick = CategoryClickAction(false, isLocked, category, viewModel, pendingUnlockCategory, showPinDialog)
                )
            }
        }
        LazyColumn(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            items(uiState.filteredChannels, key = { it.id }) { channel ->
                val isLocked = viewModel.isChannelLocked(channel)
                HomeRow(
                    if (isLocked) "${channel.name} · ${stringResource(R.string.home_locked_short)}" else channel.name,
                    selected = channel.id == uiState.previewChannelId,
                    onClick = ChannelClickAction(
                        false, false, channel, isLocked, uiState.liveTvChannelMode == LiveTvChannelMode.PRO, viewModel, openChannel,
                        { uiState.provider }, draggingChannel, ignoreNextClick, uiStateHolder, pendingUnlockChannel, showPinDialog
                    ),
                    onLongClick = { plannerChannel = channel }
                )
            }
        }
    }
    if (showPinDialog.value) {
        PinDialog(
            onDismiss = {
                writeShowPinDialog(showPinDialog, false)
                pinError = null
                pendingUnlockCategory.value = null
                pendingUnlockChannel.value = null
            },
            onConfirm = { pin ->
                val category = pendingUnlockCategory.value
                val channel = pendingUnlockChannel.value
                val result = when {
                    category != null -> viewModel.unlockCategoryWithPin(category, pin)
                    viewModel.verifyPin(pin) -> Result.Success(Unit)
                    else -> Result.Error("Incorrect PIN")
                }
                if (result is Result.Success) {
                    pendingUnlockCategory.value = null
                    pendingUnlockChannel.value = null
                    if (category == null) channel?.let(onChannelClick)
                }
                when (result) {
                    is Result.Error -> pinError = if (result.message == "Incorrect PIN") context.getString(R.string.home_incorrect_pin) else result.message
                    else -> {
                        writeShowPinDialog(showPinDialog, false)
                        pinError = null
                    }
                }
            },
            errorMessage = pinError
        )
    }
    plannerChannel?.let { channel ->
        MultiViewPlannerDialog(
            channel = channel,
            onDismiss = { plannerChannel = null },
            onLaunch = {
                plannerChannel = null
                onNavigate(Routes.MULTI_VIEW)
            },
            viewModel = multiViewViewModel
        )
    }
}

@Composable
private fun HomeRow(text: String, selected: Boolean, onClick: () -> Unit, onLongClick: (() -> Unit)? = null) {
    TvClickableSurface(
        onClick = onClick,
        onLongClick = onLongClick,
        modifier = Modifier.fillMaxWidth(),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = if (selected) AppColors.brandMuted else AppColors.surface,
            focusedContainerColor = AppColors.surfaceEmphasis
        )
    ) {
        Text(text, color = AppColors.textPrimary, style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(12.dp))
    }
}

internal fun writePendingUnlockCategory(state: MutableState<Category?>, category: Category) {
    state.value = category
}

internal fun writeShowPinDialog(state: MutableState<Boolean>, show: Boolean) {
    state.value = show
}
