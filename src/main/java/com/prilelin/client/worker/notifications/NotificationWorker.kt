/*
 * Shows one notification per run from input data written by `ActivitiesWorker`: the id, title and
 * text, plus the activity id, activity type and notification type that are passed to the
 * `MainActivity` intent opened on tap. `doWork` reads the keys, and `showNotification` creates the
 * channel, builds the notification and posts it only when `POST_NOTIFICATIONS` is granted. The tag
 * and key constants are shared with `ActivitiesWorker`, which writes the same keys and cancels
 * pending work by the same tag.
 */
package com.prilelin.client.worker.notifications

import android.Manifest
import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.IconCompat
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.prilelin.client.R
import com.prilelin.client.domain.entities.ActivityType
import com.prilelin.client.domain.entities.NotificationType
import com.prilelin.client.main.MainActivity

class NotificationWorker(
    val context: Context,
    params: WorkerParameters
) : Worker(context, params) {

    /**
     * The key strings must match the ones `ActivitiesWorker` writes, or the values read here come
     * back null.
     */
    companion object {
        const val TAG_NOTIFICATION_WORKER = "tag:notification_worker"
        const val KEY_NOTIFICATION_ID = "key:notification_id"
        const val KEY_NOTIFICATION_TITLE = "key:notification_title"
        const val KEY_NOTIFICATION_TEXT = "key:notification_text"
        const val KEY_ACTIVITY_ID = "key:activity_id"
        const val KEY_ACTIVITY_TYPE = "key:activity_type"
        const val KEY_NOTIFICATION_TYPE = "key:notification_type"
        private const val CHANNEL_ID = "nimble_channel"
        private const val CHANNEL_NAME = "Nimble channel"
        /**
         * This id is used only when the input carries no notification id.
         */
        private const val DEFAULT_ID = 1000
    }

    @SuppressLint("NewApi")
    override fun doWork(): Result {
        showNotification(
            inputData.getInt(KEY_NOTIFICATION_ID, DEFAULT_ID),
            inputData.getString(KEY_NOTIFICATION_TITLE),
            inputData.getString(KEY_NOTIFICATION_TEXT),
            inputData.getString(KEY_ACTIVITY_ID),
            inputData.getString(KEY_ACTIVITY_TYPE),
            inputData.getString(KEY_NOTIFICATION_TYPE)
        )

        // Success is returned even when the permission check prevents anything from being posted,
        // so the work is not retried.
        return Result.success()
    }

    @SuppressLint("NewApi")
    private fun showNotification(
        notificationId: Int,
        notificationTitle: String?,
        notificationText: String?,
        activityId: String?,
        activityType: String?,
        notificationType: String?
    ) {
        val notificationManagerCompat = NotificationManagerCompat.from(context)
        val importance =
            NotificationManagerCompat.IMPORTANCE_HIGH

        // Creating the channel on every run is needed before posting. When the channel already
        // exists, Android keeps the user's importance settings for it.
        val channel = NotificationChannelCompat.Builder(CHANNEL_ID, importance)
            .setName(CHANNEL_NAME)
            .setLightColor(Color.BLUE)
            .build()

        notificationManagerCompat.createNotificationChannel(channel)
        // Using the notification id as the request code keeps different notifications' intents
        // apart, while `FLAG_UPDATE_CURRENT` refreshes the extras when the same id is reused. A
        // missing type is passed to `fromString` as an empty string.
        var builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setTicker(notificationTitle)
            .setContentTitle(notificationTitle)
            .setContentText(notificationText)
            .setAutoCancel(true)
            .setContentIntent(
                PendingIntent.getActivity(
                    context,
                    notificationId,
                    MainActivity.getActivityIntent(
                        context,
                        ActivityType.fromString(activityType ?: ""),
                        activityId,
                        NotificationType.fromString(notificationType ?: "")
                    ),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
        // The accent color and small icon are set only on API 23 and above, and the large icon
        // only on API 26 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder = builder
                .setColor(ContextCompat.getColor(context, R.color.color_logo))
                .setSmallIcon(
                    IconCompat.createWithResource(
                        context,
                        R.mipmap.square_transparent_blue
                    )
                )
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = builder
                .setLargeIcon(
                    BitmapFactory.decodeResource(
                        context.resources,
                        R.drawable.ic_onesignal_large_icon_default
                    )
                )
        }

        // Without the permission, the notification is silently skipped.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            notificationManagerCompat.notify(notificationId, builder.build())
        }
    }
}
