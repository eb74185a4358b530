/*
 * Builds MultiViewViewModel directly on the test application and checks its runtime active-slot
 * limit. A performance-mode change in preferences resets the limit, subject to the thermal status,
 * and a source's connection count caps how many engines start. Every view model made is recorded
 * so clear can cancel its scope after the test. settle repeatedly runs posted main-looper work
 * between short sleeps.
 */
package com.bririro.app.ui.screens.multiview

import com.bririro.app.testApp
import com.bririro.data.local.entity.ProviderEntity
import com.bririro.domain.model.Channel
import com.bririro.domain.model.ProviderType
import com.bririro.player.PlayerEngine
import kotlinx.coroutines.runBlocking
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The slot limit: performance-mode changes, thermal status, the source's connections. */
@RunWith(RobolectricTestRunner::class)
class MultiViewRulesTest {
    private val app = testApp()
    private val made = mutableListOf<MultiViewViewModel>()
    /**
     * Each view model gets a fresh MultiViewManager, and its trailing lambda builds a new
     * PlayerEngine on each call.
     */
    private fun viewModel() = MultiViewViewModel(app, app.database.providerDao(), app.preferencesRepository, MultiViewManager()) { PlayerEngine(app) }.also(made::add)

    /** The view models' collectors stop with the test, before its database closes. */
    @After
    fun clear() = made.forEach { it.viewModelScope.cancel() }
    /**
     * Five rounds of idling the main looper, 20 ms apart, give collectors off the main thread time
     * to post back.
     */
    private fun settle() = repeat(5) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }

    @Test
    fun aManualModeChangeResetsTheLimitUnlessTheDeviceIsHot() {
        val vm = viewModel()
        settle()
        // The limit is forced to 1. Switching to BALANCED resets it to 2.
        vm.runtimeActiveSlotLimit = 1
        app.preferencesRepository.setMultiViewPerformanceMode(MultiViewPerformanceMode.BALANCED.name)
        settle()
        assertEquals(2, vm.uiState.value.runtimeActiveSlotLimit)

        // Under SEVERE, switching to AUTO yields 4, not the 6 set just before.
        vm.thermalStatus = MultiViewThermalStatus.SEVERE
        vm.runtimeActiveSlotLimit = 6
        app.preferencesRepository.setMultiViewPerformanceMode(MultiViewPerformanceMode.AUTO.name)
        settle()
        assertEquals(4, vm.uiState.value.runtimeActiveSlotLimit)

        // Under CRITICAL, BALANCED yields 1, even from a limit of 0.
        vm.thermalStatus = MultiViewThermalStatus.CRITICAL
        vm.runtimeActiveSlotLimit = 0
        app.preferencesRepository.setMultiViewPerformanceMode(MultiViewPerformanceMode.BALANCED.name)
        settle()
        assertEquals(1, vm.uiState.value.runtimeActiveSlotLimit)
    }

    @Test
    fun aSourceWithOneConnectionPlaysOneSlot() {
        runBlocking {
            // The only active source allows one connection.
            app.database.providerDao().insert(ProviderEntity(name = "One", type = ProviderType.XTREAM_CODES, maxConnections = 1, isActive = true))
        }
        val vm = viewModel()
        settle()
        vm.assignChannelToSlot(0, Channel(1, 1, "A", "http://127.0.0.1:1/a.ts"))
        vm.assignChannelToSlot(1, Channel(2, 1, "B", "http://127.0.0.1:1/b.ts"))
        vm.startPlayback()
        // Two slots hold channels, yet one engine runs.
        assertEquals(1, vm.engines.value.size)
        vm.stopPlayback()
    }
}
