/*
 * Draws the engine's current subtitle text in the size, colour and background read from the
 * preferences. Nothing is drawn while there is no cue text. Each setting is a plain string, and
 * unknown values fall back to white text at 24 sp with a drop shadow.
 */
package com.bririro.app.ui.screens.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.Text

/** The subtitle cues on screen, drawn in the size, text colour and background chosen in Settings. */
@Composable
fun PlayerSubtitles(model: PlayerViewModel, modifier: Modifier = Modifier) {
    val preferences = model.preferencesRepository
    val text by model.playerEngine.cues.collectAsStateWithLifecycle()
    // The empty initial value, before a preference is read, takes the fallbacks, so the first
    // frame draws white 24 sp text with a shadow.
    val size by remember(preferences) { preferences.observeSubtitleSize() }.collectAsStateWithLifecycle("")
    val color by remember(preferences) { preferences.observeSubtitleTextColor() }.collectAsStateWithLifecycle("")
    val background by remember(preferences) { preferences.observeSubtitleBackground() }.collectAsStateWithLifecycle("")
    if (text.isEmpty()) return
    // BOX draws a 75 % black box behind the text. Only NONE and BOX remove the shadow, so any
    // other background value draws one.
    Text(
        text,
        modifier.background(if (background == "BOX") Color.Black.copy(alpha = 0.75f) else Color.Transparent).padding(horizontal = 8.dp, vertical = 4.dp),
        color = when (color) {
            "YELLOW" -> Color.Yellow
            "CYAN" -> Color.Cyan
            "GREEN" -> Color.Green
            else -> Color.White
        },
        style = TextStyle(
            fontSize = when (size) {
                "SMALL" -> 18.sp
                "LARGE" -> 32.sp
                else -> 24.sp
            },
            textAlign = TextAlign.Center,
            shadow = if (background == "NONE" || background == "BOX") null else Shadow(Color.Black, Offset(2f, 2f), 4f)
        )
    )
}
