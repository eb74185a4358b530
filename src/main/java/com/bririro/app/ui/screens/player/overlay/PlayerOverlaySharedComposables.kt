/*
 * Supplies one shared label lambda for use as AnimatedContent content, where the String parameter
 * is the current target state.
 */
package com.bririro.app.ui.screens.player.overlay

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme

import com.bririro.app.ui.design.AppColors

/**
 * The target string is upper-cased with the device's default locale, so "play" becomes "PLAY"; the
 * result depends on locale rules such as Turkish dotted I. Text is capped at one line with an
 * ellipsis. The font size is forced to 10sp while keeping the rest of labelSmall.
 */
internal val iconSwapLabel: @Composable AnimatedContentScope.(String) -> Unit =
    { targetIcon ->
        androidx.tv.material3.Text(
            text = targetIcon.uppercase(java.util.Locale.getDefault()),
            color = AppColors.brandStrong,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp)
        )
    }
