/*
 * Holds the close control's text as a lambda with a BoxScope receiver, so it can be passed
 * straight in as Box content.
 */
package com.bririro.app.ui.screens.player.overlay

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text

import com.bririro.app.R

/**
 * White text, padded 18dp horizontally and 10dp vertically inside the box.
 */
internal val closeButtonLabel: @Composable BoxScope.() -> Unit =
    {
        Text(
            text = stringResource(R.string.player_close),
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp),
            color = Color.White
        )
    }
