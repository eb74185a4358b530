/*
 * Immutable bundle of dashboard shelves, live context, catalogue counts and an optional update
 * notice.
 */
package com.bririro.app.ui.screens.dashboard

internal data class DashboardSnapshot(
    val shelves: DashboardContentShelves,
    val liveContext: DashboardLiveContext,
    val liveChannelCount: Int,
    val movieCount: Int,
    val seriesCount: Int,
    val updateNotice: DashboardUpdateNotice?
)
