/*
 * Shows the site in a WebView, with a progress bar that the web client shows and hides around page
 * loads. onCreate subscribes to a messaging topic and picks the start page. That page is a
 * notification's "url" extra when it points at the same host over http or https, and the default
 * otherwise. It then wires the views, configures and loads the WebView, and asks for notification
 * permission. The back key steps through WebView history before leaving the activity.
 */
package lt.norveto.jonavosinios

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ProgressBar
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.ktx.messaging

class MainActivity : AppCompatActivity() {
    private lateinit var loader: ProgressBar
    private lateinit var main_view: WebView
    /**
     * Default start page. Its host is also the reference that isSiteUrl checks against, and
     * isSiteUrl reads it before any extra replaces it.
     */
    private var URL = "https://www.jonavoszinios.lt"

    /**
     * Registered as a field because registerForActivityResult must be called before the activity
     * starts; the grant or denial is not acted on.
     */
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        Firebase.messaging.subscribeToTopic(getString(R.string.default_notification_channel_id))
            .addOnCompleteListener { task ->
                var msg = "Subscribed"
                if (!task.isSuccessful) {
                    msg = "Subscribe failed"
                }
                Log.d("Jonavos Žinios", msg)
            }
        if (intent.hasExtra("url")) {
            val extraUrl = intent.getStringExtra("url")
            // A null, foreign or non-web link is ignored, and the default page loads instead.
            if (extraUrl != null && isSiteUrl(extraUrl)) {
                URL = extraUrl
            }
        }
        // initView must run first, because initWeb and hideLoader touch the lateinit views and
        // would throw before it.
        initView()
        initWeb()
        hideLoader()
        askNotificationPermission()
    }

    private fun isSiteUrl(url: String): Boolean {
        val uri = Uri.parse(url)
        val scheme = uri.scheme?.lowercase()
        val host = uri.host ?: return false
        return (scheme == "https" || scheme == "http") &&
            host.equals(Uri.parse(URL).host, ignoreCase = true)
    }

    private fun initView() {
        main_view = findViewById(R.id.main_view)
        loader = findViewById(R.id.loading)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initWeb() {
        main_view.settings.javaScriptEnabled = true
        main_view.settings.domStorageEnabled = true
        main_view.settings.cacheMode = WebSettings.LOAD_DEFAULT
        main_view.settings.loadWithOverviewMode = true
        main_view.settings.allowFileAccess = true
        main_view.settings.useWideViewPort = true
        main_view.settings.builtInZoomControls = true
        main_view.settings.displayZoomControls = false
        val client = CustomWebViewClient()
        client.setActivity(this)
        client.setMainActivity(this)
        main_view.webViewClient = client
        main_view.loadUrl(URL)
    }
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // When there is no page to go back to, the key falls through to the default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            if (main_view.canGoBack()) {
                main_view.goBack()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    fun showLoader() {
        loader.visibility = View.VISIBLE
    }

    fun hideLoader() {
        loader.visibility = View.GONE
    }

    fun setLoaderProgress(progress: Int) {
        loader.progress = progress
    }

    private fun askNotificationPermission() {
        // This is only necessary for API level >= 33 (TIRAMISU)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                // Directly ask for the permission
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }
}
