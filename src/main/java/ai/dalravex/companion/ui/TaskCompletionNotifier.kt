package ai.dalravex.companion.ui

import ai.dalravex.companion.MainActivity
import ai.dalravex.companion.R
import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build

class TaskCompletionNotifier(private val context: Context) {
    private val notificationManager: NotificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Creating a channel whose id already exists does not change its importance; only the name and
     * description are updated.
     */
    init {
        val channel = NotificationChannel(
            TASK_NOTIFICATION_CHANNEL_ID,
            "Task alerts",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "Prominent alerts when a DalraVex task finishes."
            enableVibration(true)
        }
        notificationManager.createNotificationChannel(channel)
    }

    fun notifyTaskComplete(runId: String, backendKey: String, title: String, message: String) {
        // Without the permission, the alert is dropped silently.
        if (!canPostNotifications()) return

        val openTask = Intent(
            Intent.ACTION_VIEW,
            Uri.Builder()
                .scheme("dalravex")
                .authority("task")
                .appendQueryParameter("runId", runId)
                .appendQueryParameter("backend", backendKey)
                .build(),
            context,
            MainActivity::class.java,
        ).apply {
            // Brings an existing MainActivity to the top instead of stacking a new one.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Using the run id hash as the request code keeps PendingIntents for different runs apart;
        // FLAG_UPDATE_CURRENT refreshes the data when the same run posts again.
        val pendingIntent = PendingIntent.getActivity(
            context,
            runId.hashCode(),
            openTask,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notificationMessage = message.toNotificationPreview()
        val notification = Notification.Builder(context, TASK_NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_dalravex_task)
            .setContentTitle(title)
            .setContentText(notificationMessage)
            .setStyle(Notification.BigTextStyle().bigText(notificationMessage))
            .setContentIntent(pendingIntent)
            .setCategory(Notification.CATEGORY_STATUS)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .build()
        notificationManager.notify(runId.hashCode(), notification)
    }

    /**
     * Below API 33, posting needs no runtime permission.
     */
    private fun canPostNotifications(): Boolean {
        return Build.VERSION.SDK_INT < 33 ||
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
    }
}
