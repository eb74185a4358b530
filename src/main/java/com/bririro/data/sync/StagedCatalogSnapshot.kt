/*
 * Groups a nullable session id, an accepted count and an optional fallback category list.
 */
package com.bririro.data.sync

import com.bririro.data.local.entity.CategoryEntity

data class StagedCatalogSnapshot(
    val sessionId: Long?,
    val acceptedCount: Int,
    val fallbackCategories: List<CategoryEntity>?
)
