package com.bririro.app.ui.screens.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable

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
