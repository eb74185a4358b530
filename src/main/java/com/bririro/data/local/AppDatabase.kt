/*
 * Declares the Room database. The entity list fixes the tables that Room creates and checks, and
 * each abstract accessor gets a generated DAO bound to this one database. Repositories reach the
 * tables through these DAOs. BackupManager also reads and writes the providers, favorite_groups,
 * favorites, playback_history and recording_schedules tables by raw name, so those table and
 * column names are relied on outside the entity classes too.
 */
package com.bririro.data.local

import androidx.room.Database
import androidx.room.RoomDatabase
import com.bririro.data.local.dao.CategoryDao
import com.bririro.data.local.dao.ChannelDao
import com.bririro.data.local.dao.CombinedM3uProfileDao
import com.bririro.data.local.dao.EpgChannelDao
import com.bririro.data.local.dao.EpgSourceDao
import com.bririro.data.local.dao.EpgProgrammeDao
import com.bririro.data.local.dao.EpisodeDao
import com.bririro.data.local.dao.FavoriteDao
import com.bririro.data.local.dao.MovieDao
import com.bririro.data.local.dao.PlaybackHistoryDao
import com.bririro.data.local.dao.ProgramDao
import com.bririro.data.local.dao.ProgramReminderDao
import com.bririro.data.local.dao.ProviderDao
import com.bririro.data.local.dao.ProviderEpgSourceDao
import com.bririro.data.local.dao.RecordingScheduleDao
import com.bririro.data.local.dao.SeriesDao
import com.bririro.data.local.dao.SyncMetadataDao
import com.bririro.data.local.dao.XtreamLiveOnboardingDao
import com.bririro.data.local.entity.CategoryEntity
import com.bririro.data.local.entity.ChannelEntity
import com.bririro.data.local.entity.CombinedM3uProfileEntity
import com.bririro.data.local.entity.ChannelEpgMappingEntity
import com.bririro.data.local.entity.EpgChannelEntity
import com.bririro.data.local.entity.EpgProgrammeEntity
import com.bririro.data.local.entity.EpgSourceEntity
import com.bririro.data.local.entity.EpisodeEntity
import com.bririro.data.local.entity.FavoriteEntity
import com.bririro.data.local.entity.FavoriteGroupEntity
import com.bririro.data.local.entity.MovieEntity
import com.bririro.data.local.entity.PlaybackCompatibilityRecordEntity
import com.bririro.data.local.entity.PlaybackHistoryEntity
import com.bririro.data.local.entity.ProgramEntity
import com.bririro.data.local.entity.ProgramReminderEntity
import com.bririro.data.local.entity.ProviderEntity
import com.bririro.data.local.entity.ProviderEpgSourceEntity
import com.bririro.data.local.entity.RecordingScheduleEntity
import com.bririro.data.local.entity.SeriesEntity
import com.bririro.data.local.entity.SyncMetadataEntity
import com.bririro.data.local.entity.XtreamLiveOnboardingEntity

/**
 * Room rejects an installed database whose schema changed without a version increase, so any
 * change to a listed entity's columns or indices needs a new version and a way to migrate; with
 * exportSchema off, Room writes no schema history files.
 */
@Database(
    entities = [
        ProviderEntity::class,
        CategoryEntity::class,
        ChannelEntity::class,
        MovieEntity::class,
        SeriesEntity::class,
        EpisodeEntity::class,
        FavoriteEntity::class,
        FavoriteGroupEntity::class,
        XtreamLiveOnboardingEntity::class,
        SyncMetadataEntity::class,
        ProgramEntity::class,
        EpgSourceEntity::class,
        ProviderEpgSourceEntity::class,
        EpgChannelEntity::class,
        EpgProgrammeEntity::class,
        ProgramReminderEntity::class,
        PlaybackHistoryEntity::class,
        RecordingScheduleEntity::class,
        CombinedM3uProfileEntity::class,
        PlaybackCompatibilityRecordEntity::class,
        ChannelEpgMappingEntity::class
    ],
    version = 1,
    exportSchema = false
)
/**
 * Room generates the subclass, and each accessor returns that subclass's DAO implementation, so
 * DAOs come from a database instance rather than being built directly.
 */
abstract class AppDatabase : RoomDatabase() {
    abstract fun providerDao(): ProviderDao
    abstract fun categoryDao(): CategoryDao
    abstract fun channelDao(): ChannelDao
    abstract fun movieDao(): MovieDao
    abstract fun seriesDao(): SeriesDao
    abstract fun episodeDao(): EpisodeDao
    /**
     * favoriteDao covers both the favorites table and the favorite_groups table.
     */
    abstract fun favoriteDao(): FavoriteDao
    abstract fun xtreamLiveOnboardingDao(): XtreamLiveOnboardingDao
    abstract fun syncMetadataDao(): SyncMetadataDao
    abstract fun programDao(): ProgramDao
    abstract fun providerEpgSourceDao(): ProviderEpgSourceDao
    abstract fun epgChannelDao(): EpgChannelDao
    abstract fun epgProgrammeDao(): EpgProgrammeDao
    /**
     * epgSourceDao also reads and writes channel_epg_mappings, which has no accessor of its own.
     */
    abstract fun epgSourceDao(): EpgSourceDao
    abstract fun programReminderDao(): ProgramReminderDao
    abstract fun playbackHistoryDao(): PlaybackHistoryDao
    abstract fun recordingScheduleDao(): RecordingScheduleDao
    abstract fun combinedM3uProfileDao(): CombinedM3uProfileDao
}
