package com.bririro.app.cast

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

enum class CastConnectionState { DISCONNECTED, CONNECTING, CONNECTED }

/**
 * Stand-in for casting, which cannot be had here (no cast library or device): never connected,
 * and the route chooser finds no route.
 */
class CastManager {
    val connectionState: StateFlow<CastConnectionState> = MutableStateFlow(CastConnectionState.DISCONNECTED)

    /** Sends [url] to the connected device; false while none is connected (always, here). */
    fun castMedia(url: String, title: String): Boolean = connectionState.value == CastConnectionState.CONNECTED

    fun stopCasting() = Unit

    /** The routes the chooser can offer: none. */
    fun availableRoutes(): List<String> = emptyList()
}
