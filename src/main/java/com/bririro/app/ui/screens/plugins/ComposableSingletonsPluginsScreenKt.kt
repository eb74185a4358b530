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
    /**
     * Each val holds one lambda instance that captures nothing, so every use shares the same
     * instance.
     */
    internal val `lambda$-1523861119`: @Composable LazyItemScope.() -> Unit = {
        Text(
            "No compatible BririRo plugins are installed.",
            color = AppColors.textSecondary,
            style = MaterialTheme.typography.bodyMedium,
        )
    }

    internal val `lambda$2042447484`: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(20.dp))
    }

    /**
     * RowScope receivers let these labels sit directly in a row-based slot.
     */
    internal val `lambda$405123451`: @Composable RowScope.() -> Unit = {
        Text("Install URL")
    }

    internal val `lambda$413515748`: @Composable RowScope.() -> Unit = {
        Text("Install file")
    }

    internal val `lambda$1314583683`: @Composable RowScope.() -> Unit = {
        Text("Refresh")
    }

    /**
     * No receiver scope, unlike the other slots; uses the material3 Text, since the imported Text
     * is the TV one.
     */
    internal val `lambda$-1777738459`: @Composable () -> Unit = {
        androidx.compose.material3.Text("Plugin APK URL")
    }

    internal val `lambda$-2076031240`: @Composable RowScope.() -> Unit = {
        Text("Configure")
    }

    /**
     * Same 20 dp gap as the earlier spacer, held as a separate instance.
     */
    internal val `lambda$1692233277`: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(20.dp))
    }

    internal val `lambda$1744233400`: @Composable RowScope.() -> Unit = {
        Text("Back")
    }

    internal val `lambda$-1344414161`: @Composable RowScope.() -> Unit = {
        Text("Refresh")
    }

    internal val `lambda$744910768`: @Composable RowScope.() -> Unit = {
        Text("Save")
    }
}
