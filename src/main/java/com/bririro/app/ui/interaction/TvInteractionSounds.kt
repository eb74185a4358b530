/*
 * Pairs the navigation and selection sound callbacks in one value.
 */
package com.bririro.app.ui.interaction

data class TvInteractionSounds(
    val playNavigate: () -> Unit,
    val playSelect: () -> Unit
)
