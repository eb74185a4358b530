/*
 * Keeps the settings screen's dialog flags and pending selections in Compose state.
 * rememberSettingsScreenDialogState creates 53 states and passes them by position to
 * SettingsScreenDialogState. Each property of that class delegates to one slot by index through an
 * unchecked cast, so the argument order and the property indexes must stay in step.
 * SettingsProviderSectionState wraps that same instance, so opening a provider writes into the
 * flags the screen reads. Each property read or write goes through its MutableState, which makes
 * Compose recompose whatever read it.
 */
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
 * Every call builds a new SettingsScreenDialogState wrapper, but the states it wraps come from
 * remember or rememberSaveable, so their values carry over between recompositions and only the
 * wrapper's identity changes.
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
            // The provider sync selection starts with TV, MOVIES and EPG chosen. This is the only
            // slot whose first value is not false, null or 0.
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
    // The key uses the default identity equals, and the factory above returns a new wrapper each
    // time it runs, so a new section state is built whenever that happens. No flag or selection is
    // lost, because both wrappers point at the same underlying states.
    return remember(dialogState) { SettingsProviderSectionState(dialogState) }
}

/** What a PIN entry is for: setting a new PIN, or unlocking a change of the parental level. */
enum class ProtectionAction { SET_PIN, CHANGE_LEVEL }

/**
 * The settings screen's dialog flags and pending values, each backed by its own state, given in
 * the order of the properties below.
 */
@Suppress("UNCHECKED_CAST")
class SettingsScreenDialogState(vararg states: MutableState<*>) {
    /**
     * Slot index is the contract with the factory. For example, slot 36 must hold a ContentType?
     * state, so inserting a new state means shifting every later index here and in the factory's
     * argument list together.
     */
    private val s = states
    /**
     * The cast is unchecked because generics are erased, so a slot holding the wrong type is not
     * caught at construction. The error surfaces as a ClassCastException only when the property is
     * read as a Boolean.
     */
    var showDecoderModeDialog by s[0] as MutableState<Boolean>
    var showAudioOutputPreferenceDialog by s[1] as MutableState<Boolean>
    var showSurfaceModeDialog by s[2] as MutableState<Boolean>
    var showVodHttpProtocolDialog by s[3] as MutableState<Boolean>
    var showTimeshiftDepthDialog by s[4] as MutableState<Boolean>
    var showPlaybackSpeedDialog by s[5] as MutableState<Boolean>
    var showDefaultStopTimerDialog by s[6] as MutableState<Boolean>
    var showDefaultIdleTimerDialog by s[7] as MutableState<Boolean>
    var showAudioVideoOffsetDialog by s[8] as MutableState<Boolean>
    var showControlsTimeoutDialog by s[9] as MutableState<Boolean>
    var showLiveOverlayTimeoutDialog by s[10] as MutableState<Boolean>
    var showNoticeTimeoutDialog by s[11] as MutableState<Boolean>
    var showDiagnosticsTimeoutDialog by s[12] as MutableState<Boolean>
    var showAudioLanguageDialog by s[13] as MutableState<Boolean>
    var showSubtitleSizeDialog by s[14] as MutableState<Boolean>
    var showSubtitleTextColorDialog by s[15] as MutableState<Boolean>
    var showSubtitleBackgroundDialog by s[16] as MutableState<Boolean>
    var showWifiQualityDialog by s[17] as MutableState<Boolean>
    var showEthernetQualityDialog by s[18] as MutableState<Boolean>
    var showLiveTvModeDialog by s[19] as MutableState<Boolean>
    var showLiveTvFiltersDialog by s[20] as MutableState<Boolean>
    var showLiveTvQuickFilterVisibilityDialog by s[21] as MutableState<Boolean>
    var showLiveChannelNumberingDialog by s[22] as MutableState<Boolean>
    var showLiveChannelGroupingDialog by s[23] as MutableState<Boolean>
    var showGroupedChannelLabelDialog by s[24] as MutableState<Boolean>
    var showLiveVariantPreferenceDialog by s[25] as MutableState<Boolean>
    var showGuideDefaultCategoryDialog by s[26] as MutableState<Boolean>
    var showTimeFormatDialog by s[27] as MutableState<Boolean>
    var showVodViewModeDialog by s[28] as MutableState<Boolean>
    var showLanguageDialog by s[29] as MutableState<Boolean>
    var showPinDialog by s[30] as MutableState<Boolean>
    var showLevelDialog by s[31] as MutableState<Boolean>
    var showClearHistoryDialog by s[32] as MutableState<Boolean>
    var showRecordingPatternDialog by s[33] as MutableState<Boolean>
    var showRecordingRetentionDialog by s[34] as MutableState<Boolean>
    var showRecordingConcurrencyDialog by s[35] as MutableState<Boolean>
    /**
     * Starts null and holds a ContentType rather than a Boolean, so this one slot stands for the
     * sort dialog's open state and its subject at once.
     */
    var categorySortDialogType by s[36] as MutableState<ContentType?>
    var pendingProtectionLevel by s[37] as MutableState<Int?>
    /**
     * Set is read-only, so a change must assign a new set, and that assignment is what makes the
     * MutableState notify its readers.
     */
    var providerSyncSelection by s[38] as MutableState<Set<ProviderSyncSelection>>
    var showRecordingPaddingDialog by s[39] as MutableState<Boolean>
    var showRecordingBrowserDialog by s[40] as MutableState<Boolean>
    var showProviderActionsDialog by s[41] as MutableState<Boolean>
    var showProviderSyncDialog by s[42] as MutableState<Boolean>
    var showProviderDeleteDialog by s[43] as MutableState<Boolean>
    var showProviderActivateDialog by s[44] as MutableState<Boolean>
    var showProviderInfoDialog by s[45] as MutableState<Boolean>
    var pendingAction by s[46] as MutableState<ProtectionAction?>
    var pinError by s[47] as MutableState<String?>
    /**
     * Non-null and 0 at first, so it always holds a value even before any choice is made.
     */
    var selectedCategory by s[48] as MutableState<Int>
    var selectedRecordingId by s[49] as MutableState<Long?>
    /**
     * Unlike every other slot, this one is held with plain remember. After an activity recreation
     * it returns to null, while saved flags such as showProviderActionsDialog keep their values.
     */
    var selectedProvider by s[50] as MutableState<Provider?>
    /**
     * Starts null, like syncedProviderName below. The two are separate slots, so each must be set
     * on its own.
     */
    var syncedProviderId by s[51] as MutableState<Long?>
    var syncedProviderName by s[52] as MutableState<String?>
}

/** The source the provider dialogs act on, and their flags, taken from [dialogState]. */
class SettingsProviderSectionState(val dialogState: SettingsScreenDialogState) {
    /** Opens the actions of [provider]. */
    fun open(provider: Provider) {
        // Both writes go to the shared dialog state in one call, so the actions dialog and its
        // provider show up in the same recomposition.
        dialogState.selectedProvider = provider
        dialogState.showProviderActionsDialog = true
    }
}
