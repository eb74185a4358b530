package com.bririro.app.ui.model

import com.bririro.data.repository.PreferencesRepository
import com.bririro.domain.model.Category
import com.bririro.domain.model.CategorySortMode
import com.bririro.domain.model.Channel
import com.bririro.domain.model.ContentType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map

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

/** The quality tags a channel name may carry, by rank. */
private val QUALITY_RANKS = mapOf("SD" to 1, "HD" to 2, "FHD" to 3, "UHD" to 4, "4K" to 4)

private fun qualityOf(word: String): Int? = QUALITY_RANKS[word.trim('(', ')', '[', ']', '|').uppercase()]

private fun qualityRank(name: String): Int = name.split(' ').maxOf { qualityOf(it) ?: 0 }

private fun baseName(name: String): String = name.split(' ').filter { it.isNotEmpty() && qualityOf(it) == null }.joinToString(" ")

/**
 * With [grouping] GROUPED, channels whose names differ only by a quality tag (SD, HD, FHD, UHD/4K)
 * are listed once: the variant [preference] picks plays first and holds the others as its
 * variants, named by [label] (the base name or the first listed variant's name).
 */
private fun List<Channel>.groupedByQuality(grouping: String, label: String, preference: String): List<Channel> {
    if (grouping != LiveChannelGroupingMode.GROUPED.name) return this
    return groupBy { baseName(it.name).lowercase() }.values.map { group ->
        if (group.size == 1) return@map group[0]
        val ordered = when (preference) {
            LiveVariantPreferenceMode.FIRST_LISTED.name -> group
            LiveVariantPreferenceMode.LOWEST_BANDWIDTH.name -> group.sortedBy { qualityRank(it.name) }
            else -> group.sortedByDescending { qualityRank(it.name) }
        }
        val name = if (label == GroupedChannelLabelMode.FIRST_VARIANT.name) group[0].name else baseName(group[0].name)
        ordered[0].copy(name = name, variants = ordered.drop(1))
    }
}

/** The live channel grouping chosen in Settings, as a function over a channel list. */
fun PreferencesRepository.liveChannelGrouping(): Flow<(List<Channel>) -> List<Channel>> =
    combine(observeLiveChannelGroupingMode(), observeGroupedChannelLabelMode(), observeLiveVariantPreferenceMode()) { grouping, label, preference ->
        { channels: List<Channel> -> channels.groupedByQuality(grouping, label, preference) }
    }

/** The category order chosen in Settings for [type]'s categories. */
fun PreferencesRepository.categorySortMode(type: ContentType): Flow<CategorySortMode> =
    observeCategorySortMode(type.name).map { name -> CategorySortMode.entries.firstOrNull { it.name == name } ?: CategorySortMode.DEFAULT }

/** These categories in [mode]'s order: by name, or as stored (DEFAULT, MANUAL). */
fun List<Category>.inSortOrder(mode: CategorySortMode): List<Category> = when (mode) {
    CategorySortMode.TITLE_ASC -> sortedBy { it.name.lowercase() }
    CategorySortMode.TITLE_DESC -> sortedByDescending { it.name.lowercase() }
    else -> this
}

/** These categories in the order chosen in Settings for [type]. */
fun Flow<List<Category>>.inSortOrder(preferences: PreferencesRepository, type: ContentType): Flow<List<Category>> =
    combine(preferences.categorySortMode(type)) { categories, mode -> categories.inSortOrder(mode) }
