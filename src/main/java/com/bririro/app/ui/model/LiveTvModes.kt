package com.bririro.app.ui.model

/** How the live TV screen lays out its channels. */
enum class LiveTvChannelMode {
    CLASSIC,
    PRO;

    companion object {
        /** The stored name, CLASSIC when none or unknown. */
        fun fromStorage(value: String): LiveTvChannelMode = entries.firstOrNull { it.name == value } ?: CLASSIC
    }
}

/** When live TV shows its quick-filter row. */
enum class LiveTvQuickFilterVisibilityMode { ALWAYS, HIDDEN }

/** Which number live TV shows beside a channel. */
enum class LiveChannelNumberingMode { PROVIDER, SEQUENTIAL, NONE }

/** Whether variants of one channel (HD, FHD, ...) are listed apart or as one group. */
enum class LiveChannelGroupingMode { SEPARATE, GROUPED }

/** The name a grouped channel shows. */
enum class GroupedChannelLabelMode { BASE_NAME, FIRST_VARIANT }

/** Which variant of a grouped channel plays first. */
enum class LiveVariantPreferenceMode { BEST_QUALITY, LOWEST_BANDWIDTH, FIRST_LISTED }

/** How the movie and series libraries show their items. */
enum class VodViewMode { GRID, LIST }
