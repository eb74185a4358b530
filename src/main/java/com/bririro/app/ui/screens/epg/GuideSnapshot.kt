/*
 * The data classes describe each stage of a guide load: the category asked for, the request with
 * its version and user groups, the base request resolved against the shown categories with its
 * time window, and the loaded base snapshot. buildGuideDisplaySnapshot then applies search text
 * and the scheduled-only rule to a base snapshot to get the rows the grid shows.
 * resolveGuideCategory and guideCategories pick and order the sidebar categories. Nothing here
 * keeps state; every function reads only its arguments, apart from the current clock used for
 * staleness.
 */
package com.bririro.app.ui.screens.epg

import com.bririro.app.ui.model.guideLookupKey
import com.bririro.app.ui.model.inSortOrder
import com.bririro.app.ui.screens.home.HomeViewModel
import com.bririro.domain.model.Category
import com.bririro.domain.model.CategorySortMode
import com.bririro.domain.model.Channel
import com.bririro.domain.model.Program

/** The category asked for (the user's pick, or the default category at startup), with the guide's anchor time. */
data class GuideSelectionSeed(val requestedCategoryId: Long, val anchorTime: Long, val favoritesOnly: Boolean, val isStartupSelection: Boolean)

data class GuideSelectionRequest(
    val requestedCategoryId: Long,
    val anchorTime: Long,
    val favoritesOnly: Boolean,
    val version: Int,
    val customCategoryIds: Set<Long>,
    val isStartupSelection: Boolean
)

/** The source's live categories, the user's own groups and the category order. */
data class GuideCategoryData(
    val categories: List<Category>,
    val customCategories: List<Category>,
    val customCategoryIds: Set<Long>,
    val categorySortMode: CategorySortMode,
    val isStartupSelection: Boolean = false
)

/** What the guide loads: one category (resolved against the categories shown) in a time window. */
data class GuideBaseRequest(
    val resolvedCategoryId: Long,
    val favoritesOnly: Boolean,
    val customCategoryIds: Set<Long>,
    val hiddenCategoryIds: Set<Long>,
    val anchorTime: Long,
    val version: Int
) {
    /**
     * The window runs from one hour before the anchor to six hours after it, seven hours in all;
     * an anchor of 10:00 gives 09:00 to 16:00, so windowEnd is the anchor plus 21,600,000 ms.
     */
    val windowStart get() = anchorTime - HOUR_MS
    val windowEnd get() = anchorTime + 6 * HOUR_MS
}

data class GuideChannelSelection(val channels: List<Channel>, val favoriteIds: Set<Long>)

/** Programs by guide key for [channels] (a channel with a saved EPG override carries its mapped key). */
data class GuidePrograms(val channels: List<Channel>, val programsByChannel: Map<String, List<Program>>)

data class GuidePrefetchedPage(val channels: List<Channel>, val programs: GuidePrograms, val nextRawOffset: Int)

data class GuideFallbackContext(
    val providerId: Long,
    val selectedCategoryId: Long,
    val anchorTime: Long,
    val windowStart: Long,
    val windowEnd: Long,
    val visibleChannelIds: List<Long>
)

/** The loaded guide before search and scheduled-only apply. */
data class GuideBaseSnapshot(
    val providerId: Long,
    val currentProviderName: String?,
    val providerSourceLabel: String,
    val providerArchiveSummary: String,
    val categories: List<Category>,
    val selectedCategoryId: Long,
    val parentalControlLevel: Int,
    val showFavoritesOnly: Boolean,
    val favoriteChannelIds: Set<Long>,
    val failedScheduleCount: Int,
    val lastUpdatedAt: Long?,
    val guideAnchorTime: Long,
    val guideWindowStart: Long,
    val guideWindowEnd: Long,
    val allVisibleChannels: List<Channel>,
    val visibleChannels: List<Channel>,
    val baseProgramsByChannel: Map<String, List<Program>>,
    val nextRawOffset: Int,
    val rawHasMore: Boolean
) {
    val hasMoreChannels get() = rawHasMore
}

/**
 * baseSnapshot may be null, but buildGuideDisplaySnapshot needs a non-null one, so a caller must
 * check it first.
 */
class GuidePresentationState(
    val baseSnapshot: GuideBaseSnapshot?,
    val searchQuery: String,
    val scheduledOnly: Boolean,
    val channelMode: GuideChannelMode,
    val density: GuideDensity
)

/**
 * totalChannelCount and channelsWithSchedule come from the base visible channels before any search
 * or scheduled-only filtering, so they do not shrink with the shown list.
 */
class GuideDisplaySnapshot(
    val channels: List<Channel>,
    val programsByChannel: Map<String, List<Program>>,
    val totalChannelCount: Int,
    val channelsWithSchedule: Int,
    val isGuideStale: Boolean
)

/** The channels and programs shown: a search keeps matching programs and their channels; scheduled-only drops empty rows. */
fun buildGuideDisplaySnapshot(baseSnapshot: GuideBaseSnapshot, searchQuery: String, scheduledOnly: Boolean, channelMode: GuideChannelMode): GuideDisplaySnapshot {
    /**
     * Channels and programs are joined only through guideLookupKey, so a channel whose key is
     * missing from the map counts as having no programs.
     */
    var programs = baseSnapshot.baseProgramsByChannel
    var shown = baseSnapshot.visibleChannels
    if (searchQuery.isNotBlank()) {
        // Keeps only programs whose title contains the query in any case, then drops keys left
        // empty; query "news" with A: [Evening News, Film] and B: [Film] leaves {A: [Evening
        // News]}, and the next step keeps only channel A.
        programs = programs.mapValues { (_, list) -> list.filter { it.title.contains(searchQuery, ignoreCase = true) } }.filterValues { it.isNotEmpty() }
        shown = shown.filter { it.guideLookupKey() in programs }
    }
    /**
     * Counted from the unfiltered base map, so a search does not change the number of scheduled
     * channels.
     */
    val scheduled = baseSnapshot.visibleChannels.count { baseSnapshot.baseProgramsByChannel[it.guideLookupKey()].orEmpty().isNotEmpty() }
    /**
     * Either the scheduled-only toggle or the SCHEDULED channel mode applies this filter; it
     * checks the possibly searched programs, so after a search it removes nothing more.
     */
    if (scheduledOnly || channelMode == GuideChannelMode.SCHEDULED) shown = shown.filter { programs[it.guideLookupKey()].orEmpty().isNotEmpty() }
    /**
     * Stale when no base program ends after now, which includes an empty map; programs hidden by
     * search still count here.
     */
    val stale = baseSnapshot.baseProgramsByChannel.values.none { list -> list.any { it.endTime > System.currentTimeMillis() } }
    /**
     * The returned map is the whole, possibly searched, map and is not cut down to the shown
     * channels.
     */
    return GuideDisplaySnapshot(shown, programs, baseSnapshot.visibleChannels.size, scheduled, stale)
}

/** The requested category if it is shown, else the first one not locked (null when there is none). */
fun resolveGuideCategory(categories: List<Category>, requestedCategoryId: Long, isLocked: (Category) -> Boolean): Long? =
    (categories.firstOrNull { it.id == requestedCategoryId } ?: categories.firstOrNull { !isLocked(it) })?.id

/** Favourites (when there are any), the user's groups, then the source's categories in the chosen order. */
fun GuideCategoryData.guideCategories(hasFavorites: Boolean): List<Category> {
    // takeIf gives null without favourites and listOfNotNull drops it; the user's groups keep
    // their given order and only the source categories are sorted. Duplicate ids across the three
    // parts are not removed.
    return listOfNotNull(Category(HomeViewModel.FAVORITES_ID, "", isVirtual = true).takeIf { hasFavorites }) + customCategories + categories.inSortOrder(categorySortMode)
}

internal const val HOUR_MS = 3_600_000L
