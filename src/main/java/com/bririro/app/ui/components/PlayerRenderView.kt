package com.bririro.app.ui.components

import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.bririro.player.PlayerEngine
import com.bririro.player.PlayerRenderSurfaceType
import com.bririro.player.PlayerSurfaceResizeMode

/**
 * Hosts the render view created by the engine. The view is recreated when the engine or the
 * surface type changes, and rebound with the current resize mode on every update.
 */
@Composable
fun PlayerRenderView(
    playerEngine: PlayerEngine,
    resizeMode: PlayerSurfaceResizeMode,
    modifier: Modifier = Modifier,
    type: PlayerRenderSurfaceType? = PlayerRenderSurfaceType.AUTO,
    onRenderView: ((View) -> Unit)? = null
) {
    // Changing the engine or surface type disposes the old view through onRelease and runs factory
    // again; a resizeMode change reaches the view only through update.
    key(playerEngine, type) {
        // onRenderView fires once per created view, not on updates.
        AndroidView(
            modifier = modifier,
            factory = { context ->
                playerEngine.createRenderView(context, resizeMode, type).also { view ->
                    onRenderView?.invoke(view)
                }
            },
            update = { view ->
                playerEngine.bindRenderView(view, resizeMode)
            },
            onRelease = { view -> playerEngine.releaseRenderView(view) }
        )
    }
}
