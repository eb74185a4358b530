package com.bririro.app.ui.design

import android.util.Log
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp

object FocusSpec {
    val borderWidth = 2.dp
}

/** Requests focus, logging instead of throwing when the requester is not attached yet. */
fun requestFocusSafely(requester: FocusRequester, tag: String, target: String) {
    try {
        requester.requestFocus()
    } catch (e: IllegalStateException) {
        Log.w(tag, "Could not focus $target: ${e.message}")
    }
}
