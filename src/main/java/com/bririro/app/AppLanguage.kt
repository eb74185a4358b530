package com.bririro.app

import android.app.LocaleManager
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.LocaleList

/**
 * Applies the app language setting (a language tag, "" for the system's): from Android 13 the
 * platform keeps it as the app's locale and recreates the screens with it; the process's default
 * locale (formats) and the app's resources follow it at once on every version.
 */
internal fun applyAppLanguage(context: Context, tag: String) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        context.getSystemService(LocaleManager::class.java)?.applicationLocales = LocaleList.forLanguageTags(tag)
    }
    val locales = if (tag.isEmpty()) Resources.getSystem().configuration.locales else LocaleList.forLanguageTags(tag)
    LocaleList.setDefault(locales)
    @Suppress("DEPRECATION")
    context.resources.updateConfiguration(Configuration(context.resources.configuration).apply { setLocales(locales) }, context.resources.displayMetrics)
}
