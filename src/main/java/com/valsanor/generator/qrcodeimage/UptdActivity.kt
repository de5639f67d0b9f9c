/*
 * Hosts one WebView that opens a fixed start page and connects it to Android features the page
 * cannot reach by itself. onCreate configures settings and cookies, installs the navigation
 * client, the chrome client, a JavaScript bridge named "Android" and a download listener, and then
 * loads the page. File picking is split across two callbacks: MyWebChromeClient stores the page's
 * callback in mUploadMessage and starts a chooser, and onActivityResult later answers that
 * callback and clears it. Downloads branch on the URL scheme: http and https go to
 * DownloadManager, while data: URIs are parsed by parseDataUri and written through
 * WebAppInterface.processBlobData, which the page can also call directly with base64 text. The
 * lifecycle overrides forward back navigation, pause, resume and destroy to the WebView.
 */
package com.valsanor.generator.qrcodeimage

import android.annotation.SuppressLint
import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.os.Environment
import android.util.Base64
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.MimeTypeMap
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.io.FileOutputStream
import java.net.URISyntaxException
import java.util.Locale

/**
 * webView is lateinit and is assigned only in onCreate, so onBackPressed, onPause, onResume and
 * onDestroy all rely on onCreate having run first.
 */
class UptdActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    /**
     * Holds the page's pending file-chooser callback between onShowFileChooser and
     * onActivityResult. Only one is kept at a time, and it is set back to null once answered so
     * the page is never answered twice.
     */
    private var mUploadMessage: ValueCallback<Array<Uri?>>? = null

    /**
     * onActivityResult handles only this request code and passes over any other.
     */
    private val FILECHOOSER_RESULTCODE = 1 // Used for onActivityResult
    private val TARGET_URL = "https://qrcode-app.example/"
    /**
     * Replaces the WebView's default user agent in onCreate. DownloadManager requests instead
     * receive whatever userAgent the download callback reports.
     */
    private  val CUSTOM_USER_AGENT = "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/110.0.0.0 Mobile Safari/537.36"

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_uptd)

        // Enable WebView debugging (chrome://inspect on Chrome desktop)
        if (0 != applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) {
            WebView.setWebContentsDebuggingEnabled(true)
        }

        webView = findViewById(R.id.webView1)
        // JavaScript must be on for the page to run at all and to reach the "Android" bridge added
        // below.
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true // Enable DOM storage (localStorage, sessionStorage)
        webView.settings.databaseEnabled = true // Enable WebSQL database

        // Enable file access
        webView.settings.allowFileAccess = true
        webView.settings.allowContentAccess = true

        // A page loaded over https may not pull in http subresources.
        webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        webView.settings.userAgentString = CUSTOM_USER_AGENT

        // Enable cookies
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        // Third-party cookie acceptance is set per WebView, so this applies only to webView.
        cookieManager.setAcceptThirdPartyCookies(webView, true)


        // Both clients are installed before loadUrl so that the very first navigation already
        // passes through them.
        webView.webViewClient = MyWebViewClient()
        webView.webChromeClient = MyWebChromeClient()

        // Add JavaScript interface
        // The 'Android' name here is what you'll use in your JavaScript: window.Android.methodName()
        webView.addJavascriptInterface(WebAppInterface(this), "Android")

        // Downloads started by the page come here; without a listener the WebView would do nothing
        // with them.
        webView.setDownloadListener(AppDownloadListener())

        Log.d("IMAGEQRCODEGENERATOR", "Loading URL: $TARGET_URL")
        // All later link navigation from this page goes through
        // MyWebViewClient.shouldOverrideUrlLoading.
        webView.loadUrl(TARGET_URL)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d("pdfOnline", "onActivityResult: requestCode=$requestCode, resultCode=$resultCode")

        // This answers the callback that MyWebChromeClient stored when it opened the chooser.
        if (requestCode == FILECHOOSER_RESULTCODE) {
            if (mUploadMessage == null) {
                Log.w("pdfOnline", "mUploadMessage is null in onActivityResult, nothing to do.")
                return
            }

            // results stays null on cancel, on a null Intent, or on an Intent with neither a data
            // string nor clip data; the WebView takes null as a cancelled selection.
            var results: Array<Uri?>? = null
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    val dataString = data.dataString
                    // A single pick arrives as the Intent's data and several picks arrive as
                    // clipData. Data is checked first, so an Intent carrying both is treated as a
                    // single pick.
                    if (dataString != null) { // Single file selected
                        results = arrayOf(data.dataString?.let { Uri.parse(it) })
                        Log.d("pdfOnline", "File selected (single): $dataString")
                    } else if (data.clipData != null) { // Multiple files selected
                        val clipData = data.clipData!!
                        // Sized to the item count, so three picked files give a three-slot array
                        // filled in pick order.
                        results = arrayOfNulls(clipData.itemCount)
                        for (i in 0 until clipData.itemCount) {
                            results[i] = clipData.getItemAt(i).uri
                        }
                        Log.d("pdfOnline", "Files selected (multiple): ${results.joinToString { it.toString() }}")
                    }
                }
            }
            // The callback is single-use, so clearing it lets the next onShowFileChooser start
            // fresh.
            mUploadMessage!!.onReceiveValue(results)
            mUploadMessage = null
        }
    }

    // Helper function to parse a Data URI
    // Returns a Pair where the first element is a Pair<MimeType, FileName?>
    // and the second element is the Base64 encoded data string.
    private fun parseDataUri(dataUri: String): Pair<Pair<String, String?>?, String?> {
        try {
            // Worked case: for data:image/png;filename=my code.png;base64,AAAA the header is
            // "image/png;filename=my code.png;base64", mimeType is image/png, filename becomes
            // my_code.png and the payload is AAAA. A null outer pair means the input was not a
            // data URI at all.
            if (!dataUri.startsWith("data:")) return Pair(null, null)
            // Only the first comma counts as the boundary between header and payload.
            val commaIndex = dataUri.indexOf(',')
            if (commaIndex == -1) return Pair(null, null)

            // Index 5 is just past the "data:" prefix.
            val header = dataUri.substring(5, commaIndex) // Remove "data:" prefix
            val data = dataUri.substring(commaIndex + 1)

            val headerParts = header.split(';')
            // split always returns at least one element, so an empty header such as in "data:,xyz"
            // gives an empty mime type here rather than the fallback.
            val mimeType = headerParts.firstOrNull()?.trim() ?: "application/octet-stream"
            var filename: String? = null
            var isBase64 = false

            // The mime-type part is visited too, but it matches neither test unless it is itself
            // "base64" or starts with "filename=".
            for (part in headerParts) {
                val trimmedPart = part.trim()
                if (trimmedPart.equals("base64", ignoreCase = true)) {
                    isBase64 = true
                } else if (trimmedPart.startsWith("filename=", ignoreCase = true)) {
                    filename = trimmedPart.substring("filename=".length).trim()
                    // Basic sanitization of the file name
                    filename = filename.replace("[^a-zA-Z0-9._-]".toRegex(), "_")
                }
            }

            if (!isBase64) {
                // Only base64 encoded data URIs are supported
                Log.e("DataUriParser", "Data URI is not Base64 encoded or 'base64' marker missing: $header")
                // The caller treats a null payload as a parse failure even though the type and
                // name are returned.
                return Pair(Pair(mimeType, filename), null)
            }

            return Pair(Pair(mimeType, filename), data)
        } catch (e: Exception) {
            Log.e("DataUriParser", "Failed to parse Data URI: $dataUri", e)
            return Pair(null, null)
        }
    }

    // Helper function to get extension (without dot) from MimeType
    private fun getExtensionFromMimeType(mimeType: String?): String {
       var extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
        // MimeTypeMap gives null for a null or unmapped type. If it has no entry for
        // application/pdf, the result is still "pdf"; any other unmapped type yields "file", so
        // the caller names it downloaded_file.file.
        if (extension == null) {
            // Fallback for some common types MimeTypeMap might miss
            extension = when (mimeType?.lowercase(Locale.ROOT)) {
                "application/pdf" -> "pdf"
                "text/plain" -> "txt"
                else -> "file"
            }
        }
        return extension
    }

    //WebViewClient
    private inner class MyWebViewClient : WebViewClient() {
        /**
         * Returning false lets the WebView load the URL itself; returning true means the app has
         * consumed it.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url = request.url.toString()
            Log.d("MyWebViewClient", "shouldOverrideUrlLoading (request): $url")
            if (url.startsWith("http:") || url.startsWith("https:")) {
                return false // Let WebView handle regular web pages
            }
            // Handle intent URLs
            if (url.startsWith("intent:")) {
                try {
                    // Intent URIs carry an action, data, extras and a target in one string, and
                    // parseUri rebuilds the Intent from them.
                    val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
                    // With component and selector cleared and BROWSABLE added, the Intent resolves
                    // only by its action, category and data, so it reaches activities that accept
                    // browsable links rather than a named component.
                    intent.component = null
                    intent.selector = null
                    if (intent.resolveActivity(packageManager) != null) {
                        startActivity(intent)
                        Log.d("MyWebViewClient", "Handled intent URL: $url")
                        return true
                    } else {
                        Log.w("MyWebViewClient", "No activity found to handle intent: $url")
                        // The fallback is used only when it is http or https, and it is loaded in
                        // this same WebView.
                        val fallbackUrl = intent.getStringExtra("browser_fallback_url")
                        if (fallbackUrl != null && (fallbackUrl.startsWith("http:") || fallbackUrl.startsWith("https:"))) {
                            view.loadUrl(fallbackUrl)
                            return true
                        }
                    }
                } catch (e: URISyntaxException) {
                    Log.e("MyWebViewClient", "Bad intent URI: $url", e)
                }
                // Intent URLs that fail to parse, or resolve to nothing and have no usable
                // fallback, are swallowed, so the WebView never tries to load the intent: scheme
                // itself.
                return true // Consume the URL
            }
            // Other schemes, such as mailto:, fall through to the WebView's default handling.
            return false // Let WebView handle other types
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            Log.d("MyWebViewClient", "Page finished loading: $url")
            // Flushing after each page writes cookies to storage without waiting for onPause.
            CookieManager.getInstance().flush()
        }

        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            super.onReceivedError(view, request, error)
            // Only main-frame failures are logged; failed subresources pass without a log line.
            if (request != null && request.isForMainFrame) {
                Log.e("MyWebViewClient", "Error loading page: ${request.url}, Code: ${error?.errorCode}, Desc: ${error?.description}")
            }
        }
        @SuppressLint("WebViewClientOnReceivedSslError")
        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
            // The base implementation cancels the request, so the page does not continue after an
            // SSL error; this override only adds the log line.
            super.onReceivedSslError(view, handler, error)
            Log.e("MyWebViewClient", "SSL Error: ${error?.toString()}. URL: ${error?.url}")
        }
    }

    private inner class MyWebChromeClient : WebChromeClient() {
        override fun onShowFileChooser(
            webViewLocal: WebView,
            filePathCallback: ValueCallback<Array<Uri?>>,
            fileChooserParams: FileChooserParams
        ): Boolean {
            Log.d("MyWebChromeClient", "onShowFileChooser triggered")
            // An earlier chooser that never got a result is answered with null before the new
            // callback replaces it.
            mUploadMessage?.onReceiveValue(null)
            mUploadMessage = filePathCallback

            // createIntent builds the chooser Intent from the page's accepted types and
            // multiple-selection flag.
            val intent = fileChooserParams.createIntent()
            try {
                // The result comes back in onActivityResult under FILECHOOSER_RESULTCODE.
                startActivityForResult(intent, FILECHOOSER_RESULTCODE)
            } catch (e: Exception) {
                Log.e("MyWebChromeClient", "Cannot open file chooser: ${e.message}", e)
                runOnUiThread {
                    Toast.makeText(this@UptdActivity, "Cannot open file chooser", Toast.LENGTH_SHORT).show()
                }
                // On failure the callback is answered and cleared here, and returning false tells
                // the WebView that no chooser was shown.
                mUploadMessage?.onReceiveValue(null)
                mUploadMessage = null
                return false
            }
            return true
        }

        // Log console messages from WebView for debugging
        override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
            consoleMessage?.let {
                Log.d("WebViewConsole", "${it.message()} -- From line ${it.lineNumber()} of ${it.sourceId()}")
            }
            // Returning true marks the message as handled by this log.
            return true
        }

        // Grants the resources requested by this app's own page (e.g., camera, microphone); any other origin is denied
        override fun onPermissionRequest(request: PermissionRequest?) {
            Log.d("MyWebChromeClient", "onPermissionRequest for ${request?.resources?.joinToString()}")
            val page = Uri.parse(TARGET_URL)
            // Only scheme and host are compared, so a request from the same host over http is
            // denied because the scheme differs. If request is null, the safe call turns the else
            // branch into a no-op.
            if (request?.origin?.scheme == page.scheme && request.origin.host == page.host) request.grant(request.resources) else request?.deny()
        }


        override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
            Log.d("MyWebChromeClient", "onGeolocationPermissionsShowPrompt for $origin")
            super.onGeolocationPermissionsShowPrompt(origin, callback)
        }
    }

    inner class AppDownloadListener : DownloadListener {
        /**
         * Routes on the URL prefix: blob: is only reported, data: is decoded and saved locally,
         * http and https go to DownloadManager, and anything else is rejected with a message.
         */
        override fun onDownloadStart(url: String?, userAgent: String?, contentDisposition: String?, mimetype: String?, contentLength: Long) {
            Log.d("DownloadDebug", "onDownloadStart triggered.")
            Log.d("DownloadDebug", "URL: $url")
            Log.d("DownloadDebug", "User Agent: $userAgent")
            Log.d("DownloadDebug", "Content Disposition: $contentDisposition")
            Log.d("DownloadDebug", "MIME type: $mimetype")
            Log.d("DownloadDebug", "Content Length: $contentLength")
            if (url == null) {
                Log.e("DownloadDebug", "URL is null, cannot start download.")
                Toast.makeText(this@UptdActivity, "Download URL is invalid.", Toast.LENGTH_SHORT).show()
                return
            }

            if (url.startsWith("blob:")) {
                Log.w("DownloadDebug", "Blob URL detected: $url.")
                // A blob URL cannot be fetched from here; the page itself must call
                // Android.processBlobData with the base64 contents.
                Toast.makeText(this@UptdActivity, "Blob URL: Your webpage needs to send this data to the app.", Toast.LENGTH_LONG).show()
            } else if (url.startsWith("data:")) {
                Log.i("DownloadDebug", "Data URI detected. Attempting to process.")
                Toast.makeText(this@UptdActivity, "Processing data URI...", Toast.LENGTH_SHORT).show()
                try {
                    val (mimeTypeInfo, base64Data) = parseDataUri(url)
                    val parsedMimeType = mimeTypeInfo?.first
                    val urlSpecifiedFileName = mimeTypeInfo?.second

                    if (parsedMimeType != null && base64Data != null) {
                        // File name priority: Content-Disposition through guessFileName, then
                        // filename= from the URI, then "downloaded_file." plus an extension from
                        // the type. With neither name and type application/pdf, the result is
                        // downloaded_file.pdf.
                        var finalFileName = if (contentDisposition.isNullOrEmpty()) null else URLUtil.guessFileName(url, contentDisposition, parsedMimeType)
                        // Fallback filename logic
                        if (urlSpecifiedFileName != null && finalFileName == null) {
                            finalFileName = urlSpecifiedFileName
                        }
                        if (finalFileName == null) { // No Content-Disposition and no filename= in the link
                            finalFileName = "downloaded_file." + getExtensionFromMimeType(parsedMimeType)
                        }

                        Log.d("DownloadDebug", "Data URI parsed. FileName: $finalFileName, MimeType: $parsedMimeType")
                        // A new WebAppInterface is built so this path reuses the same
                        // decode-and-save code the page reaches through the bridge.
                        WebAppInterface(this@UptdActivity).processBlobData(base64Data, finalFileName, parsedMimeType)
                    } else {
                        Log.e("DownloadDebug", "Could not parse data URI: $url")
                        Toast.makeText(this@UptdActivity, "Error parsing data URI.", Toast.LENGTH_LONG).show()
                    }
                } catch (e: Exception) {
                    Log.e("DownloadDebug", "Error processing data URI: ${e.message}", e)
                    Toast.makeText(this@UptdActivity, "Error with data URI: ${e.localizedMessage}", Toast.LENGTH_LONG).show()
                }
            } else if (url.startsWith("http:") || url.startsWith("https:")) {
                // Let Android's DownloadManager handle normal HTTP/HTTPS downloads
                Log.i("DownloadDebug", "HTTP/HTTPS URL detected: $url. Starting DownloadManager.")
                val request = DownloadManager.Request(Uri.parse(url))
                request.setMimeType(mimetype)
                // DownloadManager makes its own HTTP request, so the WebView's cookies for this
                // URL are attached by hand to keep the same session.
                val cookies = CookieManager.getInstance().getCookie(url)
                if (cookies != null) {
                    request.addRequestHeader("cookie", cookies)
                    Log.d("DownloadDebug", "Added cookies for DownloadManager.")
                }
                request.addRequestHeader("User-Agent", userAgent)
                request.setDescription("Downloading file...")
                // guessFileName derives the name from the URL, Content-Disposition and mime type,
                // and that name is used both as the title and as the saved file name.
                val filename = URLUtil.guessFileName(url, contentDisposition, mimetype)
                request.setTitle(filename)
                Log.d("DownloadDebug", "DownloadManager Request Title (filename): $filename")
                request.allowScanningByMediaScanner()
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                try {
                    // This can throw if the public Downloads directory cannot be used, which is
                    // why it sits inside the try together with enqueue.
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
                    // The nullable cast lets a missing service reach the message branch instead of
                    // throwing.
                    val dm = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager?
                    if (dm != null) {
                        dm.enqueue(request)
                        Toast.makeText(applicationContext, "Downloading File: $filename", Toast.LENGTH_LONG).show()
                        Log.i("DownloadDebug", "Download enqueued for: $filename")
                    } else {
                        Toast.makeText(applicationContext, "DownloadManager is not available.", Toast.LENGTH_LONG).show()
                        Log.e("DownloadDebug", "DownloadManager service is null.")
                    }
                } catch (e: Exception) {
                    Log.e("DownloadDebug", "Error setting destination or enqueuing download: ${e.message}", e)
                    Toast.makeText(applicationContext, "Error initiating download: ${e.localizedMessage}", Toast.LENGTH_LONG).show()
                }

            } else {
                Log.e("DownloadDebug", "Unsupported URL scheme. The actual URL is: '$url'")
                Toast.makeText(this@UptdActivity, "Unsupported URL for download: $url", Toast.LENGTH_LONG).show()
            }
        }
    }

    // JavaScript Interface
    // The methods in this class can be called from your JavaScript code
    inner class WebAppInterface(private val context: Context) {

        // Receives base64 encoded blob data and saves it to the Downloads directory
        @JavascriptInterface
        fun processBlobData(base64Data: String, fileName: String, mimeType: String) {
            // Bridge methods called from JavaScript run on a WebView background thread rather than
            // the main thread, so every Toast below is posted through runOnUiThread.
            Log.d("WebAppInterface", "processBlobData called.")
            Log.d("WebAppInterface", "FileName: $fileName, MimeType: $mimeType")
            Log.d("WebAppInterface", "Base64 data starts with: ${base64Data.take(100)}")

            // Empty input is rejected before decoding and reported with its own message.
            if (base64Data.isEmpty()) {
                Log.e("WebAppInterface", "Received empty base64 data.")
                runOnUiThread { // UI operations must be on the main thread
                    Toast.makeText(context, "Error: Received no data for download.", Toast.LENGTH_LONG).show()
                }
                return
            }

            try {
                // Decode Base64 data
                val decodedBytes: ByteArray = Base64.decode(base64Data, Base64.DEFAULT)
                Log.d("WebAppInterface", "Decoded byte array size: ${decodedBytes.size}")

                // Decoding can succeed yet produce no bytes, for example from text that is only
                // whitespace; malformed base64 instead throws and reaches the
                // IllegalArgumentException handler below.
                if (decodedBytes.isEmpty()) {
                    Log.e("WebAppInterface", "Decoded data is empty (Base64 decoding might have failed silently or string was 'empty').")
                    runOnUiThread {
                        Toast.makeText(context, "Error: Failed to decode data.", Toast.LENGTH_LONG).show()
                    }
                    return
                }

                // Save the file to device storage
                val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                // The directory is created if missing, and failing to create it stops the save.
                if (!downloadsDir.exists()) {
                    if (!downloadsDir.mkdirs()) {
                        Log.e("WebAppInterface", "Failed to create downloads directory: ${downloadsDir.absolutePath}")
                        runOnUiThread { Toast.makeText(context, "Error: Could not create download directory.", Toast.LENGTH_LONG).show() }
                        return
                    }
                }
                val file = File(downloadsDir, fileName)
                val baseDirPath = downloadsDir.canonicalPath
                // Canonical paths resolve ".." and symbolic links, so a name like "../x.png" lands
                // outside Downloads and is rejected. Appending the separator stops a sibling
                // directory whose name merely begins with the same path from passing the test.
                if (!file.canonicalPath.startsWith(baseDirPath + File.separator)) {
                    Log.e("WebAppInterface", "File name resolves outside the downloads directory: $fileName")
                    runOnUiThread {
                        Toast.makeText(context, "Error: Invalid file name for download.", Toast.LENGTH_LONG).show()
                    }
                    return
                }
                Log.d("WebAppInterface", "Attempting to save file to: ${file.absolutePath}")

                // use closes the stream even if the write throws, and an existing file with the
                // same name is overwritten.
                FileOutputStream(file).use { fos ->
                    fos.write(decodedBytes)
                }
                Log.i("WebAppInterface", "File successfully saved via FileOutputStream: ${file.absolutePath}")
                runOnUiThread {
                    Toast.makeText(context, "File downloaded: ${file.name}", Toast.LENGTH_LONG).show()
                }

                // Use DownloadManager to make it visible in system's download list
                try {
                    val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                    // This only lists the already-written file in the system download list. A
                    // failure here is logged but does not undo the save or the success Toast shown
                    // above.
                    dm.addCompletedDownload(
                        file.name,
                        "Downloaded File: ${file.name}",
                        true, // isMediaScannerScannable
                        mimeType,
                        file.absolutePath,
                        file.length(),
                        true // showNotification
                    )
                    Log.i("WebAppInterface", "File added to DownloadManager successfully.")
                } catch (e: Exception) {
                    Log.e("WebAppInterface", "Error adding file to DownloadManager: ${e.message}", e)
                }

            } catch (e: IllegalArgumentException) {
                // Base64.decode reports bad input with IllegalArgumentException; this handler
                // comes before the general one so that case gets its own message.
                Log.e("WebAppInterface", "Error decoding Base64 string: ${e.message}", e)
                runOnUiThread {
                    Toast.makeText(context, "Error: Invalid data format for download.", Toast.LENGTH_LONG).show()
                }

            } catch (e: Exception) {
                // Covers other failures, such as I/O errors while writing the file.
                Log.e("WebAppInterface", "Error processing blob/data URI data: ${e.message}", e)
                runOnUiThread {
                    Toast.makeText(context, "Error saving downloaded file: ${e.localizedMessage}", Toast.LENGTH_LONG).show()
                }
            }
        }


    }

    override fun onBackPressed() {
        // Back first steps through the WebView's page history and leaves the activity only when
        // that history is empty.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onPause() {
        super.onPause()
        // Pausing the WebView together with the activity; the flush also saves cookies when the
        // app goes to the background.
        webView.onPause()
        CookieManager.getInstance().flush() // Ensure cookies are persisted
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        // After destroy the WebView must not be used again, and this runs last in the lifecycle.
        webView.destroy()
    }
}
