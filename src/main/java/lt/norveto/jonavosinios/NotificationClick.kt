/*
 * Turns incoming Firebase messages that carry a notification payload into a system notification.
 * Tapping that notification starts MainActivity and passes the message's data "url" as an extra,
 * which MainActivity accepts only for its own site. sendNotification builds the intent and wraps
 * it in an immutable PendingIntent. It makes sure the channel exists on Oreo and later, then posts
 * the notification.
 */
package lt.norveto.jonavosinios

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class NotificationClick : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        super.onNewToken(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {

        // Data-only messages are ignored. A missing title or body is left out of the notification.
        if (message.notification != null) {
            val body = message.notification!!.body
            val title = message.notification!!.title
            val frontUrl = message.data["url"]
            sendNotification(body,title, frontUrl)
        }
    }
    /**
     * Serves as both the PendingIntent request code and the notification id. So each new message
     * replaces the previous notification and, through FLAG_UPDATE_CURRENT, the extras of its
     * pending intent.
     */
    val REQUEST_CODE = 99

    private fun sendNotification(messageBody: String?, title: String?, url: String?) {
        val channelId = getString(R.string.default_notification_channel_id)
        val intent = Intent(this, MainActivity::class.java)
        // Needed because the activity is started from this service's context rather than from an
        // activity.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        // Without a url MainActivity opens its default page
        if (url != null) {
            intent.putExtra("url", url)
        }
        val pendingIntent = PendingIntent.getActivity(
            this, REQUEST_CODE , intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val largeIconBitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_large)
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_small)
            .setLargeIcon(largeIconBitmap)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentTitle(title)
            .setContentText(messageBody)
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent)
        val notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id doubles as its visible name. Creating it again on every message with
            // the same values changes nothing.
            val channel = NotificationChannel(
                channelId,
                getString(R.string.default_notification_channel_id),
                NotificationManager.IMPORTANCE_DEFAULT
            )
            notificationManager.createNotificationChannel(channel)
        }

        notificationManager.notify(REQUEST_CODE, notificationBuilder.build())
    }
}
