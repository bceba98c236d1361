package com.lanvobex.autopan

import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * Starts the app under Robolectric, Android's stand-in here, from the launcher intent as Android
 * does, and prints what its WebView loads. Not a test: run it with `mvn test -Dtest=Launcher`.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // This is the intent a launcher sends, taken from the manifest's launcher activity. It is
        // null if the manifest declares none.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val webView = shadowOf(activity.findViewById<WebView>(R.id.webview))
        println("${activity.title}: ${webView.lastLoadedUrl}")
        // Five seconds of main-looper time covers the delay before the app swaps its first page
        // for the next one, so the second print shows the page loaded after that delay.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        println("${activity.title}: ${webView.lastLoadedUrl}")
    }
}
