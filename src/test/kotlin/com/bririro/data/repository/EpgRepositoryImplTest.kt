/*
 * Stores programmes for two channels in an in-memory Room database and reads them back through the
 * now-and-next flows of EpgRepositoryImpl, taking the first emission of each.
 */
package com.bririro.data.repository

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.bririro.data.local.AppDatabase
import com.bririro.data.local.entity.ProgramEntity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EpgRepositoryImplTest {
    /**
     * allowMainThreadQueries lets the DAO calls run from runBlocking on the test thread without
     * tripping the main-thread check of Room.
     */
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), AppDatabase::class.java)
        .allowMainThreadQueries()
        .build()
    private val repository = EpgRepositoryImpl(db.programDao())

    @After
    fun close() = db.close()

    @Test
    fun emitsNowAndNextFromStoredPrograms() = runBlocking {
        // Times are relative to the real clock: Before ended 20 minutes ago, Now spans this moment
        // and Next starts in 10 minutes, whenever the test runs.
        val now = System.currentTimeMillis()
        val minute = 60_000L
        db.programDao().insertAll(
            listOf(
                ProgramEntity(providerId = 1, channelId = "news", title = "Before", startTime = now - 50 * minute, endTime = now - 20 * minute),
                ProgramEntity(providerId = 1, channelId = "news", title = "Now", startTime = now - 20 * minute, endTime = now + 10 * minute),
                ProgramEntity(providerId = 1, channelId = "news", title = "Next", startTime = now + 10 * minute, endTime = now + 40 * minute),
                ProgramEntity(providerId = 1, channelId = "sport", title = "Match", startTime = now - minute, endTime = now + minute)
            )
        )

        val (current, next) = repository.getNowAndNext(1, "news").first()
        assertEquals("Now", current?.title)
        assertEquals("Next", next?.title)
        // Results follow the order of the requested ids, and a channel with no programme (weather)
        // yields null in its place.
        assertEquals(listOf("Now", null, "Match"), repository.getNowPlayingForChannels(1, listOf("news", "weather", "sport")).first().map { it?.title })
        // The map keeps a key for every requested id, with null for a channel that has nothing on
        // air.
        assertEquals(mapOf("news" to "Now", "weather" to null), repository.getNowPlayingByChannel(1, listOf("news", "weather")).first().mapValues { it.value?.title })
    }
}
