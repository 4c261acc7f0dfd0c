/*
 * Robolectric tests drive MainActivity through its lifecycle. They check that it opens the news
 * site in its WebView, limits the "url" extra to pages on the site's host, sends links to other
 * hosts to another app, walks back through WebView history and asks for notification permission.
 * Every test builds a fresh activity with start(), after the @Before hook has started Firebase,
 * and reads its views through the web() and loader() extensions.
 */
package lt.norveto.jonavosinios

import android.Manifest
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import com.google.firebase.provider.FirebaseInitProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Expected default page, compared exactly with lastLoadedUrl, and the prefix for every on-site
     * page the tests build.
     */
    private val site = "https://www.jonavoszinios.lt"

    @Before
    fun startFirebase() {
        // Android's part at process start: the manifest's provider starts FirebaseApp.
        Robolectric.setupContentProvider(
            FirebaseInitProvider::class.java, "lt.norveto.jonavosinios.firebaseinitprovider")
    }

    /**
     * setup() runs the activity up to resumed, so the first page load has already been requested
     * when it returns; the default Intent carries no "url" extra.
     */
    private fun start(intent: Intent = Intent()) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    private fun MainActivity.web() = findViewById<WebView>(R.id.main_view)

    private fun MainActivity.loader() = findViewById<ProgressBar>(R.id.loading)

    @Test
    fun startLoadsTheSiteWithJavaScriptAndHidesTheLoader() {
        val activity = start()
        val web = activity.web()
        assertEquals(site, shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled)
        assertTrue(web.settings.domStorageEnabled)
        // After start the loader is expected to be hidden.
        assertEquals(View.GONE, activity.loader().visibility)
    }

    @Test
    fun urlExtraOpensOnlyPagesOnTheSiteHost() {
        val page = "$site/naujienos/1"
        // An on-site page such as "$site/naujienos/1" is loaded as given.
        assertEquals(page, shadowOf(start(Intent().putExtra("url", page)).web()).lastLoadedUrl)
        val other = Intent().putExtra("url", "https://example.com/naujienos/1")
        // The same path on example.com falls back to the site root instead.
        assertEquals(site, shadowOf(start(other).web()).lastLoadedUrl)
    }

    @Test
    fun siteLinksStayInTheWebViewAndOtherHostsOpenElsewhere() {
        val activity = start()
        val web = activity.web()
        val client = shadowOf(web).webViewClient

        // False means the WebView loads the link itself, so the loader shows until onPageFinished
        // hides it again.
        assertFalse(client.shouldOverrideUrlLoading(web, "$site/kita"))
        assertEquals(View.VISIBLE, activity.loader().visibility)
        client.onPageFinished(web, "$site/kita")
        assertEquals(View.GONE, activity.loader().visibility)

        // True means the activity took the link itself, by starting an ACTION_VIEW intent whose
        // data is the link.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://example.com/"))
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://example.com/", opened.dataString)

        // A link that no installed app opens is dropped, not a crash.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        // With checkActivities(true), starting an intent that no activity resolves throws, so this
        // checks the link is still reported as handled.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://example.com/"))
    }

    @Test
    fun backWalksTheWebViewHistoryThenFinishes() {
        val activity = start()
        val web = activity.web()
        // Two entries, with /b current: the first back goes to /a, and the second finds no history
        // left, so the activity finishes.
        shadowOf(web).pushEntryToHistory("$site/a")
        shadowOf(web).pushEntryToHistory("$site/b")
        back(activity)
        assertEquals("$site/a", web.url)
        assertFalse(activity.isFinishing)
        back(activity)
        assertTrue(activity.isFinishing)
    }

    /**
     * Sends both halves of a key press, as a real back press does.
     */
    private fun back(activity: MainActivity) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }

    @Test
    fun asksForNotificationPermissionOnlyWhileMissing() {
        // A fresh app has not granted POST_NOTIFICATIONS, so the first start asks for exactly that
        // one permission.
        val asked = shadowOf(start()).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Once it is granted, a new activity requests nothing.
        assertNull(shadowOf(start()).lastRequestedPermission)
    }
}
