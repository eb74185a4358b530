package com.bririro.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.bririro.domain.model.ProviderEpgSyncMode
import com.bririro.domain.model.ProviderStatus
import com.bririro.domain.model.ProviderType
import com.bririro.domain.model.ProviderXtreamLiveSyncMode

/** One source. Its id lives in the column `ordinal`, as ProviderDao's SQL reads it. */
@Entity(tableName = "providers")
data class ProviderEntity(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "ordinal") val id: Long = 0L,
    @ColumnInfo(name = "name") val name: String,
    @ColumnInfo(name = "type") val type: ProviderType,
    @ColumnInfo(name = "server_url") val serverUrl: String = "",
    @ColumnInfo(name = "username") val username: String? = null,
    @ColumnInfo(name = "password") val password: String = "",
    @ColumnInfo(name = "m3u_url") val m3uUrl: String = "",
    @ColumnInfo(name = "stalker_mac_address") val stalkerMacAddress: String? = null,
    @ColumnInfo(name = "epg_url") val epgUrl: String = "",
    @ColumnInfo(name = "max_connections") val maxConnections: Int = 1,
    @ColumnInfo(name = "is_active") val isActive: Boolean = false,
    @ColumnInfo(name = "status") val status: ProviderStatus = ProviderStatus.UNKNOWN,
    @ColumnInfo(name = "last_sync_time") val lastSyncedAt: Long = 0L,
    @ColumnInfo(name = "epg_sync_mode") val epgSyncMode: ProviderEpgSyncMode = ProviderEpgSyncMode.BACKGROUND,
    @ColumnInfo(name = "xtream_live_sync_mode") val xtreamLiveSyncMode: ProviderXtreamLiveSyncMode = ProviderXtreamLiveSyncMode.AUTO
)
