/*
 * Describes a content source and the settings that steer its sync. One Provider shape covers all
 * three kinds, so code must check type before it reads a kind's credential fields. Fields a kind
 * does not use are empty strings, never null. Status records how the last sync ended. The two mode
 * enums choose when the guide is loaded and how Xtream live channels are fetched.
 */
package com.bririro.domain.model

/**
 * A content source: an Xtream Codes panel ([serverUrl], [username], [password]), a Stalker
 * portal ([serverUrl], [stalkerMacAddress]) or an M3U playlist ([m3uUrl]; a "file://" URL for an
 * imported file). Fields a kind does not use stay "". [epgUrl] is an extra guide URL, "" for none.
 * [maxConnections] is the account's stream limit (Xtream). [lastSyncedAt] is epoch milliseconds,
 * 0 before the first sync.
 */
data class Provider(
    val id: Long = 0L,
    val name: String,
    val type: ProviderType,
    val serverUrl: String = "",
    val username: String = "",
    val password: String = "",
    val m3uUrl: String = "",
    val stalkerMacAddress: String = "",
    val epgUrl: String = "",
    val maxConnections: Int = 1,
    val isActive: Boolean = false,
    val status: ProviderStatus = ProviderStatus.UNKNOWN,
    val lastSyncedAt: Long = 0L,
    val epgSyncMode: ProviderEpgSyncMode = ProviderEpgSyncMode.BACKGROUND,
    val xtreamLiveSyncMode: ProviderXtreamLiveSyncMode = ProviderXtreamLiveSyncMode.AUTO
)

/** The three kinds of source. */
enum class ProviderType {
    XTREAM_CODES,
    STALKER_PORTAL,
    M3U
}

/**
 * The state of a source after its last sync. UNKNOWN: not synced yet. ACTIVE: synced.
 * PARTIAL: synced with parts missing (or no usable live catalogue yet). ERROR: the sync failed.
 */
enum class ProviderStatus {
    /**
     * This is the status a new Provider gets. It goes with a lastSyncedAt of 0 until the first
     * sync.
     */
    UNKNOWN,
    ACTIVE,
    PARTIAL,
    ERROR
}

/**
 * When a source's guide is loaded. UPFRONT: during the sync, before the source is ready.
 * BACKGROUND: after the catalogue, while the app is already usable. SKIP: not at all.
 */
enum class ProviderEpgSyncMode {
    UPFRONT,
    /**
     * This is the mode a new Provider gets when none is given.
     */
    BACKGROUND,
    SKIP
}

/**
 * How an Xtream source's live channels are fetched. AUTO: all at once, falling back to one
 * category at a time when the panel cannot answer the whole list. BULK: always all at once.
 * CATEGORY_BY_CATEGORY: always one category at a time.
 */
enum class ProviderXtreamLiveSyncMode {
    /**
     * This is the mode a new Provider gets. The other two modes always use one strategy.
     */
    AUTO,
    BULK,
    CATEGORY_BY_CATEGORY
}
