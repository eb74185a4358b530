package com.bririro.app.ui.screens.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.bririro.app.R
import com.bririro.app.ui.theme.onSurface
import com.bririro.app.ui.theme.onSurfaceDim
import com.bririro.app.ui.theme.primary

/**
 * Full-screen modal overlay shown while a provider sync is running.
 * Blocks all user input — back and dpad keys are consumed — while [visible] is true.
 *
 * [activeProgress] is an optional progress message.  When supplied the overlay shows a
 * [LinearProgressIndicator] (determinate if a fraction can be read from the message,
 * indeterminate otherwise) plus the message itself, below the spinner.
 */
@Composable
fun SyncingOverlay(
    visible: Boolean,
    subtitle: String? = null,
    activeProgress: String? = null
) {
    // Returning before BackHandler and the focus blocker means none of them are registered while
    // hidden. Each new show also rebuilds the FocusRequester and reruns the focus request.
    if (!visible) return

    // Consume the back key so it cannot navigate away while syncing.
    BackHandler(enabled = true) { /* intentionally consumed */ }

    // Steal focus from all underlying composables so dpad events never reach them
    val blockerRequester = remember { FocusRequester() }
    // Keyed on Unit, so focus is requested once each time the overlay enters composition, not on
    // every progress update.
    LaunchedEffect(Unit) { blockerRequester.requestFocus() }

    // focusRequester must come before focusable so the request targets this node. onKeyEvent
    // returning true swallows every key that reaches it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.70f))
            // Intercept pointer taps so they can't reach the UI behind the scrim.
            .clickable { }
            // Focusable + consume every key event without doing anything.
            .focusRequester(blockerRequester)
            .focusable()
            .onKeyEvent { true },
        contentAlignment = Alignment.Center
    ) {
        // Fraction parsed from the progress message; null means the bar stays indeterminate.
        val deterministicFraction = activeProgress?.let { com.bririro.app.ui.components.extractProgressFraction(it) }
        // Called every time, even with no fraction, so its state survives recompositions. A null
        // fraction targets 0f, so when a fraction later appears the bar animates up from its last
        // value over 400 ms instead of jumping.
        val animatedFraction by androidx.compose.animation.core.animateFloatAsState(
            targetValue = deterministicFraction ?: 0f,
            animationSpec = androidx.compose.animation.core.tween(
                durationMillis = 400
            ),
            label = "syncFraction"
        )
        // The width cap bounds the fillMaxWidth progress bars to at most 520dp.
        Column(
            modifier = Modifier.widthIn(min = 360.dp, max = 520.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            CircularProgressIndicator(color = primary)
            Text(
                text = stringResource(R.string.settings_syncing_title),
                color = onSurface,
                style = MaterialTheme.typography.titleMedium
            )
            Text(
                text = subtitle ?: stringResource(R.string.settings_syncing_subtitle),
                color = onSurfaceDim,
                style = MaterialTheme.typography.bodySmall
            )
            if (activeProgress != null) {
                // Determinate only when a fraction was parsed. The lambda reads the animated
                // value, not the raw one.
                if (deterministicFraction != null) {
                    LinearProgressIndicator(
                        progress = { animatedFraction },
                        modifier = Modifier.fillMaxWidth(),
                        color = primary
                    )
                } else {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = primary)
                }
                Text(
                    text = activeProgress,
                    color = onSurfaceDim,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
