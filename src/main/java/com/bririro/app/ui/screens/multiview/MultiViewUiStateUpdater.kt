/*
 * Collects combined preset lists, a stored mode name and a presets-enabled flag, and writes them
 * into the view model's UI state. It resolves the performance mode, derives a policy, then adjusts
 * the runtime slot limit before copying presets, policy and telemetry into the state. The limit
 * must be updated first because the telemetry reads it.
 */
package com.bririro.app.ui.screens.multiview

import kotlinx.coroutines.flow.FlowCollector

internal class MultiViewUiStateUpdater(
    private val viewModel: MultiViewViewModel,
) : FlowCollector<Triple<List<List<Long?>>, String?, Boolean>> {
    override suspend fun emit(value: Triple<List<List<Long?>>, String?, Boolean>) {
        val (presetChannels, switchMode, presetsEnabled) = value
        // A null or unrecognised stored name falls back to AUTO.
        val performanceMode = switchMode?.let { stored ->
            MultiViewPerformanceMode.entries.firstOrNull { it.name == stored }
        } ?: MultiViewPerformanceMode.AUTO
        val resolvedPolicy = viewModel.resolvePolicy(performanceMode, viewModel.detectedTier)
        // On the first emission there is no previous mode, so it never counts as a manual change.
        val wasManualModeChange = viewModel.lastPerformanceMode != null && viewModel.lastPerformanceMode != performanceMode
        viewModel.lastPerformanceMode = performanceMode
        // A manual mode change adopts the policy's full slot limit unless thermal status is SEVERE
        // or CRITICAL.
        viewModel.runtimeActiveSlotLimit = if (wasManualModeChange &&
            viewModel.thermalStatus != MultiViewThermalStatus.SEVERE &&
            viewModel.thermalStatus != MultiViewThermalStatus.CRITICAL
        ) {
            resolvedPolicy.maxActiveSlots
        } else {
            // Otherwise the current limit is clamped to 1..maxActiveSlots; with a max of 4, a
            // limit of 0 becomes 1 and a limit of 6 becomes 4.
            viewModel.runtimeActiveSlotLimit.coerceAtLeast(1).coerceAtMost(resolvedPolicy.maxActiveSlots)
        }
        viewModel._uiState.value = viewModel._uiState.value.copy(
            presetsEnabled = presetsEnabled,
            presets = presetChannels.mapIndexed { index, channels ->
                MultiViewPresetUiModel(
                    index = index,
                    label = "Preset ${index + 1}",
                    isSaved = channels.isNotEmpty(),
                    channelCount = channels.size
                )
            },
            pinnedAudioSlotIndex = viewModel.pinnedAudioSlotIndex,
            performancePolicy = resolvedPolicy,
            telemetry = viewModel._uiState.value.telemetry.copy(
                activeSlotLimit = viewModel.runtimeActiveSlotLimit,
                thermalStatus = viewModel.thermalStatus,
                recommendation = viewModel.buildTelemetryRecommendation(
                    viewModel.runtimeActiveSlotLimit,
                    viewModel.thermalStatus,
                    false,
                    0,
                    resolvedPolicy
                )
            )
        )
    }
}
