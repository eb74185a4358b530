/*
 * Text content for the player's timer, resume and auto-play controls, held as top-level lambdas.
 * The timer labels take a RowScope receiver and use the default Text styling. The resume and
 * auto-play labels take a BoxScope receiver. They fill the box's width and centre their white
 * text, so the text stays centred whatever width the surrounding button has. Within each pair, the
 * resume and play-now labels are bold; start-over and cancel are not.
 */
package com.bririro.app.ui.screens.player.overlay

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.bririro.app.R

/**
 * Only the string resource is passed; colour and style come from the enclosing composition.
 */
internal val timerExtend30Label: @Composable RowScope.() -> Unit =
    { androidx.tv.material3.Text(stringResource(R.string.player_timer_extend_30)) }

internal val timerDisableLabel: @Composable RowScope.() -> Unit =
    { androidx.tv.material3.Text(stringResource(R.string.player_timer_disable)) }

/**
 * Padding is applied before fillMaxWidth, but since it is vertical only it does not change the
 * width. The text still spans the full box width, with 12dp above and below.
 */
internal val resumeStartOverLabel: @Composable BoxScope.() -> Unit =
    {
        androidx.tv.material3.Text(
            text = stringResource(R.string.player_resume_start_over),
            modifier = Modifier
                .padding(vertical = 12.dp)
                .fillMaxWidth(),
            color = Color.White,
            textAlign = TextAlign.Center
        )
    }

/**
 * Same layout as resumeStartOverLabel, with bold weight added.
 */
internal val resumeLabel: @Composable BoxScope.() -> Unit =
    {
        androidx.tv.material3.Text(
            text = stringResource(R.string.player_resume),
            modifier = Modifier
                .padding(vertical = 12.dp)
                .fillMaxWidth(),
            color = Color.White,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }

/**
 * Uses 10dp of vertical padding instead of the 12dp used by the resume labels.
 */
internal val playNowLabel: @Composable BoxScope.() -> Unit =
    {
        androidx.tv.material3.Text(
            text = stringResource(R.string.player_auto_play_play_now),
            modifier = Modifier
                .padding(vertical = 10.dp)
                .fillMaxWidth(),
            color = Color.White,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }

/**
 * Same 10dp layout as playNowLabel, but in normal weight.
 */
internal val cancelLabel: @Composable BoxScope.() -> Unit =
    {
        androidx.tv.material3.Text(
            text = stringResource(R.string.player_auto_play_cancel),
            modifier = Modifier
                .padding(vertical = 10.dp)
                .fillMaxWidth(),
            color = Color.White,
            textAlign = TextAlign.Center
        )
    }
