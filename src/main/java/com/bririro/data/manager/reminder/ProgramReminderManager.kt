/*
 * Turns program reminders into one-time WorkManager jobs. Each reminder is saved first, so its
 * generated id can name a unique work item and travel in the work's input. When the work runs, the
 * worker reloads the row by that id, notifies once and marks the row fired. The boot receiver
 * enqueues the pending rows again. Unique names with REPLACE make a second enqueue of the same
 * reminder replace its earlier work rather than add another.
 */
package com.bririro.data.manager.reminder

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.bririro.app.BririroApplication
import com.bririro.data.local.dao.ProgramReminderDao
import com.bririro.data.local.entity.ProgramReminderEntity
import com.bririro.domain.model.Program
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Stores program reminders and schedules each one's notification through WorkManager. */
class ProgramReminderManager(private val context: Context, private val dao: ProgramReminderDao) {

    /**
     * A reminder is matched on provider, channel, title and start time, the same key that
     * cancelReminder deletes by.
     */
    suspend fun isScheduled(providerId: Long, channelId: String, program: Program): Boolean =
        dao.getByProgram(providerId, channelId, program.title, program.startTime) != null

    suspend fun scheduleReminder(providerId: Long, channelId: String, channelName: String, program: Program) {
        val entity = ProgramReminderEntity(
            providerId = providerId, channelId = channelId, channelName = channelName, programTitle = program.title,
            programStartTime = program.startTime, programEndTime = program.endTime
        )
        enqueue(entity.copy(id = dao.insert(entity)))
    }

    suspend fun cancelReminder(providerId: Long, channelId: String, programTitle: String, programStartTime: Long) {
        // The row is read before it is deleted because the work name needs its id.
        dao.getByProgram(providerId, channelId, programTitle, programStartTime)?.let { WorkManager.getInstance(context).cancelUniqueWork(workName(it.id)) }
        dao.deleteByProgram(providerId, channelId, programTitle, programStartTime)
    }

    /** Enqueues every pending reminder again (after a reboot). */
    suspend fun rescheduleAll() = dao.getPendingActive().forEach { enqueue(it) }

    private fun enqueue(reminder: ProgramReminderEntity) {
        // Example: a program starting 30 minutes from now, with a 10-minute lead, gives a
        // 20-minute delay. A negative result is clamped to 0 later, so a late reminder fires at
        // once.
        val delayMs = reminder.programStartTime - reminder.reminderMinutesBefore * 60_000L - System.currentTimeMillis()
        val request = OneTimeWorkRequestBuilder<ProgramReminderWorker>()
            .setInitialDelay(delayMs.coerceAtLeast(0L), TimeUnit.MILLISECONDS)
            .setInputData(workDataOf(KEY_REMINDER_ID to reminder.id))
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(workName(reminder.id), ExistingWorkPolicy.REPLACE, request)
    }

    private fun workName(id: Long) = "program_reminder_$id"

    companion object {
        const val KEY_REMINDER_ID = "reminder_id"
    }
}

/** Posts the reminder's notification when it is due and marks it fired. */
class ProgramReminderWorker(
    context: Context,
    params: WorkerParameters,
    private val dao: ProgramReminderDao,
    private val notifier: ProgramReminderNotifier
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // A row that no longer exists, such as a cancelled reminder, ends as success, so
        // WorkManager does not retry.
        val reminder = dao.getById(inputData.getLong(ProgramReminderManager.KEY_REMINDER_ID, 0L)) ?: return Result.success()
        // The fired flag stops a second run for the same reminder from notifying twice.
        if (!reminder.reminderFired) {
            notifier.notify(reminder)
            dao.update(reminder.copy(reminderFired = true))
        }
        return Result.success()
    }
}

/** Enqueues the pending reminders again after the device boots. */
class ProgramReminderBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        // goAsync keeps the broadcast alive after onReceive returns. Calling finish in finally
        // releases it even if rescheduling throws.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try { (context.applicationContext as BririroApplication).programReminderManager.rescheduleAll() } finally { pending.finish() }
        }
    }
}
