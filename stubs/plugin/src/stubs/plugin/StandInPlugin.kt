/*
 * Stand-in plugin, written for this project: no plugin app can be had here. It registers, with
 * Robolectric's package manager, one installed package that declares the app's plugin action
 * (PLUGIN_ACTION) and exports a configuration provider under the plugin's authority
 * (pluginConfigurationUri); the provider keeps its key/value configuration in memory.
 * Tests and the start command call StandInPlugin.register(app).
 */
package stubs.plugin

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import android.content.pm.ResolveInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import com.bririro.app.plugins.PLUGIN_ACTION
import com.bririro.app.plugins.pluginConfigurationUri
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

object StandInPlugin {
    const val PACKAGE = "org.example.bririro.weatherplugin"
    const val LABEL = "Weather Plugin"
    const val VERSION = "1.4"

    /** Installs the plugin package; [withConfiguration] also exports its configuration provider. Returns the provider. */
    fun register(context: Context, withConfiguration: Boolean = true): ConfigProvider? {
        val authority = pluginConfigurationUri(PACKAGE).authority!!
        val app = ApplicationInfo().apply { packageName = PACKAGE; nonLocalizedLabel = LABEL }
        val pm = shadowOf(context.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = PACKAGE
            versionName = VERSION
            applicationInfo = app
            if (withConfiguration) providers = arrayOf(ProviderInfo().apply {
                this.authority = authority; packageName = PACKAGE; name = ConfigProvider::class.java.name; exported = true; applicationInfo = app
            })
        })
        pm.addResolveInfoForIntent(Intent(PLUGIN_ACTION), ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = PACKAGE; name = "$PACKAGE.PluginActivity"; applicationInfo = app }
        })
        return if (withConfiguration) Robolectric.setupContentProvider(ConfigProvider::class.java, authority) else null
    }

    /** The plugin's configuration, in memory: a query lists (key, value) rows, an update replaces the given keys. */
    class ConfigProvider : ContentProvider() {
        val values = linkedMapOf("city" to "Lisbon", "units" to "metric")

        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            MatrixCursor(arrayOf("key", "value")).apply { values.forEach { (k, v) -> addRow(arrayOf(k, v)) } }
        /**
         * Selection and its arguments are ignored: every key given is written, new keys are added,
         * and the count returned is the number of keys given.
         */
        override fun update(uri: Uri, cv: ContentValues?, selection: String?, args: Array<out String>?): Int {
            cv?.keySet()?.forEach { values[it] = cv.getAsString(it) }
            return cv?.size() ?: 0
        }
        override fun insert(uri: Uri, cv: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun getType(uri: Uri): String? = null
    }
}
