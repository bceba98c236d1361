/*
 * Drives MainActivity from its launcher intent and checks each of its jobs: full-screen WebView
 * start, intro-to-map switching on time or error, handing non-web links to other apps, back
 * navigation, and the download flow. A download starts from the WebView's download listener, asks
 * in a confirm dialog, is enqueued with DownloadManager into public Downloads, and finishes
 * through a completion broadcast or the app's polling threads. It ends in a completion dialog
 * whose buttons open, share or locate the file. Every test gets a fresh storage root and an empty
 * FileProvider cache in @Before. @After fails any download still running and joins the polling
 * threads, so no test sees another's posts.
 */
package com.lanvobex.autopan

import android.Manifest
import android.app.DownloadManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.view.WindowInsetsController
import android.view.WindowManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The page loaded first; the tests below show it stays between 4 and 5 seconds before MAP replaces
 * it.
 */
private const val INTRO = "https://www.harbor-map.example/ship/map/images/szvfd.html"
/**
 * The page loaded after the intro delay, or on the first main-frame error for INTRO.
 */
private const val MAP = "https://www.harbor-map.example/ship/map/"
/**
 * Default download URL; its last path segment gives the saved name report.csv.
 */
private const val REPORT = "https://www.harbor-map.example/files/report.csv"

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private val webView get() = activity.findViewById<WebView>(R.id.webview)
    private val downloads get() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
    private val downloadManager get() = shadowOf(app.getSystemService(DownloadManager::class.java))

    /**
     * Captured when the test instance is built, before the activity starts, so any thread outside
     * this set was started during this test.
     */
    private val threadsBefore = Thread.getAllStackTraces().keys

    @Before
    fun startFromLauncher() {
        // The host's part: FileProvider's external-path resolves against the storage root that holds Downloads,
        // a new folder each test, while FileProvider keeps the roots it found first.
        ShadowEnvironment.setExternalStorageDirectory(downloads.parentFile!!.toPath())
        // sCache is a private static field read by name; clearing it makes FileProvider rebuild
        // its roots from the storage root just set.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
        // setup() runs create, start, resume and makes the activity visible, with the intent the
        // launcher would send.
        controller = Robolectric.buildActivity(
            MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)
        ).setup()
    }

    /** Ends what is still downloading, so that no polling thread outlives its test and posts into the next. */
    @After
    fun finishDownloads() {
        // Walks every id up to the last one handed out; getRequest gives null for ids with no
        // request, such as removed ones, hence the let. A failed status gives the polling a final
        // state to stop on.
        for (id in 0..lastId()) downloadManager.getRequest(id)?.let { shadowOf(it).setStatus(DownloadManager.STATUS_FAILED) }
        awaitWorkers()
    }

    /**
     * Threads started in this test and named Thread-N, the default name of an unnamed Java thread,
     * are joined for up to 20 seconds each. idle() then runs whatever they posted to the main
     * looper.
     */
    private fun awaitWorkers() {
        (Thread.getAllStackTraces().keys - threadsBefore).filter { it.name.matches(Regex("Thread-\\d+")) }.forEach { it.join(20_000) }
        idle()
    }

    /**
     * Runs every task already due on the main looper without moving its clock forward.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [check] holds, while the app's worker threads poll the download. */
    private fun <T> await(seconds: Int = 5, check: () -> T?): T {
        // Twenty tries per second at 50 ms each: the default 5 seconds gives 100 tries. The first
        // non-null result of check is returned; otherwise the test fails.
        repeat(seconds * 20) {
            idle()
            check()?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }

    /**
     * The most recently shown dialog, or null when none was ever shown.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog?
    private fun AlertDialog.title() = findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()
    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()
    /**
     * Matches only while the latest dialog is showing with this title, so a dismissed dialog with
     * the same title does not count.
     */
    private fun awaitDialog(title: String, seconds: Int = 5) = await(seconds) { dialog()?.takeIf { it.isShowing && it.title() == title } }

    private fun AlertDialog.click(label: String) {
        // single() needs exactly one of the three buttons to carry the label; no match or two
        // matches fail the test.
        listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE)
            .map { getButton(it) }.single { it.text == label }.performClick()
        idle()
    }

    private fun requestDownload(url: String = REPORT, disposition: String = "", mime: String = "text/csv"): AlertDialog {
        // Calls the listener as the WebView would on a download link; 10 is the content length.
        shadowOf(webView).downloadListener.onDownloadStart(url, "test-agent", disposition, mime, 10)
        idle()
        return dialog()!!.also { assertEquals("下载确认", it.title()) }
    }

    /**
     * Reads the name from the confirm message, the text after the save-as label up to the first
     * line break, in the layout asserted in the first download test.
     */
    private fun savedName(url: String, disposition: String = "", mime: String = "text/csv") =
        requestDownload(url, disposition, mime).message().substringAfter("保存为: ").substringBefore("\n")

    /**
     * queueCounter is a private static field of the shadow, read by name: the id the last enqueue
     * got.
     */
    private fun lastId() = ReflectionHelpers.getStaticField<Long>(ShadowDownloadManager::class.java, "queueCounter")
    private fun lastRequest() = downloadManager.getRequest(lastId())

    /** Does the device's download service's part: the file lands at the request's destination. */
    private fun deliver(request: DownloadManager.Request, status: Int? = DownloadManager.STATUS_SUCCESSFUL) {
        // Writes a fixed two-line CSV at the destination path; the share test reads these bytes
        // back through the content URI.
        File(shadowOf(request).destination.path!!).writeText("a,b\n1,2\n")
        // With null the record stays unfinished, so only a broadcast can complete it.
        status?.let { shadowOf(request).setStatus(it) }
    }

    private fun completeDownload(url: String = REPORT): AlertDialog {
        requestDownload(url).click("确认下载")
        deliver(lastRequest())
        return awaitDialog("下载完成")
    }

    /**
     * A main-frame GET for the given URL, as the newer onReceivedError overload expects.
     */
    private fun errorRequest(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Takes the next started intent off the queue, or null when none is left.
     */
    private fun nextStarted() = shadowOf(app).nextStartedActivity

    // Job 1
    @Test
    fun startGoesFullScreenAndLoadsIntroThenMapPage() {
        val window = activity.window
        assertTrue(window.attributes.flags and WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS != 0)
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, window.attributes.layoutInDisplayCutoutMode)
        assertTrue(webView.settings.javaScriptEnabled)
        assertEquals(INTRO, shadowOf(webView).lastLoadedUrl)
        // After 4 seconds the intro is still shown; one more second brings MAP, so the switch
        // falls between 4 and 5 seconds.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
        assertEquals(INTRO, shadowOf(webView).lastLoadedUrl)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(MAP, shadowOf(webView).lastLoadedUrl)

        // The behavior is reset by hand, then a focus gain must set it back to transient bars on
        // swipe.
        window.insetsController!!.systemBarsBehavior = WindowInsetsController.BEHAVIOR_DEFAULT
        activity.onWindowFocusChanged(true)
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, window.insetsController!!.systemBarsBehavior)
    }

    // Job 2
    @Test
    fun introPageErrorLoadsMapPageOnceAndOtherErrorsAreOnlyLogged() {
        val client = shadowOf(webView).webViewClient
        // A failing subresource that is not INTRO leaves the loaded page alone.
        client.onReceivedError(webView, errorRequest("https://www.harbor-map.example/other.js"), null)
        assertEquals(INTRO, shadowOf(webView).lastLoadedUrl)

        client.onReceivedError(webView, errorRequest(INTRO), null)
        assertEquals(MAP, shadowOf(webView).lastLoadedUrl)

        // After the switch the WebView moves on; a further INTRO error through the older callback
        // must not load MAP again, so the switch happens only once.
        webView.loadUrl("https://www.harbor-map.example/ship/map/port")
        @Suppress("DEPRECATION")
        client.onReceivedError(webView, -2, "net error", INTRO)
        assertEquals("https://www.harbor-map.example/ship/map/port", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun olderErrorCallbackAlsoLoadsMapPage() {
        @Suppress("DEPRECATION")
        shadowOf(webView).webViewClient.onReceivedError(webView, -2, "net error", INTRO)
        assertEquals(MAP, shadowOf(webView).lastLoadedUrl)
    }

    // Job 3
    @Test
    fun otherSchemesAreHandedToOtherAppsAndWebSchemesStay() {
        val client = shadowOf(webView).webViewClient
        @Suppress("DEPRECATION")
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:10086"))
        val started = nextStarted()
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(Uri.parse("tel:10086"), started.data)

        // Web schemes and javascript: stay in the WebView: false, and nothing is started.
        for (url in listOf("http://a.example/", "https://a.example/", "javascript:void(0)")) {
            @Suppress("DEPRECATION")
            assertFalse(url, client.shouldOverrideUrlLoading(webView, url))
        }
        assertNull(nextStarted())
    }

    @Test
    fun linkWithNoAppShowsToastAndStays() {
        // From here startActivity fails when no activity resolves the intent, so the app has to
        // show its toast and keep the link in the WebView.
        shadowOf(app).checkActivities(true)
        @Suppress("DEPRECATION")
        assertFalse(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "mailto:a@b.example"))
        assertTrue(ShadowToast.showedToast("无法打开链接"))
    }

    // Job 4
    @Test
    fun backGoesBackInWebViewThenClosesActivity() {
        // Two history entries make canGoBack true for the first press; goBack leaves none behind,
        // so the second press finishes instead.
        shadowOf(webView).pushEntryToHistory(INTRO)
        shadowOf(webView).pushEntryToHistory(MAP)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)

        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertTrue(activity.isFinishing)
    }

    // Job 5
    @Test
    fun downloadRequestAsksThenEnqueuesIntoDownloads() {
        val confirm = requestDownload()
        // The message shows the name and the full destination path inside Downloads, split by a
        // blank line.
        assertEquals("保存为: report.csv\n\n保存路径:\n${downloads.absolutePath}/report.csv", confirm.message())
        confirm.click("确认下载")

        assertTrue(ShadowToast.showedToast("开始下载: report.csv"))
        assertEquals(1, downloadManager.requestCount)
        val request = shadowOf(lastRequest())
        assertEquals(Uri.parse(REPORT), request.uri)
        assertEquals("正在下载: report.csv", request.title)
        assertEquals("text/csv", request.mimeType)
        // The destination is a file in Downloads under the same name shown in the dialog.
        assertEquals(File(downloads, "report.csv").path, request.destination.path)
    }

    @Test
    fun cancelEnqueuesNothing() {
        // Cancelling dismisses without calling enqueue.
        requestDownload().click("取消")
        assertEquals(0, downloadManager.requestCount)
    }

    @Test
    fun fileNameRules() {
        // A Content-Disposition filename wins over the URL.
        assertEquals("data.csv", savedName("https://h.example/export", "attachment; filename=\"data.csv\""))
        // Among query keys, file= wins over name= whatever their order.
        assertEquals("a.csv", savedName("https://h.example/download?name=c.csv&file=a.csv&x=1"))
        // filename= wins over file=.
        assertEquals("b.csv", savedName("https://h.example/download?filename=b.csv&file=a.csv"))
        // name= is used when it is the only key.
        assertEquals("n.csv", savedName("https://h.example/?name=n.csv"))
        // Decoded / \ : and | each become an underscore: a%2Fb%5Cc%3Ad%7Ce.csv gives
        // a_b_c_d_e.csv.
        assertEquals("a_b_c_d_e.csv", savedName("https://h.example/download?filename=a%2Fb%5Cc%3Ad%7Ce.csv"))
        // A 120-character base is cut to 95 characters and the .csv extension is kept, 99
        // characters in all.
        assertEquals("x".repeat(95) + ".csv", savedName("https://h.example/${"x".repeat(120)}.csv"))

        val before = System.currentTimeMillis()
        // With no usable name the app builds download_ plus the current millis plus an extension
        // from the MIME type; the millis must fall within the test's own time window.
        val generated = savedName("https://h.example/download", mime = "application/pdf")
        val millis = generated.removePrefix("download_").removeSuffix(".pdf").toLong()
        assertTrue(generated, millis in before..System.currentTimeMillis())
        // MIME types to extensions as the app maps them, including its mapping of
        // application/vnd.ms-excel to xlsx and of an unlisted type such as zip to bin.
        val extensions = mapOf(
            "text/csv" to "csv", "application/vnd.ms-excel" to "xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" to "xlsx",
            "text/plain" to "txt", "image/jpeg" to "jpg", "image/png" to "png", "application/zip" to "bin",
        )
        for ((mime, extension) in extensions) {
            assertTrue(mime, savedName("https://h.example/", mime = mime).matches(Regex("download_\\d+\\.$extension")))
        }
    }

    @Test
    fun nonAsciiNameIsPercentEncodedInDestinationButShownDecoded() {
        // The percent-encoded segment is decoded for the toast and the request title, and stays
        // encoded in the destination URI.
        requestDownload("https://h.example/files/%E6%8A%A5%E5%91%8A.csv").click("确认下载")
        assertTrue(ShadowToast.showedToast("开始下载: 报告.csv"))
        val request = shadowOf(lastRequest())
        assertEquals("正在下载: 报告.csv", request.title)
        assertEquals("${Uri.fromFile(downloads)}/%E6%8A%A5%E5%91%8A.csv", request.destination.toString())
    }

    // Job 6
    @Test
    fun storagePermissionIsAskedOnOlderAndroid() {
        // Sets the reported API level to 28 so the app takes its WRITE_EXTERNAL_STORAGE path.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        requestDownload().click("确认下载")
        assertEquals(0, downloadManager.requestCount)
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), asked.requestedPermissions.toList())

        // A grant only tells the user to tap again; nothing is enqueued until then.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle()
        assertTrue(ShadowToast.showedToast("权限已授予，请重新点击下载"))
        assertEquals(0, downloadManager.requestCount)
    }

    @Test
    fun deniedStoragePermissionLeadsToAppSettings() {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        requestDownload().click("确认下载")
        val asked = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        // A denial brings up a dialog whose settings button opens this app's details page.
        awaitDialog("需要存储权限").click("去设置")
        val settings = nextStarted()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals(Uri.parse("package:com.lanvobex.autopan"), settings.data)
    }

    @Test
    fun grantedStoragePermissionDownloadsAtOnce() {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        // With the permission already held, the confirm enqueues at once and no request is made.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        requestDownload().click("确认下载")
        assertEquals(1, downloadManager.requestCount)
        assertNull(shadowOf(activity).lastRequestedPermission)
    }

    // Job 7
    @Test
    fun finishedDownloadShowsCompletionDialog() {
        val done = completeDownload()
        assertTrue(ShadowToast.showedToast("下载完成: report.csv"))
        assertEquals("文件 \"report.csv\" 已下载完成。\n\n保存路径：\n${downloads.absolutePath}", done.message())
    }

    @Test
    fun completionBroadcastCountsForTheTrackedDownloadWhileResumed() {
        requestDownload().click("确认下载")
        // Status null keeps polling from finishing, so the broadcasts below decide what happens.
        deliver(lastRequest(), status = null)
        val complete = Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        // An id the app is not tracking is ignored.
        app.sendBroadcast(Intent(complete).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, lastId() + 1))
        controller.pause()
        // While paused even the tracked id shows nothing, and the confirm dialog stays the latest.
        app.sendBroadcast(Intent(complete).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, lastId()))
        idle()
        assertEquals("下载确认", dialog()!!.title())

        controller.resume()
        // After resume the same broadcast brings the completion dialog.
        app.sendBroadcast(Intent(complete).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, lastId()))
        idle()
        assertEquals("下载完成", dialog()!!.title())

        // Polling then sees success and toasts, yet no second completion dialog is shown for the
        // same download.
        shadowOf(lastRequest()).setStatus(DownloadManager.STATUS_SUCCESSFUL)
        await { ShadowToast.showedToast("下载完成: report.csv").takeIf { it } }
        assertEquals(1, ShadowDialog.getShownDialogs().count { (it as AlertDialog).title() == "下载完成" })
    }

    @Test
    fun downloadFinishingAfterActivityIsGoneShowsNoDialog() {
        requestDownload().click("确认下载")
        // Once the activity is destroyed, polling still toasts on success but no dialog appears.
        controller.pause().stop().destroy()
        deliver(lastRequest())
        await { ShadowToast.showedToast("下载完成: report.csv").takeIf { it } }
        assertEquals("下载确认", dialog()!!.title())
    }

    @Test
    fun failedDownloadIsReported() {
        requestDownload().click("确认下载")
        shadowOf(lastRequest()).setStatus(DownloadManager.STATUS_FAILED)
        await { ShadowToast.showedToast("下载失败: report.csv").takeIf { it } }
    }

    @Test
    fun missingRecordAndSlowDownloadAreReported() {
        requestDownload().click("确认下载")
        // With its record removed, a completion broadcast for the id finds nothing and the app
        // toasts that instead.
        app.getSystemService(DownloadManager::class.java).remove(lastId())
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, lastId()))
        idle()
        assertTrue(ShadowToast.showedToast("未找到下载记录，可能下载失败"))

        // This download is never delivered; joining the polling thread waits until it gives up and
        // toasts its timeout.
        requestDownload().click("确认下载")
        awaitWorkers()
        assertTrue(ShadowToast.showedToast("下载状态检查超时"))
        controller.pause()
        // Delivered after polling stopped and while paused, the download still gets its completion
        // dialog once the activity resumes.
        deliver(lastRequest())
        controller.resume()
        assertTrue(awaitDialog("下载完成").message().contains("report.csv"))
    }

    // Job 8
    @Test
    fun openFileStartsViewerWithTypeAndReadGrant() {
        val viewer = ComponentName("com.example.viewer", "com.example.viewer.View")
        shadowOf(app.packageManager).addActivityIfNotPresent(viewer)
        // Registers a viewer for text/csv VIEW intents so the open action resolves.
        shadowOf(app.packageManager).addIntentFilterForActivity(viewer, IntentFilter(Intent.ACTION_VIEW, "text/csv").apply { addCategory(Intent.CATEGORY_DEFAULT) })
        completeDownload().click("打开文件")
        val view = nextStarted()
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The file is shared through this app's FileProvider authority under the downloads path,
        // with a read grant on the intent.
        assertEquals("content://com.lanvobex.autopan.fileprovider/downloads/report.csv", view.data.toString())
        assertEquals("text/csv", view.type)
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun openFileWithNoViewerOffersMarketAndShare() {
        completeDownload().click("打开文件")
        assertTrue(ShadowToast.showedToast("没有找到可以打开此文件的应用"))
        val noApp = awaitDialog("无法打开文件")
        noApp.click("应用市场")
        // The store search query comes from the file's extension, csv here.
        assertEquals(Uri.parse("market://search?q=csv+viewer"), nextStarted().data)

        // Clicking dismissed the dialog, so it is shown again before pressing its second button.
        noApp.show()
        noApp.click("尝试分享")
        assertEquals(Intent.ACTION_CHOOSER, nextStarted().action)
    }

    @Test
    fun marketFallsBackToWebStore() {
        val browser = ComponentName("com.example.browser", "com.example.browser.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(browser)
        // Only https VIEW intents resolve, so the market: URI fails and the app falls back to the
        // web store search.
        shadowOf(app.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("https")
        })
        completeDownload().click("打开文件")
        shadowOf(app).checkActivities(true)
        awaitDialog("无法打开文件").click("应用市场")
        assertEquals(Uri.parse("https://play.google.com/store/search?q=csv+viewer"), nextStarted().data)
    }

    @Test
    fun mimeTypeFollowsExtension() {
        val types = mapOf(
            "a.CSV" to "text/csv", "a.txt" to "text/plain", "a.pdf" to "application/pdf", "a.jpg" to "image/jpeg",
            "a.jpeg" to "image/jpeg", "a.png" to "image/png", "a.xls" to "application/vnd.ms-excel",
            "a.xlsx" to "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "a.zip" to "*/*",
        )
        for ((name, type) in types) {
            // The filename query key names each download, and the MIME type is read from the
            // intent inside the share chooser.
            completeDownload("https://h.example/download?filename=$name").click("分享文件")
            val share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(name, type, share.type)
        }
    }

    // Job 9
    @Test
    fun shareFileOffersFileProviderUri() {
        completeDownload().click("分享文件")
        val chooser = nextStarted()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("text/csv", share.type)
        assertEquals("分享文件: report.csv", share.getStringExtra(Intent.EXTRA_SUBJECT))
        val uri = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content://com.lanvobex.autopan.fileprovider/downloads/report.csv", uri.toString())
        // Reading the content URI back returns exactly the bytes deliver wrote.
        assertEquals("a,b\n1,2\n", app.contentResolver.openInputStream(uri)!!.reader().readText())
    }

    @Test
    fun shareWithNoAppShowsToast() {
        val done = completeDownload()
        // Set after the completion dialog appears, so only the share attempt finds no app.
        shadowOf(app).checkActivities(true)
        done.click("分享文件")
        assertTrue(ShadowToast.showedToast("没有找到可以分享文件的应用"))
    }

    // Job 10
    @Test
    fun viewFolderOpensDownloadsOrSaysItCannot() {
        val done = completeDownload()
        done.click("查看文件夹")
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, nextStarted().action)

        shadowOf(app).checkActivities(true)
        // The first click dismissed the dialog; it is shown again so the same button can be tried
        // once no activity resolves.
        done.show()
        done.click("查看文件夹")
        assertTrue(ShadowToast.showedToast("无法打开下载文件夹"))
    }
}
