/*
 * Settles the active live source, building one from the provider when none is set.
 */
package com.bririro.app.ui.screens.epg

import com.bririro.domain.model.ActiveLiveSource
import com.bririro.domain.model.Provider

import kotlin.Pair

internal class LiveSourceResolver {
    suspend operator fun invoke(
        liveSource: ActiveLiveSource?,
        provider: Provider?
    ): Pair<ActiveLiveSource?, Provider?> {
        // With both inputs null the source stays null; the provider is returned as given.
        val resolvedSource = liveSource ?: provider?.let { ActiveLiveSource.ProviderSource(it.id) }
        return resolvedSource to provider
    }
}
