/*
 * Describes the JSON data of the provider server as serializable Kotlin classes: accounts, Stalker
 * MACs, categories, channels, movies and series, with nested types for each. The companion decodes
 * JSON text or a file with ignoreUnknownKeys, so extra fields are skipped and absent fields take
 * their declared defaults.
 */
package stubs.providerserver

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.io.File

/** The shape of provider-data.json (see README.md). Any string may contain `{self}`, the server's base URL. */
@Serializable
data class ProviderData(
    val accounts: List<Account>,
    val stalker: Stalker,
    val dns: List<DnsEntry>,
    /** Guide window in minutes relative to each channel's anchor (now rounded down to the channel's slot). */
    val guideFromMinutes: Int = -120,
    val guideToMinutes: Int = 420,
    val liveCategories: List<Category>,
    val vodCategories: List<Category>,
    val seriesCategories: List<Category>,
    val channels: List<Channel>,
    val movies: List<Movie>,
    val series: List<Series>,
    /** The app version the update URL offers, and its file's size. */
    val update: Update = Update(),
    /** The size of the speed-test file. */
    val speedTestBytes: Int = 1_000_000,
    /** The plugin APK the plugins screen installs from a URL: its file name and size. */
    val pluginApk: PluginApk = PluginApk(),
) {
    @Serializable data class PluginApk(val name: String = "weather-plugin.apk", val bytes: Int = 4096)
    @Serializable data class Update(val versionName: String = "1.1", val versionCode: Int = 2, val apkBytes: Int = 2048)
    @Serializable data class Account(
        val username: String, val password: String, val status: String = "Active", val expDate: String = "1893456000",
        val isTrial: String = "0", val maxConnections: String = "2", val createdAt: String = "1700000000",
    )
    @Serializable data class Stalker(val macs: List<Mac>, val brokenPerChannelEpg: Boolean = false)
    @Serializable data class Mac(val mac: String, val name: String, val expires: String = "2030-01-01")
    @Serializable data class DnsEntry(val name: String, val url: String)
    @Serializable data class Category(val id: String, val name: String)
    /** [titles] are used in turn, one per [slot]-minute programme, from guideFromMinutes to guideToMinutes; [archiveDays] > 0 offers catch-up. */
    @Serializable data class Channel(
        val id: Int, val name: String, val category: String, val epgId: String, val logo: String,
        val slot: Int = 60, val titles: List<String>, val added: String = "1700000000", val archiveDays: Int = 0,
    )
    @Serializable data class Movie(
        val id: Int, val name: String, val category: String, val icon: String, val rating: String, val year: String,
        val ext: String = "mp4", val plot: String = "", val added: String = "1700000000",
        val genre: String = "", val director: String = "", val cast: String = "", val minutes: Int = 95, val trailer: String = "",
    )
    @Serializable data class Series(
        val id: Int, val name: String, val category: String, val cover: String, val plot: String, val cast: String,
        val director: String, val genre: String, val releaseDate: String, val rating: String, val minutes: Int = 45,
        val seasons: List<Season>, val added: String = "1700000000",
    )
    @Serializable data class Season(val season: Int, val episodes: List<Episode>)
    @Serializable data class Episode(val id: Int, val episode: Int, val plot: String = "", val ext: String = "mp4")

    companion object {
        private val json = Json { ignoreUnknownKeys = true }
        fun parse(text: String): ProviderData = json.decodeFromString(serializer(), text)
        fun load(path: String): ProviderData = parse(File(path).readText())
    }
}
