package lt.norveto.jonavosinios

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Setters must be called before loading starts, since the callbacks read these lateinit fields.
 */
class CustomWebViewClient : WebViewClient() {

    private lateinit var context: Context
    private lateinit var mainActivity: MainActivity
    override fun onPageFinished(view: WebView, url: String) {
        mainActivity.hideLoader()
    }
    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        // Only this exact host stays in the WebView (false). Any other host, or no host at all, is
        // handed to another app (true), or dropped when no app opens it.
        val host = Uri.parse(url).host
        if (host == "www.jonavoszinios.lt") { //main url here, other hosts open externally
            mainActivity.showLoader()
            return false
        }
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
        }
        return true
    }

    fun setActivity(context: Context) {
        this.context = context
    }

    fun setMainActivity(mainActivity: MainActivity) {
        this.mainActivity = mainActivity
    }
}
