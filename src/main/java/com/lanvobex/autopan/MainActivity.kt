/*
 * Hosts a full-screen WebView that loads one page, switches to a map page, and turns the page's
 * file downloads into DownloadManager jobs saved to the public Downloads folder. A download runs
 * from the WebView's download listener through a confirmation dialog and a storage-permission
 * check (below Android 10) to an enqueue whose id is kept in downloadID, the single tracked
 * download. Completion is noticed three ways: a broadcast receiver registered only while resumed,
 * a short polling thread, and a status check on resume. All three post to handleDownloadCompletion
 * on the main thread, which clears the id so only the first report goes on. It stores the file's
 * name, URI and path in fields that the open, share and no-app actions read later.
 */
package com.lanvobex.autopan

import android.Manifest
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.net.URLDecoder
import java.net.URLEncoder
import kotlin.text.Charsets

class MainActivity : AppCompatActivity() {
    private lateinit var webView: WebView
    /**
     * Id of the one tracked download, or -1 when none is tracked. startDownload overwrites it, so
     * a completion for an earlier download no longer matches and is ignored.
     * handleDownloadCompletion resets it to -1.
     */
    private var downloadID: Long = -1
    /**
     * Set when a completion is handled, either from the DownloadManager record or from the newest
     * file in Downloads. Sharing and the no-app dialog read it, together with the two fields
     * below, after the completion dialog has closed.
     */
    private var currentFileName: String = ""
    private var currentDownloadedFileUri: Uri? = null
    private var currentFilePath: String = ""
    /**
     * Bound to the main looper. The receiver and the worker threads post through it, so every
     * dialog, toast and field update runs on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Guards against registering twice (onResume and startDownload both register) and
     * unregistering twice (onPause and then onDestroy both unregister).
     */
    private var isReceiverRegistered = false

    /**
     * Drops broadcasts whose id differs from the tracked download. A missing extra reads as -1,
     * which is also the "none tracked" value, but handleDownloadCompletion's own check still stops
     * a -1 id.
     */
    private val onComplete: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctxt: Context, intent: Intent) {
            val receivedDownloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
            if (receivedDownloadID == downloadID) {
                handler.post {
                    handleDownloadCompletion(receivedDownloadID)
                }
            }
        }
    }

    /**
     * Created as a field initializer because AndroidX requires the launcher to be registered
     * before the activity is started. A grant does not resume the download, since the request's
     * URL and headers are not kept, so the user is asked to tap download again.
     */
    private val requestPermissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            Toast.makeText(this, "权限已授予，请重新点击下载", Toast.LENGTH_SHORT).show()
        } else {
            showPermissionDeniedDialog()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 全屏设置
        setupWindowFlags()
        hideSystemUI()

        setContentView(R.layout.activity_main)
        webView = findViewById(R.id.webview)

        // The clients and the download listener are installed before loadWebPage runs, so errors
        // and downloads from the first page are already handled.
        configureWebViewSettings()
        setupOnBackPressed()

        // 调试开关
        try {
            // Remote debugging of page content follows the app's debuggable flag. If reading the
            // flag throws, the catch below switches debugging on.
            WebView.setWebContentsDebuggingEnabled(
                applicationInfo != null && (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
            )
        } catch (e: Exception) {
            WebView.setWebContentsDebuggingEnabled(true)
        }

        loadWebPage()
    }

    /**
     * Sets up the WebView's behaviour and its three hooks: the download listener, error-driven
     * navigation, and handing off non-web links.
     */
    private fun configureWebViewSettings() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            // cacheMode is assigned again further down. That later LOAD_NO_CACHE value is the one
            // in effect after this block.
            cacheMode = WebSettings.LOAD_DEFAULT
            useWideViewPort = true
            loadWithOverviewMode = true
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
            allowFileAccess = false
            allowContentAccess = true
            cacheMode = WebSettings.LOAD_NO_CACHE
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
            allowUniversalAccessFromFileURLs = false
            allowFileAccessFromFileURLs = false
            // Lets page media start playing without a tap.
            mediaPlaybackRequiresUserGesture = false
        }

        // Progress updates are received and ignored.
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {

            }
        }

        // Every page download goes through the confirmation dialog first. contentLength is not
        // used.
        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, contentLength ->
            showDownloadConfirmationDialog(url, userAgent, contentDisposition, mimeType)
        }

        webView.webViewClient = object : WebViewClient() {
            // Belongs to this client instance, so the error fallback below loads the map page at
            // most once per activity.
            private var hasNavigatedToFinal = false

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                Log.d("WebView", "页面加载完成: $url")
            }

            // This overload also fires for sub-resources. Comparing against the exact intro-page
            // URL keeps image or script failures from triggering the fallback. A null request
            // becomes the string "null" and never matches.
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                val errorUrl = request?.url.toString()
                Log.e("WebView", "页面加载错误: $errorUrl, 错误: ${error?.description}")
                if (!hasNavigatedToFinal && errorUrl == "https://www.harbor-map.example/ship/map/images/szvfd.html") {
                    hasNavigatedToFinal = true
                    webView.loadUrl("https://www.harbor-map.example/ship/map/")
                }
            }

            @Suppress("DEPRECATION")
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                Log.e("WebView", "页面加载错误(旧版本): $failingUrl, 错误码: $errorCode, 描述: $description")
                if (!hasNavigatedToFinal && failingUrl == "https://www.harbor-map.example/ship/map/images/szvfd.html") {
                    hasNavigatedToFinal = true
                    webView.loadUrl("https://www.harbor-map.example/ship/map/")
                }
            }

            // Only the String overload is overridden. Schemes other than http, https and
            // javascript go to an external app through ACTION_VIEW; for example, a tel: link opens
            // the dialer. If no app takes it, a toast is shown and false lets the WebView try the
            // URL itself. A null URL also returns false.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (url != null && !url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("javascript:")) {
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        return true
                    } catch (e: Exception) {
                        Toast.makeText(this@MainActivity, "无法打开链接", Toast.LENGTH_SHORT).show()
                    }
                }
                return false
            }
        }
    }

    /**
     * Loads an intro page, then always loads the map page 5000 ms later. The timer runs even if
     * onReceivedError has already switched to the map page after the intro failed.
     */
    private fun loadWebPage() {
        webView.loadUrl("https://www.harbor-map.example/ship/map/images/szvfd.html")
        webView.postDelayed({
            webView.loadUrl("https://www.harbor-map.example/ship/map/")
        }, 5000)
    }

    /**
     * Draws edge to edge: hardware acceleration on, translucent bars off, transparent bar
     * backgrounds and content laid out under them.
     */
    private fun setupWindowFlags() {
        window.setFlags(
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
        )

        window.clearFlags(
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
        )

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        window.navigationBarColor = android.graphics.Color.TRANSPARENT

        // Only layout flags are set here. Actually hiding the bars is left to hideSystemUI.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION)

        // From Android 9, lets content extend into the display cutout on the short edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes = window.attributes.apply {
                layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }
    }

    /**
     * From Android 11 the insets controller hides the bars and brings them back briefly on a
     * swipe. Older versions get the same effect from the immersive-sticky visibility flags.
     */
    private fun hideSystemUI() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.apply {
                hide(WindowInsets.Type.systemBars())
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        }
    }

    /**
     * Back steps through the WebView history first. When there is none, the callback disables
     * itself and re-dispatches the press. Being disabled, it is skipped, so the default handling
     * (finishing the activity) runs instead of a loop.
     */
    private fun setupOnBackPressed() {
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        }
        onBackPressedDispatcher.addCallback(this, callback)
    }

    // ---------- 生命周期 ----------
    override fun onResume() {
        super.onResume()
        // Registering comes before the check. The receiver is unregistered while paused, so a
        // completion broadcast sent during that time is missed. checkPendingDownload then asks
        // DownloadManager for the status directly.
        registerDownloadReceiver()
        checkPendingDownload()
    }

    override fun onPause() {
        super.onPause()
        // From here until onResume, completions are noticed only by the polling thread or the next
        // resume check.
        unregisterDownloadReceiver()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Usually a no-op after onPause, because the flag is already false.
        unregisterDownloadReceiver()
    }

    /**
     * Returning focus, for example after a dialog closes or a swipe shows the bars, hides the
     * system bars again.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            hideSystemUI()
        }
    }

    private fun registerDownloadReceiver() {
        if (!isReceiverRegistered) {
            try {
                val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                // From Android 13 the export flag is passed explicitly. NOT_EXPORTED keeps the
                // receiver from being reached by other apps.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(onComplete, filter, RECEIVER_NOT_EXPORTED)
                } else {
                    registerReceiver(onComplete, filter)
                }
                // Set only after registration succeeds. A failure leaves it false, so the next
                // onResume tries again.
                isReceiverRegistered = true
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun unregisterDownloadReceiver() {
        if (isReceiverRegistered) {
            try {
                unregisterReceiver(onComplete)
                // Stays true if unregistering throws, so a later call tries again.
                isReceiverRegistered = false
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Queries the tracked download on a worker thread and hands control back to the main thread
     * only when the status is STATUS_SUCCESSFUL. Failed, pending or running downloads are left to
     * the receiver and the polling thread. The id is copied first, so the query and the later
     * check use the same value even if downloadID changes meanwhile.
     */
    private fun checkPendingDownload() {
        val pendingId = downloadID
        if (pendingId != -1L) {
            Thread {
                val manager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
                val query = DownloadManager.Query()
                query.setFilterById(pendingId)
                try {
                    val cursor: Cursor = manager.query(query)
                    if (cursor.moveToFirst()) {
                        val statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                        if (statusIndex >= 0) {
                            val status = cursor.getInt(statusIndex)
                            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                handler.post {
                                    handleDownloadCompletion(pendingId)
                                }
                            }
                        }
                    }
                    cursor.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }.start()
        }
    }

    // ---------- 下载相关 ----------
    private fun showDownloadConfirmationDialog(url: String, userAgent: String, contentDisposition: String, mimeType: String) {
        // Uses the same naming logic as startDownload, which calls generateSafeFileName again once
        // the user confirms. The path shown is built by hand from the public Downloads directory.
        val fileName = generateSafeFileName(url, contentDisposition, mimeType)
        val downloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absolutePath + "/" + fileName

        AlertDialog.Builder(this)
            .setTitle("下载确认")
            .setMessage("保存为: $fileName\n\n保存路径:\n$downloadPath")
            .setPositiveButton("确认下载") { _, _ ->
                checkPermissionAndDownload(url, userAgent, contentDisposition, mimeType)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun generateSafeFileName(url: String, contentDisposition: String, mimeType: String): String {
        val guessedName = URLUtil.guessFileName(url, contentDisposition, mimeType)

        // guessFileName falls back to generic names such as "download" when the URL and header
        // carry no usable name ("downloadfile" when there is none at all) and always appends an
        // extension, so those names and an empty one go to the fallback instead of being used as-is.
        val guessedBase = guessedName.substringBeforeLast(".")
        // For example, "report.csv" has the base "report" and is kept after cleaning.
        // "download.bin" has the base "download" and goes to the fallback. "data.tar.gz" has the
        // base "data.tar" and is kept unchanged apart from cleaning.
        return if (guessedBase.isEmpty() || guessedBase == "unknown" || guessedBase == "download" || guessedBase == "downloadfile") {
            extractFallbackFileName(url, mimeType)
        } else {
            makeFileNameSafe(guessedName)
        }
    }

    /**
     * Looks for a name in the query parameters "filename", "file" and "name", in that order.
     * Otherwise it builds download_<current millis> with an extension guessed from the MIME type.
     * If anything throws, it returns a timestamped .csv name.
     */
    private fun extractFallbackFileName(url: String, mimeType: String): String {
        return try {
            val urlObj = Uri.parse(url)
            // The ?: chain only moves on when a parameter is absent (null). A parameter that is
            // present but empty stops the chain and falls to the timestamp name below.
            val queryFileName = urlObj.getQueryParameter("filename")
                ?: urlObj.getQueryParameter("file")
                ?: urlObj.getQueryParameter("name")

            if (!queryFileName.isNullOrEmpty()) {
                makeFileNameSafe(queryFileName)
            } else {
                val baseName = "download_${System.currentTimeMillis()}"
                // Substring checks run in order, so "text/csv" gives csv before the generic text
                // rule and "text/plain" gives txt. "application/vnd.ms-excel" gives xlsx.
                // Something like "image/gif" matches nothing and gives bin.
                val extension = when {
                    mimeType.contains("csv") -> "csv"
                    mimeType.contains("pdf") -> "pdf"
                    mimeType.contains("excel") || mimeType.contains("spreadsheet") -> "xlsx"
                    mimeType.contains("text") -> "txt"
                    mimeType.contains("image/jpeg") -> "jpg"
                    mimeType.contains("image/png") -> "png"
                    else -> "bin"
                }
                "$baseName.$extension"
            }
        } catch (e: Exception) {
            "download_${System.currentTimeMillis()}.csv"
        }
    }

    /**
     * Replaces the characters / \ : | with underscores, then limits long names.
     */
    private fun makeFileNameSafe(fileName: String): String {
        var cleaned = fileName
            .replace("/", "_")
            .replace("\\", "_")
            .replace(":", "_")
            .replace("|", "_")

        // Names over 100 characters keep their last extension and cut the base to 95 characters.
        // For example, a 120-character name ending in ".csv" becomes 95 + 1 + 3 = 99 characters. A
        // name without a dot gives an empty extension, so it is simply cut to 100.
        if (cleaned.length > 100) {
            val extension = cleaned.substringAfterLast(".", "")
            val baseName = cleaned.substringBeforeLast(".")

            cleaned = if (extension.isNotEmpty()) {
                "${baseName.take(95)}.$extension"
            } else {
                baseName.take(100)
            }
        }

        return cleaned
    }

    /**
     * From Android 10 the download starts with no permission request. Below that,
     * WRITE_EXTERNAL_STORAGE must already be granted, or it is requested and this attempt ends
     * there.
     */
    private fun checkPermissionAndDownload(url: String, userAgent: String, contentDisposition: String, mimeType: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startDownload(url, userAgent, contentDisposition, mimeType)
        } else {
            when {
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED -> {
                    startDownload(url, userAgent, contentDisposition, mimeType)
                }
                else -> {
                    requestPermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                }
            }
        }
    }

    /**
     * Names the file, shows a toast, enqueues the request and starts polling. Any exception along
     * the way becomes a failure toast, and downloadID is then left as it was.
     */
    private fun startDownload(url: String, userAgent: String, contentDisposition: String, mimeType: String) {
        try {
            val fileName = generateSafeFileName(url, contentDisposition, mimeType)
            // The name may come back percent-encoded, so it is decoded again wherever the user
            // sees it: the toast and the notification title.
            val safeFileName = encodeFileNameIfNeeded(fileName)

            Toast.makeText(this, "开始下载: ${decodeFileName(safeFileName)}", Toast.LENGTH_LONG).show()

            // Usually a no-op, because onResume already registered the receiver and the flag
            // records that.
            registerDownloadReceiver()

            // The title set here is what handleDownloadCompletion falls back to if no name can be
            // read from the local URI.
            val request = DownloadManager.Request(Uri.parse(url)).apply {
                setMimeType(mimeType)
                setTitle("正在下载: ${decodeFileName(safeFileName)}")
                setDescription("文件正在下载中...")
                allowScanningByMediaScanner()
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                // The file goes into the public Downloads folder under the possibly encoded name.
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, safeFileName)
            }

            val manager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
            // Storing the id makes this the tracked download, so the receiver and the resume check
            // ignore any earlier one.
            downloadID = manager.enqueue(request)

            startDownloadStatusPolling(downloadID, safeFileName)

        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "下载失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * A UTF-8 byte count that differs from the character count means some character is not ASCII,
     * and then the whole name is URL-encoded. "a b.csv" has 7 characters and 7 bytes, so it stays
     * unchanged, space included. Any non-ASCII letter takes two or more bytes, so its name is
     * encoded.
     */
    private fun encodeFileNameIfNeeded(fileName: String): String {
        return try {
            val bytes = fileName.toByteArray(Charsets.UTF_8)
            if (bytes.size != fileName.length) {
                URLEncoder.encode(fileName, "UTF-8")
            } else {
                fileName
            }
        } catch (e: Exception) {
            fileName
        }
    }

    /**
     * Reverses the encoding for display. On a name that was never encoded, '+' still turns into a
     * space. A stray '%' that is not followed by two hex digits throws, and the name is then
     * returned as given.
     */
    private fun decodeFileName(fileName: String): String {
        return try {
            URLDecoder.decode(fileName, "UTF-8")
        } catch (e: Exception) {
            fileName
        }
    }

    /**
     * Polls on a worker thread every 500 ms for at most 30 rounds, about 15 seconds. Success or
     * failure posts a toast, and success also hands the id to handleDownloadCompletion. Pending,
     * running or missing records keep the loop going.
     */
    private fun startDownloadStatusPolling(downloadId: Long, fileName: String) {
        Thread {
            var isComplete = false
            val manager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
            var checkCount = 0
            val maxChecks = 30

            while (!isComplete && checkCount < maxChecks) {
                try {
                    Thread.sleep(500)

                    val query = DownloadManager.Query()
                    query.setFilterById(downloadId)
                    val cursor = manager.query(query)

                    if (cursor.moveToFirst()) {
                        val statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                        if (statusIndex >= 0) {
                            val status = cursor.getInt(statusIndex)
                            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                isComplete = true
                                handler.post {
                                    Toast.makeText(this, "下载完成: $fileName", Toast.LENGTH_LONG).show()
                                    handleDownloadCompletion(downloadId)
                                }
                            } else if (status == DownloadManager.STATUS_FAILED) {
                                isComplete = true
                                handler.post {
                                    Toast.makeText(this, "下载失败: $fileName", Toast.LENGTH_LONG).show()
                                }
                            }
                        }
                    }
                    cursor.close()
                    checkCount++
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Any error ends polling. isComplete is still false then, so the timeout toast
                    // below appears as well.
                    break
                }
            }

            // The download itself carries on past the timeout. Its completion is then left to the
            // receiver or the next resume check.
            if (!isComplete) {
                handler.post {
                    Toast.makeText(this, "下载状态检查超时", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    private fun handleDownloadCompletion(downloadId: Long) {
        // The receiver, the polling and the resume check can all report the same download, so
        // only the tracked one is handled. Clearing the id first makes the later reports stop here.
        if (downloadId != downloadID) return
        downloadID = -1
        val query = DownloadManager.Query()
        query.setFilterById(downloadId)
        val manager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager

        // The name is looked for in order: the local URI's name, then the request title, then the
        // on-disk file's name. Each later source is tried only while the placeholder text is still
        // in place.
        var fileName = "未知文件"
        var fileUri: Uri? = null
        var filePath: String? = null

        var cursor: Cursor? = null
        try {
            cursor = manager.query(query)
            if (cursor != null && cursor.moveToFirst()) {
                val titleIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TITLE)
                val localUriIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)
                val localFilenameIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME)

                // A null local URI leaves fileUri null. openDownloadedFile then falls back to the
                // stored path.
                if (localUriIndex >= 0) {
                    val localUriString = cursor.getString(localUriIndex)
                    if (localUriString != null) {
                        fileUri = Uri.parse(localUriString)
                        fileName = extractFileNameFromUri(fileUri) ?: "未知文件"
                    }
                }

                // Titles set by startDownload carry the in-progress prefix, so a name found this
                // way includes that prefix.
                if (fileName == "未知文件" && titleIndex >= 0) {
                    val title: String? = cursor.getString(titleIndex)
                    if (!title.isNullOrEmpty()) {
                        fileName = title
                    }
                }

                if (localFilenameIndex >= 0) {
                    // filePath is kept even when the name is already known, because sharing and
                    // opening rely on it later.
                    filePath = cursor.getString(localFilenameIndex)
                    if (fileName == "未知文件" && !filePath.isNullOrEmpty()) {
                        val file = File(filePath)
                        if (file.exists()) {
                            fileName = file.name
                        }
                    }
                }

                cursor.close()
            } else {
                // No record means nothing is stored and no dialog is shown. Only a toast reports
                // the problem.
                cursor?.close()
                Toast.makeText(this, "未找到下载记录，可能下载失败", Toast.LENGTH_LONG).show()
                return
            }
        } catch (e: Exception) {
            e.printStackTrace()
            cursor?.close()
            // When the query fails, the newest file in Downloads is used instead. The id is
            // already cleared, so the receiver and the polling thread cannot retry this download.
            try {
                findLatestDownloadedFile(downloadId)
            } catch (e2: Exception) {
                e2.printStackTrace()
                Toast.makeText(this, "查询下载信息时出错: ${e.message}", Toast.LENGTH_LONG).show()
            }
            return
        }

        // These are stored before the dialog appears, because its share button and the no-app
        // dialog read the fields rather than the arguments.
        currentFileName = fileName
        currentDownloadedFileUri = fileUri
        currentFilePath = filePath ?: ""

        showDownloadCompleteDialog(fileName, fileUri, filePath)
    }

    private fun extractFileNameFromUri(uri: Uri?): String? {
        if (uri == null) return null
        return try {
            if (uri.scheme == "file") {
                uri.path?.takeIf { it.isNotEmpty() }?.let { File(it).name }
            } else if (uri.scheme == "content") {
                var result: String? = null
                contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                    val index = if (cursor.moveToFirst()) {
                        cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                    } else {
                        -1
                    }
                    result = if (index != -1) cursor.getString(index) else null
                }
                result
            } else {
                uri.lastPathSegment
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Runs on a worker thread and picks the most recently modified entry in Downloads, without
     * regard to any download id. The dialog and the stored fields are updated on the main thread.
     * An empty or unreadable folder ends in a toast.
     */
    private fun findLatestDownloadedFile(downloadId: Long) {
        Thread {
            try {
                val downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                if (downloadDir.exists() && downloadDir.isDirectory) {
                    val files = downloadDir.listFiles()
                    if (files != null && files.isNotEmpty()) {
                        val sortedFiles = files.sortedByDescending { it.lastModified() }
                        if (sortedFiles.isNotEmpty()) {
                            val latestFile = sortedFiles[0]
                            handler.post {
                                currentFileName = latestFile.name
                                currentDownloadedFileUri = Uri.fromFile(latestFile)
                                currentFilePath = latestFile.absolutePath
                                showDownloadCompleteDialog(
                                    latestFile.name,
                                    Uri.fromFile(latestFile),
                                    latestFile.absolutePath
                                )
                            }
                            // Leaves the thread lambda so the "not found" toast below is skipped.
                            return@Thread
                        }
                    }
                }
                handler.post {
                    Toast.makeText(this, "无法找到下载的文件", Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post {
                    Toast.makeText(this, "查找下载文件失败: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    private fun showDownloadCompleteDialog(fileName: String, fileUri: Uri?, filePath: String?) {
        // Completions are posted from worker threads and can arrive after the user has left.
        if (isFinishing || isDestroyed) return
        // The message shows the Downloads folder rather than filePath.
        val message = "文件 \"$fileName\" 已下载完成。\n\n保存路径：\n${Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absolutePath}"

        // "Open" uses the URI passed in. "Share" and "folder" rely on the current* fields and the
        // system downloads view.
        AlertDialog.Builder(this)
            .setTitle("下载完成")
            .setMessage(message)
            .setPositiveButton("打开文件") { _, _ ->
                openDownloadedFile(fileUri, fileName)
            }
            .setNeutralButton("分享文件") { _, _ ->
                shareDownloadedFile(fileName)
            }
            .setNegativeButton("查看文件夹") { _, _ ->
                openDownloadFolder()
            }
            .setOnCancelListener {

            }
            .show()
    }

    private fun openDownloadedFile(uri: Uri?, fileName: String) {
        try {
            // A file URI from the completion record would be exposed to the other app, which
            // throws from Android 7, so it is served through the FileProvider. A null URI falls
            // back to the path-based FileProvider lookup.
            val fileUri = uri?.takeIf { it.scheme == "file" }?.path?.let { getFileProviderUri(File(it)) }
                ?: uri ?: getFileProviderUriForSharing()

            if (fileUri == null) {
                Toast.makeText(this, "无法找到下载的文件", Toast.LENGTH_SHORT).show()
                return
            }

            val intent = Intent(Intent.ACTION_VIEW)

            when {
                fileName.endsWith(".csv", true) -> {
                    intent.setDataAndType(fileUri, "text/csv")
                }
                else -> {
                    val mimeType = getMimeTypeForFile(fileName)
                    intent.setDataAndType(fileUri, mimeType)
                }
            }

            // The read grant lets the chosen app open a FileProvider or content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            // When no activity resolves, a toast is shown and then the dialog that offers a store
            // search or sharing.
            if (intent.resolveActivity(packageManager) != null) {
                startActivity(intent)
            } else {
                Toast.makeText(this, "没有找到可以打开此文件的应用", Toast.LENGTH_SHORT).show()
                showNoAppDialog(fileName)
            }

        } catch (e: Exception) {
            Toast.makeText(this, "打开文件失败: ${e.message}", Toast.LENGTH_SHORT).show()
            e.printStackTrace()
        }
    }

    /**
     * Shares the file as a stream when a URI can be found. Otherwise, or if no chooser target
     * exists, it shares a text note saying the file is in Downloads.
     */
    private fun shareDownloadedFile(fileName: String) {
        try {
            val fileUri = getFileProviderUriForSharing()

            if (fileUri != null) {
                val shareIntent = Intent().apply {
                    action = Intent.ACTION_SEND
                    type = getMimeTypeForFile(fileName)
                    putExtra(Intent.EXTRA_STREAM, fileUri)
                    putExtra(Intent.EXTRA_SUBJECT, "分享文件: $fileName")
                    putExtra(Intent.EXTRA_TEXT, "分享文件: $fileName")
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }

                try {
                    startActivity(Intent.createChooser(shareIntent, "分享文件到"))
                    return
                } catch (e: ActivityNotFoundException) {
                }
            }

            // Text-only fallback: no file is attached, only the file name.
            val shareIntent = Intent().apply {
                action = Intent.ACTION_SEND
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT,
                    "文件 \"$fileName\" 已下载到下载文件夹。\n\n" +
                            "您可以在文件管理器的下载文件夹中找到该文件。")
            }

            try {
                startActivity(Intent.createChooser(shareIntent, "分享文件信息"))
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(this, "没有找到可以分享文件的应用", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "分享文件失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The URI is chosen in this order: the stored path if the file still exists, then a matching
     * file found in Downloads by the stored name, then the stored URI as it is, which can be a
     * file or content URI. Any exception, including a FileProvider rejection, gives null.
     */
    private fun getFileProviderUriForSharing(): Uri? {
        return try {
            if (currentFilePath.isNotEmpty()) {
                val file = File(currentFilePath)
                if (file.exists()) {
                    getFileProviderUri(file)
                } else {

                    findFileInDownloads(currentFileName)?.takeIf { it.exists() }?.let { getFileProviderUri(it) }
                        ?: currentDownloadedFileUri
                }
            } else {
                findFileInDownloads(currentFileName)?.takeIf { it.exists() }?.let { getFileProviderUri(it) }
                    ?: currentDownloadedFileUri
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * The authority must match the provider declared for this package. FileProvider.getUriForFile
     * throws IllegalArgumentException for files outside the provider's configured paths, and every
     * caller catches that.
     */
    private fun getFileProviderUri(file: File): Uri {
        return FileProvider.getUriForFile(
            this,
            "${packageName}.fileprovider",
            file
        )
    }

    /**
     * Tries four matches in order: an exact name ignoring case, the URL-decoded name ignoring
     * case, any name that contains the given one (case-sensitive), and finally the newest .csv
     * file. For example, "report.csv" can match "x_report.csv" in the third step. An empty name
     * matches the first listed file in the third step.
     */
    private fun findFileInDownloads(fileName: String): File? {
        return try {
            val downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            if (downloadDir.exists() && downloadDir.isDirectory) {
                val files = downloadDir.listFiles()
                if (files != null) {

                    files.find { it.name.equals(fileName, ignoreCase = true) }
                        ?: files.find {
                            // A malformed '%' sequence makes decode throw, and the catch below
                            // turns the whole search into null.
                            val decodedName = URLDecoder.decode(fileName, "UTF-8")
                            it.name.equals(decodedName, ignoreCase = true)
                        }
                        ?: files.find { it.name.contains(fileName) }
                        ?: files.filter { it.name.endsWith(".csv", ignoreCase = true) }
                            .maxByOrNull { it.lastModified() }
                } else {
                    null
                }
            } else {
                null
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    private fun getMimeTypeForFile(fileName: String): String {
        return when {
            fileName.endsWith(".csv", true) -> "text/csv"
            fileName.endsWith(".txt", true) -> "text/plain"
            fileName.endsWith(".pdf", true) -> "application/pdf"
            fileName.endsWith(".jpg", true) -> "image/jpeg"
            fileName.endsWith(".jpeg", true) -> "image/jpeg"
            fileName.endsWith(".png", true) -> "image/png"
            fileName.endsWith(".xls", true) -> "application/vnd.ms-excel"
            fileName.endsWith(".xlsx", true) -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
            else -> "*/*"
        }
    }

    /**
     * Opens the system downloads view first. If that fails, it tries a file URI to the folder with
     * a folder type. That file URI can throw from Android 7, and the inner catch then shows a
     * toast.
     */
    private fun openDownloadFolder() {
        try {
            val intent = Intent(DownloadManager.ACTION_VIEW_DOWNLOADS)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        } catch (e: Exception) {
            try {
                val downloadFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                val intent = Intent(Intent.ACTION_VIEW)
                intent.setDataAndType(Uri.fromFile(downloadFolder), "resource/folder")
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            } catch (e2: Exception) {
                Toast.makeText(this, "无法打开下载文件夹", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * The store search is fixed to CSV viewers whatever the file type. "Try sharing" reads
     * currentFileName rather than the name this dialog was given.
     */
    private fun showNoAppDialog(fileName: String) {
        AlertDialog.Builder(this)
            .setTitle("无法打开文件")
            .setMessage("没有找到可以打开此文件的应用。您可以选择：")
            .setPositiveButton("应用市场") { _, _ ->
                try {
                    val intent = Intent(Intent.ACTION_VIEW)
                    // The market: scheme opens an installed app store. If no app handles it, the
                    // catch opens the store's web search page instead.
                    intent.data = Uri.parse("market://search?q=csv+viewer")
                    startActivity(intent)
                } catch (e: Exception) {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse("https://play.google.com/store/search?q=csv+viewer")
                    startActivity(intent)
                }
            }
            .setNeutralButton("尝试分享") { _, _ ->
                shareDownloadedFile(currentFileName)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Shown when the storage permission request is refused. It opens this app's system settings
     * page through a package: URI.
     */
    private fun showPermissionDeniedDialog() {
        AlertDialog.Builder(this)
            .setTitle("需要存储权限")
            .setMessage("为了保存下载的文件，应用需要您授予存储权限。请在设置中允许。")
            .setPositiveButton("去设置") { _, _ ->
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.fromParts("package", packageName, null)
                }
                startActivity(intent)
            }
            .setNegativeButton("取消", null)
            .show()
    }
}
