package com.bririro.data.repository

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/** The app's settings: one SharedPreferences store, created once by the Application. */
class PreferencesRepository(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val changes = MutableStateFlow(0)

    /** A setting as a flow: [read] runs again after every write. */
    private fun <T> observe(read: SharedPreferences.() -> T): Flow<T> =
        changes.map { prefs.read() }.distinctUntilChanged()

    private fun edit(block: SharedPreferences.Editor.() -> Unit) {
        prefs.edit().apply(block).apply()
        changes.value++
    }

    private companion object {
        const val PREFS_NAME = "settings"
    }
}
