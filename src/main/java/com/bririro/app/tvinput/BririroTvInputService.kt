/*
 * Registers the app as an input with the system TV framework. Each session it creates keeps no
 * state: surface, volume and caption calls are ignored, and every tune returns false, so no
 * channel is played through the framework.
 */
package com.bririro.app.tvinput

import android.media.tv.TvInputService
import android.net.Uri
import android.view.Surface

/**
 * The app's input in the system TV framework (res/xml/tv_input.xml names its setup activity).
 * Its channels play in the app's own player, so a session tunes to none.
 */
class BririroTvInputService : TvInputService() {
    override fun onCreateSession(inputId: String): Session = object : Session(this@BririroTvInputService) {
        override fun onRelease() = Unit
        override fun onSetSurface(surface: Surface?) = false
        override fun onSetStreamVolume(volume: Float) = Unit
        override fun onTune(channelUri: Uri) = false
        override fun onSetCaptionEnabled(enabled: Boolean) = Unit
    }
}
