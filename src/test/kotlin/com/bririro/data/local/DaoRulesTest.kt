/*
 * Exercises the DAOs' SQL on an in-memory Room database built fresh for each test and closed
 * afterwards. It covers the single-active-provider rule, provider lookup by URL, user and MAC, the
 * time windows of both guide tables, reminder and recording queries, and reminder expiry. Each
 * test seeds rows directly, then checks the rows a query returns or a delete removes.
 */
package com.bririro.data.local

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.bririro.data.local.entity.EpgProgrammeEntity
import com.bririro.data.local.entity.ProgramEntity
import com.bririro.data.local.entity.ProgramReminderEntity
import com.bririro.data.local.entity.ProviderEntity
import com.bririro.data.local.entity.RecordingScheduleEntity
import com.bririro.domain.model.ProviderType
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the DAOs state in their SQL, on Room's real database. */
@RunWith(RobolectricTestRunner::class)
class DaoRulesTest {
    /**
     * Main-thread queries are allowed because the tests call the DAOs from runBlocking on the test
     * thread.
     */
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), AppDatabase::class.java)
        .allowMainThreadQueries()
        .build()

    @After
    fun close() = db.close()

    private fun provider(name: String, active: Boolean, url: String = "http://$name", user: String? = "u") =
        ProviderEntity(name = name, type = ProviderType.XTREAM_CODES, serverUrl = url, username = user, isActive = active)

    /**
     * Reads every row and filters in Kotlin, so it checks the stored flags rather than relying on
     * a DAO's own active query.
     */
    private suspend fun activeNames() = db.providerDao().getAllSync().filter { it.isActive }.map { it.name }

    @Test
    fun providerDaoKeepsAtMostOneActiveProvider() = runBlocking {
        val dao = db.providerDao()
        val a = dao.insert(provider("a", active = true))
        val b = dao.insert(provider("b", active = true))
        // Inserting a second active provider clears the first, so the newest active row wins.
        assertEquals(listOf("b"), activeNames())

        dao.update(dao.getById(a)!!.copy(isActive = true))
        assertEquals(listOf("a"), activeNames())
        // An inactive update leaves the active row alone.
        dao.update(dao.getById(b)!!.copy(name = "b2"))
        assertEquals(listOf("a"), activeNames())

        dao.setActive(b)
        assertEquals(listOf("b2"), activeNames())
        assertEquals("b2", dao.getActive().first()?.name)
        // An unknown id deactivates every row and activates none.
        dao.setActive(999)
        assertEquals(emptyList<String>(), activeNames())
    }

    @Test
    fun getByUrlAndUserMatchesAbsentUsernameAndMacAsEmpty() = runBlocking {
        val dao = db.providerDao()
        dao.insert(provider("m3u", active = false, url = "http://list", user = null))
        dao.insert(provider("xc", active = false, url = "http://panel", user = "alice"))

        // A provider stored with a null username is found when searching with an empty one.
        assertEquals("m3u", dao.getByUrlAndUser("http://list", "")?.name)
        assertEquals("xc", dao.getByUrlAndUser("http://panel", "alice")?.name)
        assertNull(dao.getByUrlAndUser("http://panel", ""))
        // A MAC given for a row that has none does not match, because the absent MAC is compared
        // as empty.
        assertNull(dao.getByUrlAndUser("http://panel", "alice", "00:1A:79:00:00:01"))
    }

    @Test
    fun guideWindowsIncludeProgrammesOverlappingTheirEdges() = runBlocking {
        val hour = 3_600_000L
        db.programDao().insertAll(
            listOf(
                ProgramEntity(providerId = 1, channelId = "news", title = "Ten", startTime = 10 * hour, endTime = 11 * hour),
                ProgramEntity(providerId = 1, channelId = "news", title = "Eleven", startTime = 11 * hour, endTime = 12 * hour)
            )
        )
        // The provider guide's end bound is strict: a program ending as the window starts is out.
        val programs = db.programDao().getForChannel(1, "news", 10 * hour + hour / 2, 12 * hour).first()
        // The window runs from 10:30 to 12:00. Ten (10 to 11) overlaps its start and Eleven lies
        // inside it, so both are returned.
        assertEquals(listOf("Ten", "Eleven"), programs.map { it.title })
        // The window runs from 11:00 to 12:00, and Ten ends exactly at 11:00, so it is left out.
        assertEquals(listOf("Eleven"), db.programDao().getForChannel(1, "news", 11 * hour, 12 * hour).first().map { it.title })

        // The XMLTV guide's bounds are inclusive on both edges.
        db.epgProgrammeDao().insertAll(
            listOf(
                EpgProgrammeEntity(sourceId = 7, channelId = "news.uk", startTimeUtc = 9 * hour, endTimeUtc = 10 * hour, title = "Nine"),
                EpgProgrammeEntity(sourceId = 7, channelId = "news.uk", startTimeUtc = 12 * hour, endTimeUtc = 13 * hour, title = "Noon"),
                EpgProgrammeEntity(sourceId = 7, channelId = "news.uk", startTimeUtc = 14 * hour, endTimeUtc = 15 * hour, title = "Two")
            )
        )
        // The window runs from 10:00 to 12:00. Nine ends at 10:00 and Noon starts at 12:00; both
        // sit on an edge and both are kept, while Two at 14:00 falls outside.
        assertEquals(
            listOf("Nine", "Noon"),
            db.epgProgrammeDao().getForChannel(7, "news.uk", 10 * hour, 12 * hour).map { it.title }
        )
    }

    @Test
    fun remindersAndRecordingsReturnWhatTheirQueriesSay() = runBlocking {
        val dao = db.programReminderDao()
        val now = 1_000_000L
        fun reminder(title: String, start: Long, fired: Boolean = false, lead: Int = 5) = ProgramReminderEntity(
            providerId = 1, channelId = "news", channelName = "News", programTitle = title,
            programStartTime = start, programEndTime = start + 60_000, reminderMinutesBefore = lead, reminderFired = fired
        )
        dao.insert(reminder("Later", now + 10))
        dao.insert(reminder("Fired", now + 20, fired = true))
        dao.insert(reminder("Started", now - 10))
        dao.insert(reminder("NoLead", now + 30, lead = -1))
        // Only Later is pending. Fired has already fired, Started began before now, and NoLead has
        // a negative lead.
        assertEquals(listOf("Later"), dao.getPendingActive(now).map { it.programTitle })

        dao.insert(reminder("Later", now + 10, lead = 15))
        // Deleting by channel, title and start removes every Later reminder, including the one
        // re-inserted with a 15-minute lead.
        dao.deleteByProgram(1, "news", "Later", now + 10)
        assertNull(dao.getByProgram(1, "news", "Later", now + 10))
        // The remaining rows end at now+60,020 (Fired), now+59,990 (Started) and now+60,030
        // (NoLead). Only the first two end before now+60,025, so 2 are deleted.
        assertEquals(2, dao.deleteExpired(now + 60_025))

        val recordings = db.recordingScheduleDao()
        val id = recordings.insert(
            RecordingScheduleEntity(providerId = 1, contentId = 5, contentName = "News", streamUrl = "http://s", startTimeMs = 1, endTimeMs = 2)
        )
        assertEquals("News", recordings.getById(id)?.contentName)
        // A recording row is readable by the id insert returned and is gone once deleted by that
        // id.
        recordings.delete(id)
        assertNull(recordings.getById(id))
    }
}
