/*
 * Room entities for the programme guide. A source's own guide lives in programs and is matched to
 * channels by epgChannelId. External guides live in epg_sources, with their channels and
 * programmes keyed by source_id. provider_epg_sources assigns external sources to a provider by
 * priority, and channel_epg_mappings fixes one channel's guide choice. program_reminders stores
 * its own copy of the channel name, title and times rather than pointing at a programme row.
 * ProgramBrowseEntity has no @Entity; it is only a result shape for queries over programs.
 */
package com.bririro.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** A source's guide entry; [channelId] is the guide key (a channel's epgChannelId). */
@Entity(
    tableName = "programs",
    indices = [Index(value = ["providerId", "channelId", "startTime"], unique = true)]
)
/**
 * The unique index allows one entry per provider, guide key and start time; an id of 0 lets Room
 * generate the key.
 */
data class ProgramEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val providerId: Long,
    val channelId: String,
    val title: String,
    val description: String = "",
    val startTime: Long,
    val endTime: Long
)

/** A row of `programs` as the browse queries read it. */
data class ProgramBrowseEntity(
    val id: Long,
    val providerId: Long,
    val channelId: String,
    val title: String,
    val description: String,
    val startTime: Long,
    val endTime: Long
)

/** An external XMLTV guide the user added. */
@Entity(tableName = "epg_sources")
data class EpgSourceEntity(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "id") val id: Long = 0L,
    @ColumnInfo(name = "name") val name: String,
    @ColumnInfo(name = "url") val url: String,
    @ColumnInfo(name = "enabled") val enabled: Boolean = true,
    @ColumnInfo(name = "last_refreshed") val lastRefreshed: Long = 0L
)

/** Which EPG sources a provider uses, in [priority] order (lower first). */
@Entity(tableName = "provider_epg_sources", primaryKeys = ["provider_id", "epg_source_id"])
data class ProviderEpgSourceEntity(
    @ColumnInfo(name = "provider_id") val providerId: Long,
    @ColumnInfo(name = "epg_source_id") val epgSourceId: Long,
    @ColumnInfo(name = "priority") val priority: Int = 0,
    @ColumnInfo(name = "enabled") val enabled: Boolean = true
)

/**
 * Keyed by (source_id, channel_id), so the same channel id can appear in several sources, once in
 * each.
 */
@Entity(tableName = "epg_channels", primaryKeys = ["source_id", "channel_id"])
data class EpgChannelEntity(
    @ColumnInfo(name = "source_id") val sourceId: Long,
    @ColumnInfo(name = "channel_id") val channelId: String,
    @ColumnInfo(name = "display_name") val displayName: String,
    @ColumnInfo(name = "icon_url") val iconUrl: String? = null
)

/**
 * Allows at most one programme per source, channel and start_time_utc; the index's column order
 * also serves lookups by source and channel.
 */
@Entity(
    tableName = "epg_programmes",
    indices = [Index(value = ["source_id", "channel_id", "start_time_utc"], unique = true)]
)
data class EpgProgrammeEntity(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "id") val id: Long = 0L,
    @ColumnInfo(name = "source_id") val sourceId: Long,
    @ColumnInfo(name = "channel_id") val channelId: String,
    @ColumnInfo(name = "start_time_utc") val startTimeUtc: Long,
    @ColumnInfo(name = "end_time_utc") val endTimeUtc: Long,
    @ColumnInfo(name = "title") val title: String,
    @ColumnInfo(name = "description") val description: String = ""
)

/** A reminder for one program, keyed by (providerId, channelId, programTitle, programStartTime). */
@Entity(tableName = "program_reminders")
data class ProgramReminderEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val providerId: Long,
    val channelId: String,
    val channelName: String,
    val programTitle: String,
    val programStartTime: Long,
    val programEndTime: Long,
    val reminderMinutesBefore: Int = 5,
    val reminderFired: Boolean = false
)

/** A channel's chosen guide: channel [epgChannelId] of EPG source [epgSourceId] (null: its own source). */
@Entity(tableName = "channel_epg_mappings", primaryKeys = ["provider_id", "channel_id"])
data class ChannelEpgMappingEntity(
    @ColumnInfo(name = "provider_id") val providerId: Long,
    @ColumnInfo(name = "channel_id") val channelId: Long,
    @ColumnInfo(name = "epg_source_id") val epgSourceId: Long? = null,
    @ColumnInfo(name = "epg_channel_id") val epgChannelId: String? = null,
    @ColumnInfo(name = "is_manual_override") val isManualOverride: Boolean = false
)
