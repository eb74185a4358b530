/*
 * Runs RecordingManager against an in-memory database, the real preferences and a ProviderServer
 * stream, writing into files/recordings. One test sets padding, file pattern, concurrency and
 * retention, then checks that a just-ended programme still records, that a third overlapping
 * recording conflicts, and that a new manager reacts to stored rows. On start, the new manager
 * deletes expired recordings, fails missed ones and resumes ones still in progress. completed()
 * polls a row until the background recording marks it COMPLETED.
 */
package com.bririro.data.manager

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.bririro.data.local.AppDatabase
import com.bririro.data.local.entity.RecordingScheduleEntity
import com.bririro.data.repository.PreferencesRepository
import com.bririro.domain.model.RecordingRequest
import com.bririro.domain.model.RecordingStatus
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.providerserver.ProviderServer

/** Recordings follow Settings › Recording and survive a restart, against the provider stand-in's stream. */
@RunWith(RobolectricTestRunner::class)
class RecordingManagerRulesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Room's in-memory database is closed in stop(), along with the server.
     */
    private val db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build()
    private val dao = db.recordingScheduleDao()
    private val preferences = PreferencesRepository(context)
    private val server = ProviderServer.fromResource().apply { start() }
    private val dir = File(context.filesDir, "recordings")
    /**
     * A getter, so the stream URL is rebuilt from the running server's base URL on each use.
     */
    private val stream get() = "${server.baseUrl}/live/playlist/101.ts"

    @After
    fun stop() {
        server.stop()
        db.close()
    }

    /**
     * Each call builds a new manager over the same DAO, directory and preferences; the test uses a
     * second one to model the app starting again.
     */
    private fun manager() = RecordingManager(dao, OkHttpClient(), dir, context.contentResolver, preferences)

    private fun request(title: String, start: Long, end: Long) = RecordingRequest(1, 101, "News One", stream, start, end, title)

    private fun row(title: String, start: Long, end: Long, status: RecordingStatus, path: String? = null) =
        RecordingScheduleEntity(providerId = 1, contentId = 101, contentName = "News One", streamUrl = stream, startTimeMs = start, endTimeMs = end,
            programTitle = title, status = status, outputPath = path)

    private suspend fun completed(id: Long): RecordingScheduleEntity {
        // Polls up to 400 times at 50 ms intervals, about 20 seconds, returning the row once it is
        // COMPLETED and otherwise failing with its last state.
        repeat(400) { dao.getById(id)?.takeIf { it.status == RecordingStatus.COMPLETED }?.let { return it }; delay(50) }
        error("Recording $id did not complete: ${dao.getById(id)}")
    }

    @Test
    fun recordingsFollowPaddingPatternConcurrencyRetentionAndARestart() = runBlocking {
        // Padding is 1 minute, at most 2 recordings may overlap, and rows older than 7 days are
        // dropped; the restart section relies on all three.
        with(preferences) { setRecordingPadding(1); setRecordingPattern("{channel}_{title}_{date}"); setRecordingConcurrency(2); setRecordingRetention(7) }
        val now = System.currentTimeMillis()
        val minute = 60_000L
        val manager = manager()

        // A programme that ended a moment ago still records: the padding widens its span by a minute each side.
        val padded = (manager.schedule(request("News: 9/10", now - 10 * minute, now - minute + 5_000)) as RecordingResult.Scheduled).item
        // With a minute of padding, start now-10 min becomes now-11 min and end now-1 min+5 s
        // becomes now+5 s, so the span still reaches into the future and can record.
        assertEquals(now - 11 * minute to now + 5_000, padded.startTimeMs to padded.endTimeMs)
        val date = SimpleDateFormat("yyyy-MM-dd_HHmm", Locale.US).format(Date(padded.startTimeMs))
        val recorded = completed(padded.id)
        // In the pattern, channel and title are joined by underscores and the title's colon and
        // slash become underscores, so "News: 9/10" gives "News_ 9_10". The date comes from the
        // padded start.
        assertEquals(File(dir, "News One_News_ 9_10_$date.ts").path, recorded.outputPath)
        assertTrue(File(recorded.outputPath!!).length() > 0)

        // Two at once: one overlap is accepted, a second is a conflict.
        val later = now + 60 * minute
        assertTrue(manager.schedule(request("First", later, later + 60 * minute)) is RecordingResult.Scheduled)
        assertTrue(manager.schedule(request("Second", later + 30 * minute, later + 90 * minute)) is RecordingResult.Scheduled)
        // Third (+40 to +50 min) overlaps both First (0 to 60) and Second (30 to 90), which would
        // be three at once against a limit of 2, so both are reported.
        val conflict = manager.schedule(request("Third", later + 40 * minute, later + 50 * minute)) as RecordingResult.Conflict
        assertEquals(setOf("First", "Second"), conflict.conflicts.map { it.programTitle }.toSet())

        // A fresh manager (the app started again) drops what is past retention and relaunches what is still ahead.
        val oldFile = File(dir, "old.ts").apply { writeText("old") }
        // This row ended 10 days ago, past the 7-day retention, so the restart must delete both
        // the row and its file.
        val old = dao.insert(row("Old", now - 10 * 1440 * minute, now - 10 * 1440 * minute + 60 * minute, RecordingStatus.COMPLETED, oldFile.path))
        // A scheduled row that ended an hour ago cannot be recorded any more and is expected to
        // turn FAILED.
        val missed = dao.insert(row("Missed", now - 120 * minute, now - 60 * minute, RecordingStatus.SCHEDULED))
        // This row started a minute ago and still runs for 10 seconds, so the new manager must
        // resume it and finish a non-empty file.
        val pending = dao.insert(row("Pending", now - minute, System.currentTimeMillis() + 10_000, RecordingStatus.SCHEDULED))
        // onAppStart returns a Job, and joining it waits for cleanup and relaunch before the
        // checks run.
        manager().onAppStart().join()
        assertNull(dao.getById(old))
        assertFalse(oldFile.exists())
        assertEquals(RecordingStatus.FAILED, dao.getById(missed)!!.status)
        assertTrue(File(completed(pending).outputPath!!).length() > 0)
    }
}
