package com.bririro.data.manager

import com.bririro.data.local.dao.RecordingScheduleDao
import com.bririro.data.local.entity.RecordingScheduleEntity
import com.bririro.domain.model.RecordingItem
import com.bririro.domain.model.RecordingRecurrence
import com.bririro.domain.model.RecordingRequest
import com.bririro.domain.model.RecordingStatus
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request

/** The outcome of a schedule request: saved, or refused because other recordings overlap it. */
sealed class RecordingResult {
    data class Scheduled(val item: RecordingItem) : RecordingResult()
    data class Conflict(val conflicts: List<RecordingItem>) : RecordingResult()
}

/**
 * Records live streams: writes the stream's bytes to a file under [outputDir] for the programme's
 * span, keeping each schedule and its status in `recording_schedules`.
 */
class RecordingManager(
    private val dao: RecordingScheduleDao,
    private val httpClient: OkHttpClient,
    private val outputDir: File,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
) {
    private val jobs = mutableMapOf<Long, Job>()

    fun observeRecordings(): Flow<List<RecordingItem>> = dao.observeAll().map { list -> list.map { it.toItem() } }

    /** Scheduled or running recordings that overlap [startMs, endMs). */
    suspend fun findConflicts(startMs: Long, endMs: Long): List<RecordingItem> =
        dao.getOverlapping(startMs, endMs, ACTIVE).map { it.toItem() }

    suspend fun getConflictingRecordings(startTimeMs: Long, endTimeMs: Long, providerId: Long) = findConflicts(startTimeMs, endTimeMs)

    /** Saves [request] unless it overlaps another recording (or [keepConflicts]), and records it when its time comes. */
    suspend fun schedule(request: RecordingRequest, keepConflicts: Boolean = false): RecordingResult {
        val conflicts = findConflicts(request.startTimeMs, request.endTimeMs)
        if (conflicts.isNotEmpty() && !keepConflicts) return RecordingResult.Conflict(conflicts)
        val entity = with(request) {
            RecordingScheduleEntity(
                providerId = providerId, contentId = contentId, contentName = contentName, streamUrl = streamUrl,
                startTimeMs = startTimeMs, endTimeMs = endTimeMs, programTitle = programTitle, recurrence = recurrence
            )
        }
        val saved = entity.copy(id = dao.insert(entity))
        launch(saved)
        return RecordingResult.Scheduled(saved.toItem())
    }

    suspend fun stop(id: Long) {
        jobs.remove(id)?.cancel()
        dao.getById(id)?.let { if (it.status == RecordingStatus.RECORDING || it.status == RecordingStatus.SCHEDULED) dao.update(it.copy(status = RecordingStatus.CANCELLED)) }
    }

    private fun launch(schedule: RecordingScheduleEntity) {
        jobs[schedule.id] = scope.launch {
            delay(schedule.startTimeMs - System.currentTimeMillis())
            val file = File(outputDir, "recording-${schedule.id}.ts")
            dao.update(schedule.copy(status = RecordingStatus.RECORDING, outputPath = file.path))
            val done = runCatching {
                outputDir.mkdirs()
                val call = httpClient.newCall(Request.Builder().url(schedule.streamUrl).build())
                call.timeout().timeout(schedule.endTimeMs - System.currentTimeMillis(), TimeUnit.MILLISECONDS)
                call.execute().use { response ->
                    check(response.isSuccessful) { "HTTP ${response.code}" }
                    val input = response.body!!.byteStream()
                    file.outputStream().use { out ->
                        val buffer = ByteArray(64 * 1024)
                        while (isActive && System.currentTimeMillis() < schedule.endTimeMs) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            out.write(buffer, 0, n)
                        }
                    }
                }
            }
            val current = dao.getById(schedule.id) ?: return@launch
            if (current.status != RecordingStatus.RECORDING) return@launch
            dao.update(
                current.copy(
                    status = if (done.isSuccess || file.length() > 0) RecordingStatus.COMPLETED else RecordingStatus.FAILED,
                    failureReason = done.exceptionOrNull()?.takeIf { file.length() == 0L }?.message
                )
            )
            val period = when (schedule.recurrence) {
                RecordingRecurrence.DAILY -> TimeUnit.DAYS.toMillis(1)
                RecordingRecurrence.WEEKLY -> TimeUnit.DAYS.toMillis(7)
                RecordingRecurrence.NONE -> return@launch
            }
            val next = schedule.copy(id = 0L, startTimeMs = schedule.startTimeMs + period, endTimeMs = schedule.endTimeMs + period,
                status = RecordingStatus.SCHEDULED, outputPath = null)
            launch(next.copy(id = dao.insert(next)))
        }
    }

    private fun RecordingScheduleEntity.toItem() = RecordingItem(
        id, providerId, contentId, contentName, streamUrl, startTimeMs, endTimeMs, programTitle, recurrence, status, outputPath, failureReason
    )

    private companion object {
        val ACTIVE = listOf(RecordingStatus.SCHEDULED.name, RecordingStatus.RECORDING.name)
    }
}
