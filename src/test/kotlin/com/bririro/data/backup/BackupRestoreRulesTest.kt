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

/** The conflict strategies on restore: what is here already is kept or replaced; what is missing comes back. */
@RunWith(RobolectricTestRunner::class)
class BackupRestoreRulesTest {
    private val app = testApp()
    private val db = app.database
    private val backup = app.backupManager

    private fun restore(document: String, strategy: BackupConflictStrategy, plan: BackupImportPlan = BackupImportPlan()) =
        runBlocking { backup.import(document, plan.copy(conflictStrategy = strategy)) }

    private fun state() = runBlocking {
        Triple(
            db.providerDao().getAllSync().map { it.name },
            db.favoriteDao().getFavorites(listOf(1L), ContentType.LIVE.name).first().map { it.contentId },
            app.preferencesRepository.observeTimeFormat().first()
        )
    }

    private fun changeEverything() = runBlocking {
        db.providerDao().update(db.providerDao().getById(1L)!!.copy(name = "Renamed"))
        db.favoriteDao().delete(1L, 7L, ContentType.LIVE.name, null)
        app.preferencesRepository.setTimeFormat("12H")
    }

    private fun backedUp(): String = runBlocking {
        db.providerDao().insert(ProviderEntity(id = 1L, name = "Original", type = ProviderType.M3U, m3uUrl = "http://list"))
        db.favoriteDao().insert(FavoriteEntity(providerId = 1L, contentId = 7L, contentType = ContentType.LIVE))
        app.preferencesRepository.setTimeFormat("24H")
        backup.export()
    }

    @Test
    fun keepingExistingLeavesChangedItemsAndRestoresMissingOnes() {
        val document = backedUp()
        changeEverything()
        assertEquals(emptyList<Long>(), restore(document, BackupConflictStrategy.KEEP_EXISTING))
        assertEquals(Triple(listOf("Renamed"), listOf(7L), "12H"), state())
    }

    @Test
    fun replacingExistingTakesTheBackupsItemsAndReportsTheSourcesToSync() {
        val document = backedUp()
        changeEverything()
        assertEquals(listOf(1L), restore(document, BackupConflictStrategy.REPLACE_EXISTING))
        assertEquals(Triple(listOf("Original"), listOf(7L), "24H"), state())
    }

    @Test
    fun aSwitchedOffPartIsLeftAlone() {
        val document = backedUp()
        changeEverything()
        restore(document, BackupConflictStrategy.REPLACE_EXISTING, BackupImportPlan(importSavedLibrary = false, importPreferences = false))
        assertEquals(Triple(listOf("Original"), emptyList<Long>(), "12H"), state())
    }
}
