/*
 * Builds and posts the notification for a due program reminder, on a high-importance channel.
 */
package com.bririro.data.manager.reminder

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import com.bririro.app.R
import com.bririro.data.local.entity.ProgramReminderEntity

/** Posts a program reminder's notification on its own notification channel. */
class ProgramReminderNotifier(private val context: Context) {
    private val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    fun notify(reminder: ProgramReminderEntity) {
        // Creating a channel with an id that already exists does not add a second channel, so this
        // can run before every post.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, context.getString(R.string.epg_reminder_channel), NotificationManager.IMPORTANCE_HIGH)
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle(reminder.programTitle)
            .setContentText(context.getString(R.string.epg_reminder_text, reminder.channelName))
            .setAutoCancel(true)
            .build()
        // The reminder's id is the notification id, so posting the same reminder again replaces
        // its notification.
        manager.notify(reminder.id.toInt(), notification)
    }

    private companion object {
        const val CHANNEL_ID = "program_reminders"
    }
}
