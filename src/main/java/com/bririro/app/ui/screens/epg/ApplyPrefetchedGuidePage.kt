/*
 * Merges a prefetched guide page into the base snapshot once its fetch completes, then chains the
 * next prefetch; the page applies only while the snapshot still shows the category and provider it
 * was fetched for.
 */
package com.bririro.app.ui.screens.epg

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.update

internal suspend fun EpgViewModel.applyPrefetchedGuidePage(
    deferred: Deferred<GuidePrefetchedPage?>,
    snapshot: GuideBaseSnapshot
) {
    // A null page ends paging of its own list: rawHasMore is cleared there so no further prefetch
    // runs; a list selected meanwhile keeps its paging.
    val page = deferred.await() ?: run {
        baseGuideSnapshot.update { current ->
            if (current?.selectedCategoryId != snapshot.selectedCategoryId || current.providerId != snapshot.providerId) current
            else current.copy(
                rawHasMore = false
            )
        }
        return
    }
    val current = baseGuideSnapshot.value ?: return
    // A switch of list during the fetch drops the page, so channels of another list are never
    // appended.
    if (
        current.selectedCategoryId != snapshot.selectedCategoryId ||
        current.providerId != snapshot.providerId
    ) {
        return
    }
    val mergedSelection = current.visibleChannels + page.channels
    // rawHasMore stays true only for a full page of PAGE_SIZE channels; any shorter page ends
    // prefetching.
    baseGuideSnapshot.update { latest ->
        latest?.copy(
            allVisibleChannels = mergedSelection,
            visibleChannels = mergedSelection,
            baseProgramsByChannel = latest.baseProgramsByChannel + page.programs.programsByChannel,
            nextRawOffset = page.nextRawOffset,
            rawHasMore = page.channels.size >= EpgViewModel.PAGE_SIZE
        )
    }
    baseGuideSnapshot.value?.let { schedulePrefetchNextPage(it) }
}
