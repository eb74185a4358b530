/*
 * Keeps the multi-view plan and plays it. MultiViewManager owns the four planned slots as a
 * StateFlow. MultiViewViewModel edits those slots, works out how many may play at once and runs
 * one PlayerEngine per playing slot. The slot limit is the smallest of three values: a runtime
 * limit, the policy chosen from the performance mode and device tier, and the active source's
 * connection limit. startPlayback always releases the engines of the previous run before creating
 * new ones, and only the pinned slot is left unmuted. Preference and provider flows are collected
 * in init and passed to updater classes that take this view model.
 */
package com.bririro.app.ui.screens.multiview

import android.app.ActivityManager
import android.content.Context
import android.os.PowerManager
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bririro.data.local.dao.ProviderDao
import com.bririro.data.mapper.toDomain
import com.bririro.data.repository.PreferencesRepository
import com.bririro.domain.model.Channel
import com.bririro.player.PlayerEngine
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

enum class MultiViewPerformanceMode { AUTO, BALANCED }

/** Mirrors PowerManager's THERMAL_STATUS_* values, in their order. */
enum class MultiViewThermalStatus { NONE, LIGHT, MODERATE, SEVERE, CRITICAL, EMERGENCY, SHUTDOWN }

enum class MultiViewDeviceTier { LOW, STANDARD }

data class MultiViewPerformancePolicy(val maxActiveSlots: Int)

data class MultiViewTelemetry(
    val activeSlotLimit: Int = MultiViewManager.SLOT_COUNT,
    val thermalStatus: MultiViewThermalStatus = MultiViewThermalStatus.NONE,
    val recommendation: String? = null
)

data class MultiViewPresetUiModel(val index: Int, val label: String, val isSaved: Boolean, val channelCount: Int)

data class MultiViewUiState(
    val centerTwoSlotLayout: Boolean = false,
    val presetsEnabled: Boolean = false,
    val presets: List<MultiViewPresetUiModel> = emptyList(),
    val pinnedAudioSlotIndex: Int? = null,
    val performancePolicy: MultiViewPerformancePolicy = MultiViewPerformancePolicy(MultiViewManager.SLOT_COUNT),
    val telemetry: MultiViewTelemetry = MultiViewTelemetry(),
    val runtimeActiveSlotLimit: Int = MultiViewManager.SLOT_COUNT
)

/** The planned slots, one per app, shared by the planner and the workspace. */
class MultiViewManager {
    val slots = MutableStateFlow<List<Channel?>>(List(SLOT_COUNT) { null })
    val hasAnyChannel: Boolean get() = slots.value.any { it != null }

    companion object {
        const val SLOT_COUNT = 4
    }
}

class MultiViewViewModel(
    context: Context,
    providerDao: ProviderDao,
    private val preferencesRepository: PreferencesRepository,
    internal val multiViewManager: MultiViewManager,
    private val createEngine: () -> PlayerEngine
) : ViewModel() {
    internal val _uiState = MutableStateFlow(MultiViewUiState())
    val uiState: StateFlow<MultiViewUiState> = _uiState
    val slotsFlow: StateFlow<List<Channel?>> = multiViewManager.slots

    /** The workspace's engines by slot index, one per active slot. */
    private val _engines = MutableStateFlow<Map<Int, PlayerEngine>>(emptyMap())
    val engines: StateFlow<Map<Int, PlayerEngine>> = _engines

    /**
     * Devices that ActivityManager reports as low-RAM get the LOW tier, and resolvePolicy caps
     * that tier at two slots.
     */
    internal val detectedTier = if (context.getSystemService(ActivityManager::class.java)!!.isLowRamDevice) MultiViewDeviceTier.LOW else MultiViewDeviceTier.STANDARD
    internal var lastPerformanceMode: MultiViewPerformanceMode? = null
    /**
     * The platform's thermal status is used as an index into the enum, and a value past its end
     * falls back to SHUTDOWN. It is read once, at construction.
     */
    internal var thermalStatus = MultiViewThermalStatus.entries
        .getOrElse(context.getSystemService(PowerManager::class.java)!!.currentThermalStatus) { MultiViewThermalStatus.SHUTDOWN }
    internal var pinnedAudioSlotIndex: Int? = null
    /**
     * Null means the source reports no connection limit, and activeSlotCount then leaves it out of
     * the minimum.
     */
    internal var activeProviderConnectionLimit: Int? = null
    /** Completed once the active source's connection limit is read; the workspace plays only then. */
    val connectionLimitRead = CompletableDeferred<Unit>()
    /**
     * Backed by a StateFlow, so every new limit also reaches the collector launched in init.
     */
    private val runtimeLimit = MutableStateFlow(MultiViewManager.SLOT_COUNT)
    internal var runtimeActiveSlotLimit: Int
        get() = runtimeLimit.value
        set(value) { runtimeLimit.value = value }

    init {
        viewModelScope.launch {
            // Presets 0 to 2, the performance mode and the presets switch are combined by
            // PresetStateCombiner and handed to MultiViewUiStateUpdater along with this view
            // model.
            combine(
                preferencesRepository.observeMultiViewPreset(0),
                preferencesRepository.observeMultiViewPreset(1),
                preferencesRepository.observeMultiViewPreset(2),
                preferencesRepository.observeMultiViewPerformanceMode(),
                preferencesRepository.observeMultiViewPresetsEnabled(),
                PresetStateCombiner()::invoke
            ).collect(MultiViewUiStateUpdater(this@MultiViewViewModel))
        }
        // The active provider, mapped to the domain model (or null when there is none), goes to
        // the connection limit updater.
        viewModelScope.launch { providerDao.getActive().map { it?.toDomain() }.collect(ProviderConnectionLimitUpdater(this@MultiViewViewModel)) }
        viewModelScope.launch { runtimeLimit.collect(SlotLimitUiUpdater(this@MultiViewViewModel)) }
        viewModelScope.launch {
            // Fires again whenever engines start or stop, or the general offset changes, and the
            // handler's result goes to AudioVideoOffsetApplier.
            combine(_engines.map { it.isNotEmpty() }, preferencesRepository.observeAudioVideoOffset(), MultiViewOffsetChangeHandler()::invoke)
                .collect(AudioVideoOffsetApplier(this@MultiViewViewModel))
        }
    }

    /** AUTO follows the device tier; BALANCED keeps two slots. */
    internal fun resolvePolicy(mode: MultiViewPerformanceMode, tier: MultiViewDeviceTier) = MultiViewPerformancePolicy(
        if (mode == MultiViewPerformanceMode.BALANCED || tier == MultiViewDeviceTier.LOW) 2 else MultiViewManager.SLOT_COUNT
    )

    /**
     * Checks run in order, so heat outranks stalls and stalls outrank a lowered limit. A limit of
     * 3 with SEVERE heat gives the heat text. A limit of 2 under a policy of 4, with no heat and
     * no stalls, gives "2 of 4 slots active". Null means there is nothing to advise.
     */
    internal fun buildTelemetryRecommendation(
        limit: Int,
        thermal: MultiViewThermalStatus,
        stalled: Boolean,
        stallCount: Int,
        policy: MultiViewPerformancePolicy
    ): String? = when {
        thermal >= MultiViewThermalStatus.SEVERE && limit > 1 -> "Device is hot: use fewer slots"
        stalled || stallCount > 0 -> "Playback stalls: use fewer slots"
        limit < policy.maxActiveSlots -> "$limit of ${policy.maxActiveSlots} slots active"
        else -> null
    }

    /** How many slots may play at once: the runtime limit, the policy and the source's connections. */
    fun activeSlotCount(): Int = minOf(runtimeActiveSlotLimit, _uiState.value.performancePolicy.maxActiveSlots, activeProviderConnectionLimit ?: Int.MAX_VALUE)

    /**
     * Like the other single-slot edits, this throws for an index outside 0 to 3.
     */
    fun assignChannelToSlot(index: Int, channel: Channel) = updateSlots { it[index] = channel }

    fun clearSlot(index: Int) = updateSlots { it[index] = null }

    fun clearAll() = updateSlots { it.fill(null) }

    /**
     * Compares channel ids across all four slots, and empty slots never match.
     */
    fun isQueued(channelId: Long): Boolean = multiViewManager.slots.value.any { it?.id == channelId }

    /** The centred layout shows slots 0 and 1 only: channels in 2 and 3 move into free ones or go. */
    fun normalizeCenteredTwoSlotLayoutIfNeeded() {
        // Filled slots keep their order, so [null, A, null, B] becomes [A, B, null, null]. With A,
        // B, C and D all filled, C and D are dropped.
        val kept = multiViewManager.slots.value.filterNotNull().take(2)
        multiViewManager.slots.value = List(MultiViewManager.SLOT_COUNT) { kept.getOrNull(it) }
    }

    private fun updateSlots(change: (MutableList<Channel?>) -> Unit) {
        // Edits a copy and publishes it, so the list already emitted is left untouched and the
        // StateFlow receives a new value.
        multiViewManager.slots.value = multiViewManager.slots.value.toMutableList().also(change)
    }

    /** Plays each filled slot up to [activeSlotCount]; audio comes from the pinned slot only. */
    fun startPlayback() {
        // Releases the engines of an earlier run first, so a restart never leaves two engines on
        // one slot.
        stopPlayback()
        // Takes filled slots in index order, capped at activeSlotCount. For example, with slots
        // [null, A, B, C], a runtime limit of 4, a policy of 2 and 3 connections, only slots 1 and
        // 2 play.
        val playing = multiViewManager.slots.value.withIndex().filter { it.value != null }.take(activeSlotCount())
        // A pinned slot that no longer plays hands the audio to the first playing slot, or to null
        // when nothing plays. In the example above, a pin on slot 3 moves to slot 1.
        if (pinnedAudioSlotIndex !in playing.map { it.index }) pinnedAudioSlotIndex = playing.firstOrNull()?.index
        _engines.value = playing.associate { (index, channel) ->
            index to createEngine().apply {
                // Every slot plays as live and starts muted unless it holds the pinned audio.
                prepare(channel!!.streamUrl, live = true)
                setMuted(index != pinnedAudioSlotIndex)
                play()
            }
        }
        _uiState.value = _uiState.value.copy(pinnedAudioSlotIndex = pinnedAudioSlotIndex)
    }

    fun pinAudioToSlot(index: Int) {
        // A slot without a running engine cannot take the audio, so the pin stays where it was.
        if (index !in _engines.value) return
        pinnedAudioSlotIndex = index
        _engines.value.forEach { (slot, engine) -> engine.setMuted(slot != index) }
        _uiState.value = _uiState.value.copy(pinnedAudioSlotIndex = index)
    }

    internal fun restartPlaybackIfActive() {
        // Does nothing while no engine runs, so a change made before playback does not start
        // playback.
        if (_engines.value.isNotEmpty()) startPlayback()
    }

    /** Each engine takes its channel's own A/V offset, else the general one. */
    internal suspend fun applyAudioVideoOffsetsToActiveEngines() {
        val general = preferencesRepository.observeAudioVideoOffset().first()
        _engines.value.forEach { (slot, engine) ->
            val channelId = multiViewManager.slots.value.getOrNull(slot)?.id ?: return@forEach
            engine.setAudioVideoOffsetMs(preferencesRepository.observeAudioVideoOffsetForChannel(channelId).first() ?: general)
        }
    }

    fun stopPlayback() {
        _engines.value.values.forEach { it.release() }
        _engines.value = emptyMap()
    }

    override fun onCleared() = stopPlayback()
}
