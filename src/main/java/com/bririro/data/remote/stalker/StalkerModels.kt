package com.bririro.data.remote.stalker

import com.bririro.data.remote.xtream.LenientBoolean
import com.bririro.data.remote.xtream.LenientFloat
import com.bririro.data.remote.xtream.LenientInt
import com.bririro.data.remote.xtream.LenientLong
import com.bririro.data.remote.xtream.LenientString
import com.bririro.data.remote.xtream.LenientText
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A connected portal: its API URL (`.../stalker_portal/server/load.php`), the MAC, the handshake's token. */
data class StalkerSession(val apiUrl: String, val macAddress: String, val token: String, val profile: StalkerProfile)

/** The `get_profile` answer: [id] is null and [status] non-zero for a MAC the portal does not know. */
data class StalkerProfile(
    val id: String? = null,
    val name: String? = null,
    val status: Int = 0,
    val expireBillingDate: String? = null
)

/** A live genre (`get_genres`) or a VOD / series category (`get_categories`). */
@Serializable
data class StalkerCategory(
    val id: LenientText = "",
    val title: LenientText = "",
    val alias: LenientString = null
)

/** A live channel; [cmd] goes to [StalkerClient.createLink]. [archive] true means catch-up for [archiveDays]. */
@Serializable
data class StalkerChannel(
    val id: LenientText = "",
    val name: LenientText = "",
    val number: LenientInt = null,
    val cmd: LenientText = "",
    @SerialName("tv_genre_id") val genreId: LenientString = null,
    val logo: LenientString = null,
    @SerialName("xmltv_id") val xmltvId: LenientString = null,
    @SerialName("tv_archive") val archive: LenientBoolean = null,
    @SerialName("tv_archive_duration") val archiveDays: LenientInt = null
)

/** A movie or a series of `get_ordered_list`; [ratingImdb] is out of 10. */
@Serializable
data class StalkerVodItem(
    val id: LenientText = "",
    val name: LenientText = "",
    val cmd: LenientText = "",
    @SerialName("screenshot_uri") val screenshotUri: LenientString = null,
    val description: LenientString = null,
    @SerialName("rating_imdb") val ratingImdb: LenientFloat = null,
    val year: LenientString = null,
    @SerialName("category_id") val categoryId: LenientString = null
)

/** A season of a series; [series] are its episode numbers, played through [StalkerClient.createLink] with [cmd]. */
@Serializable
data class StalkerSeason(
    val id: LenientText = "",
    val name: LenientText = "",
    val series: List<Int> = emptyList(),
    val cmd: LenientText = ""
)

/** What [StalkerClient.createLink] asks for: the `type` of the request. */
enum class StalkerMediaType(internal val wire: String) { LIVE("itv"), VOD("vod"), SERIES("series") }

/** A guide entry; times in epoch milliseconds. */
data class StalkerEpgEntry(
    val channelId: String,
    val title: String,
    val description: String,
    val startMillis: Long,
    val endMillis: Long
)

/**
 * A `get_short_epg` answer. [bulkShaped] is true when the portal answered the per-channel request
 * with the bulk shape (`{"js":{"data":{...}}}`); [entries] is then empty (use [StalkerClient.getBulkEpg]).
 */
data class StalkerShortEpg(val entries: List<StalkerEpgEntry>, val bulkShaped: Boolean)

/** The wire form of a guide entry; times are epoch seconds (`time`/`time_to` are UTC text, the cookie asks for UTC). */
@Serializable
internal data class StalkerEpgListing(
    @SerialName("ch_id") val channelId: LenientString = null,
    val name: LenientText = "",
    val descr: LenientText = "",
    val time: LenientString = null,
    @SerialName("time_to") val timeTo: LenientString = null,
    val duration: LenientLong = null,
    @SerialName("start_timestamp") val startTimestamp: LenientLong = null,
    @SerialName("stop_timestamp") val stopTimestamp: LenientLong = null
)
