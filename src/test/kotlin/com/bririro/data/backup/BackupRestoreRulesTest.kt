/*
 * Checks how backupManager.import applies a backup over data changed after it was exported, for
 * each conflict strategy and with parts switched off. One helper seeds a source, a favourite and a
 * time format, exports them, then changes all three. It imports with the given plan and returns
 * the import's list of source ids paired with the resulting name, favourite count and time format.
 */
package com.bririro.data.backup

import com.bririro.app.testApp
import com.bririro.data.local.entity.FavoriteEntity
import com.bririro.data.local.entity.ProviderEntity
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.ProviderType
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Restoring over changed data: each strategy, and a part switched off. */
@RunWith(RobolectricTestRunner::class)
class BackupRestoreRulesTest {
    private val app = testApp()
    private val db = app.database

    /** Backs up a source, a favourite and a setting, changes all three, restores; returns what is then here. */
    private fun restore(plan: BackupImportPlan): Pair<List<Long>, List<Any>> = runBlocking {
        db.providerDao().insert(ProviderEntity(id = 1L, name = "Original", type = ProviderType.M3U))
        db.favoriteDao().insert(FavoriteEntity(providerId = 1L, contentId = 7L, contentType = ContentType.LIVE))
        app.preferencesRepository.setTimeFormat("24H")
        val document = app.backupManager.export()
        db.providerDao().update(db.providerDao().getById(1L)!!.copy(name = "Renamed"))
        db.favoriteDao().delete(1L, 7L, ContentType.LIVE.name, null)
        app.preferencesRepository.setTimeFormat("12H")
        // The first value is what import returns. The tests expect it to list the source id only
        // when the backup's copy replaced the local one.
        app.backupManager.import(document, plan) to listOf(
            db.providerDao().getById(1L)!!.name, db.favoriteDao().getFavorites(listOf(1L), ContentType.LIVE.name).first().size,
            app.preferencesRepository.observeTimeFormat().first()
        )
    }

    @Test
    fun keepingExistingLeavesChangedItemsAndRestoresMissingOnes() =
        assertEquals(emptyList<Long>() to listOf("Renamed", 1, "12H"), restore(BackupImportPlan(BackupConflictStrategy.KEEP_EXISTING)))

    @Test
    fun replacingExistingTakesTheBackupsItemsAndNamesTheSourcesToSync() =
        assertEquals(listOf(1L) to listOf("Original", 1, "24H"), restore(BackupImportPlan(BackupConflictStrategy.REPLACE_EXISTING)))

    @Test
    fun aSwitchedOffPartIsLeftAlone() = assertEquals(
        listOf(1L) to listOf("Original", 0, "12H"),
        restore(BackupImportPlan(BackupConflictStrategy.REPLACE_EXISTING, importPreferences = false, importSavedLibrary = false))
    )
}
