/*
 * Describes the JSON answers of an Xtream Codes panel as serializable data classes and decodes
 * them leniently. Every field has a default, so a missing key decodes to null, "" or an empty list
 * instead of failing. The Lenient typealiases attach custom serializers to field types. Each of
 * those serializers reads the raw JsonElement, turns any primitive into trimmed text through
 * lenientText, and then parses that text, so a value of the wrong type becomes null rather than an
 * error. All of these serializers cast their Decoder or Encoder to the Json variants, so these
 * classes can only be decoded by kotlinx Json.
 */
@file:OptIn(ExperimentalSerializationApi::class)

package com.bririro.data.remote.xtream

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.nullable
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNames
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// Panels send numbers as strings and strings as numbers, "" for "none", and [] for an empty
// object. These field types read any of them: blank, null, arrays and objects become null (or "").

typealias LenientString = @Serializable(with = LenientStringSerializer::class) String?
typealias LenientText = @Serializable(with = LenientTextSerializer::class) String
/**
 * Reads 1700000000, "1700000000" and "1.7E9" alike; "12.9" is truncated to 12, and "" or "n/a"
 * read as null.
 */
typealias LenientLong = @Serializable(with = LenientLongSerializer::class) Long?
typealias LenientInt = @Serializable(with = LenientIntSerializer::class) Int?
typealias LenientFloat = @Serializable(with = LenientFloatSerializer::class) Float?
typealias LenientBoolean = @Serializable(with = LenientBooleanSerializer::class) Boolean?
typealias LenientStringList = @Serializable(with = LenientStringListSerializer::class) List<String>

/** The login answer: `user_info` and `server_info`. */
@Serializable
data class XtreamAccountInfo(
    @SerialName("user_info") val userInfo: XtreamUserInfo = XtreamUserInfo(),
    @SerialName("server_info") val serverInfo: XtreamServerInfo? = null
)

/** Times ([expDate], [createdAt]) are epoch seconds; [expDate] null means no expiry. */
@Serializable
data class XtreamUserInfo(
    val username: LenientString = null,
    val auth: LenientInt = null,
    val status: LenientString = null,
    @SerialName("exp_date") val expDate: LenientLong = null,
    @SerialName("is_trial") val isTrial: LenientBoolean = null,
    @SerialName("active_cons") val activeConnections: LenientInt = null,
    @SerialName("max_connections") val maxConnections: LenientInt = null,
    @SerialName("created_at") val createdAt: LenientLong = null,
    @SerialName("allowed_output_formats") val allowedOutputFormats: LenientStringList = emptyList()
)

/**
 * Keeps port as text, so 8080 and "8080" both decode; a blank port reads as null.
 */
@Serializable
data class XtreamServerInfo(
    val url: LenientString = null,
    val port: LenientString = null,
    @SerialName("server_protocol") val serverProtocol: LenientString = null,
    val timezone: LenientString = null,
    @SerialName("timestamp_now") val timestampNow: LenientLong = null
)

/** A live, VOD or series category; [categoryId] is the source's own id. */
@Serializable
data class XtreamCategory(
    @SerialName("category_id") val categoryId: LenientLong = null,
    @SerialName("category_name") val categoryName: LenientText = "",
    @SerialName("parent_id") val parentId: LenientLong = null
)

/** A live channel. [added] is epoch seconds; [tvArchive] 1 means catch-up for [tvArchiveDuration] days. */
@Serializable
data class XtreamLiveStream(
    val num: LenientInt = null,
    val name: LenientText = "",
    @SerialName("stream_type") val streamType: LenientString = null,
    @SerialName("stream_id") val streamId: LenientLong = null,
    @SerialName("stream_icon") val streamIcon: LenientString = null,
    @SerialName("epg_channel_id") val epgChannelId: LenientString = null,
    val added: LenientLong = null,
    @SerialName("category_id") val categoryId: LenientLong = null,
    @SerialName("tv_archive") val tvArchive: LenientInt = null,
    @SerialName("tv_archive_duration") val tvArchiveDuration: LenientInt = null,
    @SerialName("direct_source") val directSource: LenientString = null,
    @SerialName("is_adult") val isAdult: LenientBoolean = null
)

/** A movie. [added] is epoch seconds; [rating] is out of 10. */
@Serializable
data class XtreamVodStream(
    val num: LenientInt = null,
    val name: LenientText = "",
    @SerialName("stream_type") val streamType: LenientString = null,
    @SerialName("stream_id") val streamId: LenientLong = null,
    @SerialName("stream_icon") val streamIcon: LenientString = null,
    val rating: LenientFloat = null,
    @SerialName("rating_5based") val rating5Based: LenientFloat = null,
    val added: LenientLong = null,
    @SerialName("category_id") val categoryId: LenientLong = null,
    @SerialName("container_extension") val containerExtension: LenientString = null,
    @SerialName("direct_source") val directSource: LenientString = null,
    @SerialName("is_adult") val isAdult: LenientBoolean = null
)

/** The `info` of `get_vod_info`: a movie's details; [backdropPath] holds image URLs. */
@Serializable
data class XtreamVodInfo(
    @SerialName("movie_image") val movieImage: LenientString = null,
    @SerialName("backdrop_path") val backdropPath: LenientStringList = emptyList(),
    @SerialName("youtube_trailer") val youtubeTrailer: LenientString = null,
    val plot: LenientString = null,
    val cast: LenientString = null,
    val director: LenientString = null,
    val genre: LenientString = null,
    @JsonNames("releasedate", "release_date", "releaseDate") val releaseDate: LenientString = null,
    val duration: LenientString = null,
    val rating: LenientFloat = null,
    @SerialName("tmdb_id") val tmdbId: LenientLong = null
)

/** A series of `get_series`, also the `info` of `get_series_info`. [lastModified] is epoch seconds. */
@Serializable
data class XtreamSeries(
    val num: LenientInt = null,
    val name: LenientText = "",
    @SerialName("series_id") val seriesId: LenientLong = null,
    val cover: LenientString = null,
    val plot: LenientString = null,
    val cast: LenientString = null,
    val director: LenientString = null,
    val genre: LenientString = null,
    @JsonNames("releaseDate", "release_date", "releasedate") val releaseDate: LenientString = null,
    @SerialName("last_modified") val lastModified: LenientLong = null,
    val rating: LenientFloat = null,
    @SerialName("rating_5based") val rating5Based: LenientFloat = null,
    @SerialName("backdrop_path") val backdropPath: LenientStringList = emptyList(),
    @SerialName("youtube_trailer") val youtubeTrailer: LenientString = null,
    @SerialName("episode_run_time") val episodeRunTime: LenientString = null,
    @SerialName("category_id") val categoryId: LenientLong = null
)

/** `get_series_info`: [info] is null for an unknown series; [episodes] of all seasons, in answer order. */
data class XtreamSeriesInfo(
    val info: XtreamSeries?,
    val seasons: List<XtreamSeason>,
    val episodes: List<XtreamEpisode>
)

/**
 * Decodes a season entry; season_number may arrive as a number or a string.
 */
@Serializable
data class XtreamSeason(
    @SerialName("season_number") val seasonNumber: LenientInt = null,
    val name: LenientString = null,
    val cover: LenientString = null,
    @SerialName("air_date") val airDate: LenientString = null,
    @SerialName("episode_count") val episodeCount: LenientInt = null
)

/** One episode; [id] is the stream id for [XtreamClient.seriesStreamUrl]. [added] is epoch seconds. */
@Serializable
data class XtreamEpisode(
    val id: LenientLong = null,
    @SerialName("episode_num") val episodeNum: LenientInt = null,
    val title: LenientText = "",
    @SerialName("container_extension") val containerExtension: LenientString = null,
    val season: LenientInt = null,
    val added: LenientLong = null,
    @Serializable(with = EpisodeDetailsSerializer::class) val info: XtreamEpisodeDetails? = null
)

/**
 * Reached only through EpisodeDetailsSerializer, which hands it a JSON object. The release date is
 * read from any of the three key spellings listed in JsonNames.
 */
@Serializable
data class XtreamEpisodeDetails(
    val plot: LenientString = null,
    val duration: LenientString = null,
    @SerialName("duration_secs") val durationSecs: LenientLong = null,
    @SerialName("movie_image") val movieImage: LenientString = null,
    @JsonNames("releasedate", "release_date", "releaseDate") val releaseDate: LenientString = null,
    val rating: LenientFloat = null
)

/** A `get_short_epg` entry: title and description decoded from base64, times in epoch milliseconds. */
data class XtreamEpgEntry(
    val channelId: String?,
    val title: String,
    val description: String,
    val startMillis: Long,
    val endMillis: Long
)

/** The wire form of a `get_short_epg` listing; [XtreamClient.getShortEpg] maps it to [XtreamEpgEntry]. */
@Serializable
internal data class XtreamEpgListing(
    val title: LenientString = null,
    val description: LenientString = null,
    @SerialName("channel_id") val channelId: LenientString = null,
    val start: LenientString = null,
    val end: LenientString = null,
    @SerialName("start_timestamp") val startTimestamp: LenientLong = null,
    @SerialName("stop_timestamp") val stopTimestamp: LenientLong = null
)

/** Reads a JSON primitive of any kind as trimmed text; null, blank, arrays and objects read as null. */
private fun Decoder.lenientText(): String? {
    // The cast throws ClassCastException under any format other than kotlinx Json.
    val element: JsonElement = (this as JsonDecoder).decodeJsonElement()
    // JsonNull is itself a JsonPrimitive whose content is the text "null", so it has to be
    // excluded first; arrays and objects are dropped by the second check.
    if (element is JsonNull || element !is JsonPrimitive) return null
    // Both quoted and bare values yield their raw text. For example, "  42 " gives "42", 42 gives
    // "42", and "" or "   " gives null.
    return element.content.trim().takeIf { it.isNotEmpty() }
}

/**
 * Base for the nullable lenient types. It reads the text and hands it to parse. When parse returns
 * null on a malformed value, the field becomes null instead of the decode failing.
 */
internal abstract class LenientSerializer<T : Any>(name: String, private val parse: (String) -> T?) : KSerializer<T?> {
    /**
     * Each subclass passes its own name, so every descriptor gets a distinct serial name under the
     * same prefix.
     */
    override val descriptor = PrimitiveSerialDescriptor("com.bririro.xtream.$name", PrimitiveKind.STRING).nullable
    override fun deserialize(decoder: Decoder): T? = decoder.lenientText()?.let(parse)
    /**
     * Null is written as "". Reading "" back goes through lenientText, which turns it into null
     * again.
     */
    override fun serialize(encoder: Encoder, value: T?) = encoder.encodeString(value?.toString().orEmpty())
}

internal object LenientStringSerializer : LenientSerializer<String>("String", { it })
/**
 * Tries an exact integer first, then a decimal that is truncated toward zero: "42" gives 42 and
 * "42.9" gives 42. Kotlin's Double.toLong saturates, so "1e30" gives Long.MAX_VALUE.
 */
internal object LenientLongSerializer : LenientSerializer<Long>("Long", { it.toLongOrNull() ?: it.toDoubleOrNull()?.toLong() })
/**
 * Works the same way as the Long parser, but clamped to Int: "3000000000" fails toIntOrNull, and
 * 3.0E9.toInt() gives 2147483647.
 */
internal object LenientIntSerializer : LenientSerializer<Int>("Int", { it.toIntOrNull() ?: it.toDoubleOrNull()?.toInt() })
/**
 * Accepts a comma as the decimal mark, so "7,5" gives 7.5. "1,234.5" becomes "1.234.5", which
 * reads as null.
 */
internal object LenientFloatSerializer : LenientSerializer<Float>("Float", { it.replace(',', '.').toFloatOrNull() })
/**
 * The match ignores case, and JSON true or 1 arrive as the text "true" or "1". Any other value,
 * such as "2" or "on", reads as null.
 */
internal object LenientBooleanSerializer : LenientSerializer<Boolean>("Boolean", {
    when (it.lowercase()) {
        "1", "true", "yes" -> true
        "0", "false", "no" -> false
        else -> null
    }
})

/**
 * The non-null variant, used for names and titles. A missing, null, blank, array or object value
 * becomes "" rather than null.
 */
internal object LenientTextSerializer : KSerializer<String> {
    override val descriptor = PrimitiveSerialDescriptor("com.bririro.xtream.Text", PrimitiveKind.STRING)
    override fun deserialize(decoder: Decoder): String = decoder.lenientText().orEmpty()
    override fun serialize(encoder: Encoder, value: String) = encoder.encodeString(value)
}

/** A list of strings, also sent as one string or as null. */
internal object LenientStringListSerializer : KSerializer<List<String>> {
    /**
     * The descriptor declares a plain string, which matches how serialize writes the list.
     */
    override val descriptor = PrimitiveSerialDescriptor("com.bririro.xtream.StringList", PrimitiveKind.STRING)
    /**
     * A single string gives a one-element list and is not split on commas. Inside an array, nulls,
     * objects and nested arrays are dropped, and entries that are blank after trimming are
     * removed. For example, ["a", null, " ", {"x":1}, " b "] gives ["a", "b"]; an object gives an
     * empty list.
     */
    override fun deserialize(decoder: Decoder): List<String> =
        when (val element = (decoder as JsonDecoder).decodeJsonElement()) {
            is JsonArray -> element.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p !is JsonNull }?.content?.trim() }
            is JsonPrimitive -> listOfNotNull(element.takeIf { it !is JsonNull }?.content?.trim())
            else -> emptyList()
        }.filter { it.isNotEmpty() }

    /**
     * Writes the whole list as one comma-joined string.
     */
    override fun serialize(encoder: Encoder, value: List<String>) = encoder.encodeString(value.joinToString(","))
}

/** An episode's `info`, which some panels send as `[]` when empty. */
internal object EpisodeDetailsSerializer : KSerializer<XtreamEpisodeDetails?> {
    /**
     * Reuses the details descriptor, made nullable, so the field's schema matches
     * XtreamEpisodeDetails.
     */
    override val descriptor = XtreamEpisodeDetails.serializer().descriptor.nullable
    override fun deserialize(decoder: Decoder): XtreamEpisodeDetails? {
        // This cast also smart-casts decoder for the next two lines, and throws outside kotlinx
        // Json.
        decoder as JsonDecoder
        // Anything but an object becomes null, including [], JSON null and strings.
        val element = decoder.decodeJsonElement() as? JsonObject ?: return null
        // Decoding through decoder.json applies the same Json configuration to the nested fields
        // as to the enclosing episode.
        return decoder.json.decodeFromJsonElement(XtreamEpisodeDetails.serializer(), element)
    }

    /**
     * A null value is written as JSON null by the nullable form of the details serializer.
     */
    override fun serialize(encoder: Encoder, value: XtreamEpisodeDetails?) =
        encoder.encodeSerializableValue(XtreamEpisodeDetails.serializer().nullable, value)
}
