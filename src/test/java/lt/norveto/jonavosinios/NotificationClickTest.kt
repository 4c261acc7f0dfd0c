/*
 * Robolectric tests feed NotificationClick, a Firebase messaging service, RemoteMessage bundles
 * built the way FCM builds them, then read the notifications posted through the shadow
 * NotificationManager. JUnit makes a new instance for each test, so each test gets its own service
 * and starts with no notifications posted.
 */
package lt.norveto.jonavosinios

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationClickTest {
    private val service = Robolectric.buildService(NotificationClick::class.java).create().get()
    private val manager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    // What FCM hands the service for a notification message.
    private fun receive(title: String?, body: String?, url: String? = null, notification: Boolean = true) {
        val bundle = Bundle()
        // The "gcm.n.e" flag marks the bundle as a notification message; without it the message is
        // data-only.
        if (notification) bundle.putString("gcm.n.e", "1")
        title?.let { bundle.putString("gcm.n.title", it) }
        body?.let { bundle.putString("gcm.n.body", it) }
        // The page link travels as a plain data key, outside the gcm.n fields.
        url?.let { bundle.putString("url", it) }
        service.onMessageReceived(RemoteMessage(bundle))
    }

    private fun posted() = shadowOf(manager).allNotifications

    /**
     * Unwraps the content PendingIntent to the Intent a tap would launch.
     */
    private fun Notification.tap() = shadowOf(contentIntent).savedIntent

    @Test
    fun messageShowsANotificationThatOpensItsPage() {
        // FCM finds the app's service through the manifest's intent filter.
        val event = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(service.packageName)
        assertEquals(NotificationClick::class.java.name,
            service.packageManager.resolveService(event, 0)?.serviceInfo?.name)

        receive("Pirma", "Tekstas", "https://www.jonavoszinios.lt/1")
        // single() fails unless exactly one notification has been posted.
        val shown = posted().single()
        val extras = shown.extras
        assertEquals("Pirma", extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Tekstas", extras.getString(Notification.EXTRA_TEXT))
        val channel = service.getString(R.string.default_notification_channel_id)
        assertEquals(channel, shown.channelId)
        // The service must also create the channel, or getNotificationChannel returns null.
        assertNotNull(manager.getNotificationChannel(channel))
        assertEquals(MainActivity::class.java.name, shown.tap().component?.className)
        assertEquals("https://www.jonavoszinios.lt/1", shown.tap().getStringExtra("url"))

        receive("Antra", "Tekstas", "https://www.jonavoszinios.lt/2")
        // After a second message there is still only one notification, carrying the newest link,
        // so a new message replaces the old one.
        assertEquals("https://www.jonavoszinios.lt/2", posted().single().tap().getStringExtra("url"))
    }

    @Test
    fun titleOnlyMessagesShowAndDataOnlyMessagesDoNot() {
        // A data-only message posts nothing, even when it carries a link.
        receive(null, null, "https://www.jonavoszinios.lt/1", notification = false)
        assertTrue(posted().isEmpty())
        // A title alone is enough to post a notification.
        receive("Tik antraštė", null)
        assertEquals("Tik antraštė", posted().single().extras.getString(Notification.EXTRA_TITLE))
        // A body alone also posts, again replacing the previous notification.
        receive(null, "Tik tekstas")
        assertEquals("Tik tekstas", posted().single().extras.getString(Notification.EXTRA_TEXT))
    }
}
