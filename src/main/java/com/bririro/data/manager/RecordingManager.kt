/*
 * Schedules and performs live-stream recordings. A request is checked against overlapping active
 * rows and saved padded into recording_schedules. Then one coroutine per row waits for its start
 * and copies the HTTP stream until the end time, into a document in the picked folder or a file
 * under outputDir. It then sets COMPLETED or FAILED and inserts the next occurrence of daily or
 * weekly rows. The row's status is the shared state: stop sets CANCELLED and cancels the job, and
 * the coroutine writes its result only while the row still says RECORDING.
 */
package com.bririro.data.manager

import android.content.ContentResolver
import android.net.Uri
import android.provider.DocumentsContract
import com.bririro.data.local.dao.RecordingScheduleDao
import com.bririro.data.local.entity.RecordingScheduleEntity
import com.bririro.data.repository.PreferencesRepository
import com.bririro.domain.model.RecordingItem
import com.bririro.domain.model.RecordingRecurrence
import com.bririro.domain.model.RecordingRequest
import com.bririro.domain.model.RecordingStatus
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request

/** The outcome of a schedule request: saved, or refused because other recordings overlap it. */
sealed class RecordingResult {
    /**
     * Holds the saved row, whose start and end are already padded.
     */
    data class Scheduled(val item: RecordingItem) : RecordingResult()
    /**
     * Lists the overlapping active recordings; nothing was saved.
     */
    data class Conflict(val conflicts: List<RecordingItem>) : RecordingResult()
}

/**
 * Records live streams as Settings › Recording asks: writes the stream's bytes for the programme's
 * span widened by the padding, to a file named by the pattern in the picked folder (a document
 * tree) or under [outputDir], keeping each schedule and its status in `recording_schedules`.
 */
class RecordingManager(
    private val dao: RecordingScheduleDao,
    private val httpClient: OkHttpClient,
    private val outputDir: File,
    private val resolver: ContentResolver,
    private val preferences: PreferencesRepository,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
) {
    /**
     * Recording coroutines keyed by row id, so stop can find and cancel the one for a row.
     */
    private val jobs = mutableMapOf<Long, Job>()

    fun observeRecordings(): Flow<List<RecordingItem>> = dao.observeAll().map { list -> list.map { it.toItem() } }

    /** Scheduled or running recordings that overlap [startMs, endMs) widened by the padding. */
    suspend fun findConflicts(startMs: Long, endMs: Long): List<RecordingItem> {
        // Example: with 5 minutes of padding, a request for 20:00–21:00 is matched against
        // 19:55–21:05. Stored rows are already padded, so their spans are compared as saved.
        val padding = paddingMs()
        return dao.getOverlapping(startMs - padding, endMs + padding, ACTIVE).map { it.toItem() }
    }

    /**
     * Reads the padding setting once, in minutes, and converts it: 5 becomes 300,000 ms.
     */
    private suspend fun paddingMs() = TimeUnit.MINUTES.toMillis(preferences.observeRecordingPadding().first().toLong())

    suspend fun getConflictingRecordings(startTimeMs: Long, endTimeMs: Long, providerId: Long) = findConflicts(startTimeMs, endTimeMs)

    /**
     * Saves [request] with its span padded, unless the recordings overlapping it already reach the
     * concurrency setting (or [keepConflicts]), and records it when its time comes.
     */
    suspend fun schedule(request: RecordingRequest, keepConflicts: Boolean = false): RecordingResult {
        val conflicts = findConflicts(request.startTimeMs, request.endTimeMs)
        // Example: with concurrency 2, two overlapping active rows refuse the request, while a
        // single one lets it through. keepConflicts saves regardless of the count.
        if (conflicts.size >= preferences.observeRecordingConcurrency().first() && !keepConflicts) return RecordingResult.Conflict(conflicts)
        val padding = paddingMs()
        // The padded span is what gets saved, so the recording starts early and ends late by the
        // padding, and later conflict checks see the padded span.
        val entity = with(request) {
            RecordingScheduleEntity(
                providerId = providerId, contentId = contentId, contentName = contentName, streamUrl = streamUrl,
                startTimeMs = startTimeMs - padding, endTimeMs = endTimeMs + padding, programTitle = programTitle, recurrence = recurrence
            )
        }
        // insert returns the generated id, which launch needs to key the job and the row updates.
        val saved = entity.copy(id = dao.insert(entity))
        launch(saved)
        return RecordingResult.Scheduled(saved.toItem())
    }

    suspend fun stop(id: Long) {
        jobs.remove(id)?.cancel()
        // Only waiting or running rows become CANCELLED; COMPLETED or FAILED rows keep their
        // status.
        dao.getById(id)?.let { if (it.status == RecordingStatus.RECORDING || it.status == RecordingStatus.SCHEDULED) dao.update(it.copy(status = RecordingStatus.CANCELLED)) }
    }

    /**
     * At the app's start: completed recordings past retention go, and schedules whose end is still
     * ahead are launched again (those already past are marked failed).
     */
    fun onAppStart() = scope.launch {
        deleteExpired()
        // This reads one snapshot of SCHEDULED rows. A row whose start has passed but whose end
        // has not records at once, for the remaining time.
        dao.observeByStatus(RecordingStatus.SCHEDULED.name).first().forEach {
            if (it.endTimeMs > System.currentTimeMillis()) launch(it) else dao.update(it.copy(status = RecordingStatus.FAILED))
        }
    }

    /** Deletes completed recordings that ended more than the retention setting's days ago, with their files (0 keeps all). */
    private suspend fun deleteExpired() {
        val days = preferences.observeRecordingRetention().first()
        // Zero keeps every recording.
        if (days == 0) return
        // Example: 7 days puts the cutoff 604,800,000 ms before now. A completed row that ended
        // before the cutoff is removed together with its file.
        val before = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days.toLong())
        dao.observeByStatus(RecordingStatus.COMPLETED.name).first().filter { it.endTimeMs < before }.forEach { old ->
            old.outputPath?.let { deleteRecordingFile(resolver, it) }
            dao.delete(old.id)
        }
    }

    /** The pattern's {channel}, {title} and {date} filled in, characters a file name cannot hold replaced; `.ts` after. */
    private suspend fun fileName(schedule: RecordingScheduleEntity): String {
        // Formatted in the device's default time zone.
        val date = SimpleDateFormat("yyyy-MM-dd_HHmm", Locale.US).format(Date(schedule.startTimeMs))
        // The placeholders are filled first, then path separators, reserved characters and control
        // characters become underscores. A channel named A/B with no title and the pattern {title}
        // gives A_B.ts.
        return preferences.observeRecordingPattern().first()
            .replace("{channel}", schedule.contentName)
            .replace("{title}", schedule.programTitle ?: schedule.contentName)
            .replace("{date}", date)
            .replace(Regex("[\\\\/:*?\"<>|\\x00-\\x1f]"), "_") + ".ts"
    }

    private fun launch(schedule: RecordingScheduleEntity) {
        jobs[schedule.id] = scope.launch {
            // A start already past gives a non-positive delay, which returns at once.
            delay(schedule.startTimeMs - System.currentTimeMillis())
            val name = fileName(schedule)
            val folder = preferences.observeRecordingFolder().first()
            // A picked folder is a document tree: the recording is a new document under it.
            val document = runCatching {
                folder.takeIf { it.isNotEmpty() }?.let { Uri.parse(it) }?.let { tree ->
                    DocumentsContract.createDocument(resolver, DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree)), "video/mp2t", name)!!
                }
            }
            val file = File(outputDir, name)
            // The row turns RECORDING and gets its output path before any byte is read.
            dao.update(schedule.copy(status = RecordingStatus.RECORDING, outputPath = document.getOrNull()?.toString() ?: file.path))
            var written = 0L
            val done = runCatching {
                val target = document.getOrThrow()
                if (target == null) outputDir.mkdirs()
                val call = httpClient.newCall(Request.Builder().url(schedule.streamUrl).build())
                // The call timeout covers the whole call, including reading the body, and is set
                // to the time left until the end.
                call.timeout().timeout(schedule.endTimeMs - System.currentTimeMillis(), TimeUnit.MILLISECONDS)
                call.execute().use { response ->
                    check(response.isSuccessful) { "HTTP ${response.code}" }
                    val input = response.body!!.byteStream()
                    (target?.let { resolver.openOutputStream(it)!! } ?: file.outputStream()).use { out ->
                        val buffer = ByteArray(64 * 1024)
                        // The loop stops at the end time, on cancellation, or at end of stream.
                        // The end time is checked only between reads.
                        while (isActive && System.currentTimeMillis() < schedule.endTimeMs) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            out.write(buffer, 0, n)
                            written += n
                        }
                    }
                }
            }
            // A deleted row, or one that stop has marked CANCELLED, ends here with no result and
            // no next occurrence.
            val current = dao.getById(schedule.id) ?: return@launch
            if (current.status != RecordingStatus.RECORDING) return@launch
            // Any bytes written count as COMPLETED even if the stream then failed; a failure
            // reason is kept only when nothing was written.
            dao.update(
                current.copy(
                    status = if (done.isSuccess || written > 0) RecordingStatus.COMPLETED else RecordingStatus.FAILED,
                    failureReason = done.exceptionOrNull()?.takeIf { written == 0L }?.message
                )
            )
            deleteExpired()
            // Daily and weekly rows shift the already padded span by one or seven days, so padding
            // is not added twice.
            val period = when (schedule.recurrence) {
                RecordingRecurrence.DAILY -> TimeUnit.DAYS.toMillis(1)
                RecordingRecurrence.WEEKLY -> TimeUnit.DAYS.toMillis(7)
                RecordingRecurrence.NONE -> return@launch
            }
            // id 0 makes insert create a new row, leaving the finished one as history.
            val next = schedule.copy(id = 0L, startTimeMs = schedule.startTimeMs + period, endTimeMs = schedule.endTimeMs + period,
                status = RecordingStatus.SCHEDULED, outputPath = null)
            launch(next.copy(id = dao.insert(next)))
        }
    }

    private fun RecordingScheduleEntity.toItem() = RecordingItem(
        id, providerId, contentId, contentName, streamUrl, startTimeMs, endTimeMs, programTitle, recurrence, status, outputPath, failureReason
    )

    private companion object {
        // Status names, as the DAO's status filters take them.
        val ACTIVE = listOf(RecordingStatus.SCHEDULED.name, RecordingStatus.RECORDING.name)
    }
}

/** Deletes a recording's file: a document in a picked folder (a content URI) or a plain file. */
fun deleteRecordingFile(resolver: ContentResolver, path: String) {
    // Paths starting with content: are the document URIs written by launch; any other path is a
    // file. A failure of either delete is ignored.
    runCatching { if (path.startsWith("content:")) DocumentsContract.deleteDocument(resolver, Uri.parse(path)) else File(path).delete() }
}
