/*
 * Holds fixed composable lambdas for the plugins screen's empty-list message, its list spacers and
 * its button labels, so each one is created once and reused across recompositions. The lambdas
 * with a LazyItemScope receiver go into lazy list items, and those with a RowScope receiver fill
 * button content rows. The one without a receiver is a label slot.
 */
package com.bririro.app.ui.screens.plugins

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.bririro.app.ui.design.AppColors

// Shared, state-free composable lambdas used by the plugins screen.
object ComposableSingletonsPluginsScreenKt {
    internal val noPluginsContent: @Composable LazyItemScope.() -> Unit = {
        Text(
            "No compatible BririRo plugins are installed.",
            color = AppColors.textSecondary,
            style = MaterialTheme.typography.bodyMedium,
        )
    }

    internal val pluginListSpacerContent: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(20.dp))
    }

    internal val installUrlContent: @Composable RowScope.() -> Unit = {
        Text("Install URL")
    }

    internal val installFileContent: @Composable RowScope.() -> Unit = {
        Text("Install file")
    }

    internal val refreshPluginsContent: @Composable RowScope.() -> Unit = {
        Text("Refresh")
    }

    /**
     * Uses the Material 3 Text instead of the TV Text used by the other labels, and takes no
     * receiver scope.
     */
    internal val apkUrlLabelContent: @Composable () -> Unit = {
        androidx.compose.material3.Text("Plugin APK URL")
    }

    internal val configureContent: @Composable RowScope.() -> Unit = {
        Text("Configure")
    }

    /**
     * Same 20 dp gap as pluginListSpacerContent, kept as its own value.
     */
    internal val configurationSpacerContent: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(20.dp))
    }

    internal val backContent: @Composable RowScope.() -> Unit = {
        Text("Back")
    }

    internal val refreshConfigurationContent: @Composable RowScope.() -> Unit = {
        Text("Refresh")
    }

    internal val saveContent: @Composable RowScope.() -> Unit = {
        Text("Save")
    }
}
