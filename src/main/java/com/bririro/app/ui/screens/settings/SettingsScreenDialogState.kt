package com.bririro.app.ui.screens.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.Provider

/**
 * Every flag is passed by position, and most share the same Boolean type, so reordering the
 * constructor's parameters still compiles but wires each flag to the wrong dialog. Any change to
 * that parameter list must be mirrored here in the same order.
 */
@Composable
internal fun rememberSettingsScreenDialogState(): SettingsScreenDialogState {
    // Arguments follow the constructor's parameter order; all but one survive configuration changes.
    return SettingsScreenDialogState(
        rememberSaveable { mutableStateOf(false) },
        rememberSaveable { mutableStateOf(false) },
        rememberSaveable { mutableStateOf(false) },
        rememberSaveable { mutableStateOf(false) },
        rememberSaveable { mutableStateOf(false) },
        rememberSaveable { mutableStateOf(false) },
        rememberSaveable { mutableStateOf(false) },
        rememberSaveable { mutableStateOf(false) },
        rememberSaveable { mutableStateOf(false) },
        rememberSaveable { mutableStateOf(false) },
        rememberSaveable { mutableStateOf(false) },
        rememberSaveable { mutableStateOf(false) },
        rememberSaveable { mutableStateOf(false) },
        rememberSaveable { mutableStateOf(false) },
        rememberSaveable { mutableStateOf(false) },
        rememberSaveable { mutableStateOf(false) },
        rememberSaveable { mutableStateOf(false) },
        rememberSaveable { mutableStateOf(false) },
        rememberSaveable { mutableStateOf(false) },
        rememberSaveable { mutableStateOf(false) },
        rememberSaveable { mutableStateOf(false) },
        rememberSaveable { mutableStateOf(false) },
        rememberSaveable { mutableStateOf(false) },
        rememberSaveable { mutableStateOf(false) },
        rememberSaveable { mutableStateOf(false) },
        rememberSaveable { mutableStateOf(false) },
        rememberSaveable { mutableStateOf(false) },
        rememberSaveable { mutableStateOf(false) },
        rememberSaveable { mutableStateOf(false) },
        rememberSaveable { mutableStateOf(false) },
        rememberSaveable { mutableStateOf(false) },
        rememberSaveable { mutableStateOf(false) },
        rememberSaveable { mutableStateOf(false) },
        rememberSaveable { mutableStateOf(false) },
        rememberSaveable { mutableStateOf(false) },
        rememberSaveable { mutableStateOf(false) },
        rememberSaveable { mutableStateOf(null) },
        rememberSaveable { mutableStateOf(null) },
        rememberSaveable {
            // Provider sync starts with TV, movies and EPG all selected. This set is restored
            // after a configuration change, like the flags around it.
            mutableStateOf(
                setOf(
                    ProviderSyncSelection.TV,
                    ProviderSyncSelection.MOVIES,
                    ProviderSyncSelection.EPG
                )
            )
        },
        rememberSaveable { mutableStateOf(false) },
        rememberSaveable { mutableStateOf(false) },
        rememberSaveable { mutableStateOf(false) },
        rememberSaveable { mutableStateOf(false) },
        rememberSaveable { mutableStateOf(false) },
        rememberSaveable { mutableStateOf(false) },
        rememberSaveable { mutableStateOf(false) },
        rememberSaveable { mutableStateOf(null) },
        rememberSaveable { mutableStateOf(null) },
        rememberSaveable { mutableStateOf(0) },
        rememberSaveable { mutableStateOf(null) },
        remember { mutableStateOf(null) },
        rememberSaveable { mutableStateOf(null) },
        rememberSaveable { mutableStateOf(null) }
    )
}

@Composable
internal fun rememberSettingsProviderSectionState(dialogState: SettingsScreenDialogState): SettingsProviderSectionState {
    // Keyed on dialogState, so the same section state is reused across recompositions and rebuilt
    // only when a different dialog state instance is passed in. The section state itself is not
    // saved; what survives a configuration change comes from dialogState.
    return remember(dialogState) { SettingsProviderSectionState(dialogState) }
}

/** What a PIN entry is for: setting a new PIN, or unlocking a change of the parental level. */
enum class ProtectionAction { SET_PIN, CHANGE_LEVEL }

/** The settings screen's dialog flags and pending values, each backed by its own state. */
class SettingsScreenDialogState(
    showDecoderModeDialogState: MutableState<Boolean>,
    showAudioOutputPreferenceDialogState: MutableState<Boolean>,
    showSurfaceModeDialogState: MutableState<Boolean>,
    showVodHttpProtocolDialogState: MutableState<Boolean>,
    showTimeshiftDepthDialogState: MutableState<Boolean>,
    showPlaybackSpeedDialogState: MutableState<Boolean>,
    showDefaultStopTimerDialogState: MutableState<Boolean>,
    showDefaultIdleTimerDialogState: MutableState<Boolean>,
    showAudioVideoOffsetDialogState: MutableState<Boolean>,
    showControlsTimeoutDialogState: MutableState<Boolean>,
    showLiveOverlayTimeoutDialogState: MutableState<Boolean>,
    showNoticeTimeoutDialogState: MutableState<Boolean>,
    showDiagnosticsTimeoutDialogState: MutableState<Boolean>,
    showAudioLanguageDialogState: MutableState<Boolean>,
    showSubtitleSizeDialogState: MutableState<Boolean>,
    showSubtitleTextColorDialogState: MutableState<Boolean>,
    showSubtitleBackgroundDialogState: MutableState<Boolean>,
    showWifiQualityDialogState: MutableState<Boolean>,
    showEthernetQualityDialogState: MutableState<Boolean>,
    showLiveTvModeDialogState: MutableState<Boolean>,
    showLiveTvFiltersDialogState: MutableState<Boolean>,
    showLiveTvQuickFilterVisibilityDialogState: MutableState<Boolean>,
    showLiveChannelNumberingDialogState: MutableState<Boolean>,
    showLiveChannelGroupingDialogState: MutableState<Boolean>,
    showGroupedChannelLabelDialogState: MutableState<Boolean>,
    showLiveVariantPreferenceDialogState: MutableState<Boolean>,
    showGuideDefaultCategoryDialogState: MutableState<Boolean>,
    showTimeFormatDialogState: MutableState<Boolean>,
    showVodViewModeDialogState: MutableState<Boolean>,
    showLanguageDialogState: MutableState<Boolean>,
    showPinDialogState: MutableState<Boolean>,
    showLevelDialogState: MutableState<Boolean>,
    showClearHistoryDialogState: MutableState<Boolean>,
    showRecordingPatternDialogState: MutableState<Boolean>,
    showRecordingRetentionDialogState: MutableState<Boolean>,
    showRecordingConcurrencyDialogState: MutableState<Boolean>,
    categorySortDialogTypeState: MutableState<ContentType?>,
    pendingProtectionLevelState: MutableState<Int?>,
    providerSyncSelectionState: MutableState<Set<ProviderSyncSelection>>,
    showRecordingPaddingDialogState: MutableState<Boolean>,
    showRecordingBrowserDialogState: MutableState<Boolean>,
    showProviderActionsDialogState: MutableState<Boolean>,
    showProviderSyncDialogState: MutableState<Boolean>,
    showProviderDeleteDialogState: MutableState<Boolean>,
    showProviderActivateDialogState: MutableState<Boolean>,
    showProviderInfoDialogState: MutableState<Boolean>,
    pendingActionState: MutableState<ProtectionAction?>,
    pinErrorState: MutableState<String?>,
    selectedCategoryState: MutableState<Int>,
    selectedRecordingIdState: MutableState<Long?>,
    selectedProviderState: MutableState<Provider?>,
    syncedProviderIdState: MutableState<Long?>,
    syncedProviderNameState: MutableState<String?>
) {
    var showDecoderModeDialog by showDecoderModeDialogState
    var showAudioOutputPreferenceDialog by showAudioOutputPreferenceDialogState
    var showSurfaceModeDialog by showSurfaceModeDialogState
    var showVodHttpProtocolDialog by showVodHttpProtocolDialogState
    var showTimeshiftDepthDialog by showTimeshiftDepthDialogState
    var showPlaybackSpeedDialog by showPlaybackSpeedDialogState
    var showDefaultStopTimerDialog by showDefaultStopTimerDialogState
    var showDefaultIdleTimerDialog by showDefaultIdleTimerDialogState
    var showAudioVideoOffsetDialog by showAudioVideoOffsetDialogState
    var showControlsTimeoutDialog by showControlsTimeoutDialogState
    var showLiveOverlayTimeoutDialog by showLiveOverlayTimeoutDialogState
    var showNoticeTimeoutDialog by showNoticeTimeoutDialogState
    var showDiagnosticsTimeoutDialog by showDiagnosticsTimeoutDialogState
    var showAudioLanguageDialog by showAudioLanguageDialogState
    var showSubtitleSizeDialog by showSubtitleSizeDialogState
    var showSubtitleTextColorDialog by showSubtitleTextColorDialogState
    var showSubtitleBackgroundDialog by showSubtitleBackgroundDialogState
    var showWifiQualityDialog by showWifiQualityDialogState
    var showEthernetQualityDialog by showEthernetQualityDialogState
    var showLiveTvModeDialog by showLiveTvModeDialogState
    var showLiveTvFiltersDialog by showLiveTvFiltersDialogState
    var showLiveTvQuickFilterVisibilityDialog by showLiveTvQuickFilterVisibilityDialogState
    var showLiveChannelNumberingDialog by showLiveChannelNumberingDialogState
    var showLiveChannelGroupingDialog by showLiveChannelGroupingDialogState
    var showGroupedChannelLabelDialog by showGroupedChannelLabelDialogState
    var showLiveVariantPreferenceDialog by showLiveVariantPreferenceDialogState
    var showGuideDefaultCategoryDialog by showGuideDefaultCategoryDialogState
    var showTimeFormatDialog by showTimeFormatDialogState
    var showVodViewModeDialog by showVodViewModeDialogState
    var showLanguageDialog by showLanguageDialogState
    var showPinDialog by showPinDialogState
    var showLevelDialog by showLevelDialogState
    var showClearHistoryDialog by showClearHistoryDialogState
    var showRecordingPatternDialog by showRecordingPatternDialogState
    var showRecordingRetentionDialog by showRecordingRetentionDialogState
    var showRecordingConcurrencyDialog by showRecordingConcurrencyDialogState
    var categorySortDialogType by categorySortDialogTypeState
    var pendingProtectionLevel by pendingProtectionLevelState
    var providerSyncSelection by providerSyncSelectionState
    var showRecordingPaddingDialog by showRecordingPaddingDialogState
    var showRecordingBrowserDialog by showRecordingBrowserDialogState
    var showProviderActionsDialog by showProviderActionsDialogState
    var showProviderSyncDialog by showProviderSyncDialogState
    var showProviderDeleteDialog by showProviderDeleteDialogState
    var showProviderActivateDialog by showProviderActivateDialogState
    var showProviderInfoDialog by showProviderInfoDialogState
    var pendingAction by pendingActionState
    var pinError by pinErrorState
    var selectedCategory by selectedCategoryState
    var selectedRecordingId by selectedRecordingIdState
    var selectedProvider by selectedProviderState
    var syncedProviderId by syncedProviderIdState
    var syncedProviderName by syncedProviderNameState
}

/** The source the provider dialogs act on, and their flags, taken from [dialogState]. */
class SettingsProviderSectionState(val dialogState: SettingsScreenDialogState) {
    /** Opens the actions of [provider]. */
    fun open(provider: Provider) {
        dialogState.selectedProvider = provider
        dialogState.showProviderActionsDialog = true
    }
}
