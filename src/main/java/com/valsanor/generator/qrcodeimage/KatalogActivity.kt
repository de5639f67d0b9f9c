/*
 * Hosts a fixed catalog web page in a WebView and bridges what a plain WebView cannot do alone:
 * file uploads, downloads, external app links and saving page-generated files. onCreate configures
 * the WebView, installs a chrome client, a navigation client, a download listener and a JavaScript
 * bridge, then loads the page. File uploads run in two steps: the chrome client stores the page's
 * callback in mUploadMessage and starts a picker, and onActivityResult later answers that same
 * callback. Downloads split by URL scheme: http(s) goes to DownloadManager, data: URIs are parsed
 * by parseDataUri and saved through WebAppInterface.processBlobData, the same method pages call
 * directly through the bridge.
 */
package com.valsanor.generator.qrcodeimage

import android.annotation.SuppressLint
import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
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

class KatalogActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    /**
     * Pending upload callback from the page, set in onShowFileChooser and answered and cleared in
     * onActivityResult; at most one is held at a time.
     */
    private var mUploadMessage: ValueCallback<Array<Uri?>>? = null
    /**
     * Request code for the file picker; onActivityResult ignores any result that does not carry
     * this value.
     */
    private val FILECHOOSER_RESULTCODE = 1
    private val TARGET_URL = "https://qrcode-catalog.example/"
    private val CUSTOM_USER_AGENT =
        "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/110.0.0.0 Mobile Safari/537.36"

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_katalog)

        // Remote WebView debugging is switched on only when the app is built as debuggable.
        if ((applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true)
        }

        webView = findViewById(R.id.webView2)

        // JavaScript and DOM storage are needed by the page itself; the user agent is replaced so
        // the site sees a mobile browser string instead of the WebView default.
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            userAgentString = CUSTOM_USER_AGENT
        }

        // Third-party cookies are enabled per WebView, so this must follow the lookup of webView
        // above.
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        cookieManager.setAcceptThirdPartyCookies(webView, true)

        // Clients, the bridge and the download listener are all attached before loadUrl, so the
        // first page load already goes through them and sees the injected bridge object.
        webView.webViewClient = MyWebViewClient()
        webView.webChromeClient = MyWebChromeClient()
        // Exposed to page scripts as "Android"
        webView.addJavascriptInterface(WebAppInterface(this), "Android")

        webView.setDownloadListener(AppDownloadListener())

        Log.d("IMAGEQRCODEGENERATOR", "Loading URL: $TARGET_URL")
        webView.loadUrl(TARGET_URL)
    }

    private inner class MyWebChromeClient : WebChromeClient() {

        override fun onShowFileChooser(
            webViewLocal: WebView,
            filePathCallback: ValueCallback<Array<Uri?>>,
            fileChooserParams: FileChooserParams
        ): Boolean {
            Log.d("MyWebChromeClient", "onShowFileChooser triggered")
            // A page can open a new chooser while an older one is still pending; the older
            // callback is answered with null first so it does not stay open forever.
            if (mUploadMessage != null) {
                mUploadMessage!!.onReceiveValue(null)
            }
            mUploadMessage = filePathCallback

            // The intent is built from the page's file input attributes, such as accepted types
            // and multiple selection.
            val intent = fileChooserParams.createIntent()
            try {
                // Returning true tells the WebView the app will deliver the result later through
                // filePathCallback.
                startActivityForResult(intent, FILECHOOSER_RESULTCODE)
                return true
            } catch (e: Exception) {
                Log.e("MyWebChromeClient", "Cannot open file chooser: ${e.message}", e)
                runOnUiThread { Toast.makeText(this@KatalogActivity, "Cannot open file chooser", Toast.LENGTH_SHORT).show() }
                // On failure the callback is answered right away and false is returned, so the
                // page is not left waiting on a result that will never arrive.
                mUploadMessage?.onReceiveValue(null) // Ensure callback is fulfilled
                mUploadMessage = null
                return false
            }
        }

        override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
            if (consoleMessage != null) {
                Log.d(
                "WebViewConsole",
                "${consoleMessage.message()} -- From line ${consoleMessage.lineNumber()} of ${consoleMessage.sourceId()}"
            )
            }
            // Returning true marks the message as handled after it has been written to logcat.
            return true
        }

        override fun onPermissionRequest(request: PermissionRequest?) {
            Log.d("MyWebChromeClient", "onPermissionRequest for ${request?.resources?.joinToString()}")
            val page = Uri.parse(TARGET_URL)
            // Only this app's own page gets what it asks for; any other origin is denied
            if (request?.origin?.scheme == page.scheme && request.origin.host == page.host) request.grant(request.resources) else request?.deny()
        }

        override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
            Log.d("MyWebChromeClient", "onGeolocationPermissionsShowPrompt for $origin")
            super.onGeolocationPermissionsShowPrompt(origin, callback)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d("pdfOnline", "onActivityResult: requestCode=$requestCode, resultCode=$resultCode")

        // Every path through this branch that finds a pending callback answers it exactly once and
        // then clears it, so the next file input click can open a new chooser.
        if (requestCode == FILECHOOSER_RESULTCODE) {
            if (mUploadMessage == null) {
                Log.w("pdfOnline", "mUploadMessage is null in onActivityResult, nothing to do.")
                return
            }
            var resultsToSend: Array<Uri?>? = null
            // A cancelled picker, or an OK result with no data, leaves resultsToSend null, which
            // the page treats as no file chosen.
            if (resultCode == Activity.RESULT_OK && data != null) {
                // Single selections arrive as the intent's data URI; multiple selections arrive
                // only in clipData, so the data URI is checked first.
                val dataString = data.dataString // For single file selection
                if (dataString != null) {
                    resultsToSend = arrayOf(data.dataString?.let { Uri.parse(it) })
                    Log.d("pdfOnline", "File selected (single): $dataString")
                } else if (data.clipData != null) { // For multiple file selection
                    val clipData = data.clipData!!
                    val count = clipData.itemCount
                    // The array is sized from the clip count, so picking three files gives indices
                    // 0 to 2, each filled from the matching clip item.
                    resultsToSend = arrayOfNulls(count)
                    for (i in 0 until count) {
                        resultsToSend[i] = clipData.getItemAt(i).uri
                    }
                    Log.d("pdfOnline", "Files selected (multiple): ${resultsToSend.joinToString { it.toString() }}")
                }
            }
            // Pass null if nothing was selected
            mUploadMessage?.onReceiveValue(resultsToSend)
            mUploadMessage = null
        }
    }

    /**
     * Splits a data URI at its first comma into header and payload, then scans the
     * semicolon-separated header parts. Example: a header "image/png;filename=my file.png;base64"
     * gives MIME type "image/png", file name "my_file.png" after sanitizing, and the payload text
     * as-is. The payload is returned only when a base64 part exists; a missing comma, a non-data
     * scheme or an exception gives Pair(null, null).
     */
    private fun parseDataUri(dataUri: String): Pair<Pair<String, String?>?, String?> {
        // Returns Pair(Pair(MimeType, FileName), Base64Data)
        try {
            if (!dataUri.startsWith("data:")) return Pair(null, null)

            val headerEnd = dataUri.indexOf(',')
            if (headerEnd == -1) return Pair(null, null)

            // Index 5 skips the "data:" prefix, so the header is everything between that prefix
            // and the comma.
            val header = dataUri.substring(5, headerEnd) // Contains MimeType, optional charset, and base64 marker
            val data = dataUri.substring(headerEnd + 1)

            val parts = header.split(';')
            // The first header part is taken as the MIME type, whatever its content.
            var mimeType = parts.firstOrNull()?.trim() ?: "application/octet-stream" // Default MIME type
            var fileName: String? = null
            var isBase64 = false

            for (part in parts) {
                val trimmedPart = part.trim()
                if (trimmedPart.equals("base64", ignoreCase = true)) {
                    isBase64 = true
                } else if (trimmedPart.startsWith("filename=", ignoreCase = true)) {
                    // Characters outside letters, digits, dot, underscore and hyphen become
                    // underscores, so slashes cannot form path segments.
                    fileName = trimmedPart.substring("filename=".length).trim()
                        .replace("[^a-zA-Z0-9._-]".toRegex(), "_") // Sanitize
                }
            }

            if (!isBase64) {
                Log.e("DataUriParser", "Data URI is not Base64 encoded or 'base64' marker missing: $header")
                return Pair(Pair(mimeType, fileName), null) // Return nulls for data if not base64
            }
            return Pair(Pair(mimeType, fileName), data) // Return the Base64 data string
        } catch (e: Exception) {
            Log.e("DataUriParser", "Failed to parse Data URI: $dataUri", e)
            return Pair(null, null)
        }
    }

    /**
     * Asks the platform MIME table first; only if it has no answer does the small fallback table
     * apply, and any unknown or null type gives the generic "file" extension.
     */
    private fun getExtensionFromMimeType(mimeType: String?): String {
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType) ?: run {
            when (mimeType?.lowercase()) {
                "application/pdf" -> "pdf"
                "text/plain" -> "txt"
                else -> "file"
            }
        }
    }


    /**
     * Chooses one handling path per URL scheme: blob: URLs only show a hint, data: URIs are
     * decoded and saved locally, http(s) goes to the system download service, and anything else is
     * rejected with a message.
     */
    inner class AppDownloadListener : DownloadListener {
        override fun onDownloadStart(
            url: String?,
            userAgent: String?,
            contentDisposition: String?,
            mimetype: String?,
            contentLength: Long
        ) {
            Log.d("DownloadDebug", "onDownloadStart triggered.")
            Log.d("DownloadDebug", "URL: $url")
            Log.d("DownloadDebug", "User Agent: $userAgent")
            Log.d("DownloadDebug", "Content Disposition: $contentDisposition")
            Log.d("DownloadDebug", "MIME type: $mimetype")
            Log.d("DownloadDebug", "Content Length: $contentLength")

            if (url == null) {
                Log.e("DownloadDebug", "URL is null, cannot start download.")
                Toast.makeText(this@KatalogActivity, "Download URL is invalid.", Toast.LENGTH_SHORT).show()
                return
            }

            // Blob URLs belong to the page's own memory and cannot be fetched from outside, so the
            // page must pass the bytes through the Android bridge instead.
            if (url.startsWith("blob:")) {
                Log.w("DownloadDebug", "Blob URL detected: $url.")
                Toast.makeText(
                    this@KatalogActivity,
                    "Blob URL: Your webpage needs to send this data to the app.",
                    Toast.LENGTH_LONG
                ).show()
            } else if (url.startsWith("data:")) {
                Log.i("DownloadDebug", "Data URI detected. Attempting to process.")
                Toast.makeText(this@KatalogActivity, "Processing data URI...", Toast.LENGTH_SHORT).show()

                try {
                    val (mimeAndFilePair, base64Data) = parseDataUri(url)

                    // Parsing succeeds only when both the header and base64 payload come back; a
                    // non-base64 data URI lands in the else branch.
                    if (mimeAndFilePair != null && base64Data != null) {
                        val (extractedMimeType, extractedFileName) = mimeAndFilePair

                        // Determine filename: guess from Content-Disposition if given, else from data URI, else a default
                        val finalFileName =
                            (if (contentDisposition.isNullOrEmpty()) null else URLUtil.guessFileName(url, contentDisposition, extractedMimeType)) ?: extractedFileName ?: "downloaded_file.${getExtensionFromMimeType(extractedMimeType)}"

                        // Example: no Content-Disposition, no filename part and MIME type
                        // "application/pdf" resolve to "downloaded_file.pdf".
                        Log.d("DownloadDebug", "Data URI parsed. FileName: $finalFileName, MimeType: $extractedMimeType")

                        // Save the decoded data the same way the JavaScript interface does
                        WebAppInterface(this@KatalogActivity).processBlobData(base64Data, finalFileName, extractedMimeType)

                    } else {
                        Log.e("DownloadDebug", "Could not parse data URI: $url")
                        Toast.makeText(this@KatalogActivity, "Error parsing data URI.", Toast.LENGTH_LONG).show()
                    }
                } catch (e: Exception) {
                    Log.e("DownloadDebug", "Error processing data URI: ${e.message}", e)
                    Toast.makeText(this@KatalogActivity, "Error with data URI: ${e.localizedMessage}", Toast.LENGTH_LONG).show()
                }
            } else if (url.startsWith("http:") || url.startsWith("https:")) {
                Log.i("DownloadDebug", "HTTP/HTTPS URL detected: $url. Starting DownloadManager.")
                // Standard HTTP/HTTPS download using DownloadManager
                val request = DownloadManager.Request(Uri.parse(url))
                request.setMimeType(mimetype)
                // The page's cookies are copied onto the request so a session-protected file is
                // fetched with the same login as the page.
                val cookies = CookieManager.getInstance().getCookie(url)
                if (cookies != null) {
                    request.addRequestHeader("cookie", cookies)
                    Log.d("DownloadDebug", "Added cookies for DownloadManager")
                }
                request.addRequestHeader("User-Agent", userAgent)
                request.setDescription("Downloading file...")
                // The same guessed name is used as the notification title and as the file name in
                // the public Downloads folder.
                val filename = URLUtil.guessFileName(url, contentDisposition, mimetype)
                request.setTitle(filename)
                Log.d("DownloadDebug", "DownloadManager Request Title (filename): $filename")
                request.allowScanningByMediaScanner()
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                // Setting the destination and enqueuing can both throw, so they share one try
                // block and either failure only shows a toast.
                try {
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
                    val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager?
                    if (dm != null) {
                        dm.enqueue(request)
                        Toast.makeText(applicationContext, "Downloading File: $filename", Toast.LENGTH_LONG).show() // Use applicationContext for Toast from here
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
                Toast.makeText(this@KatalogActivity, "Unsupported URL for download: $url", Toast.LENGTH_LONG).show()
            }
        }
    }

    // WebViewClient class (MyWebViewClient)
    private inner class MyWebViewClient : WebViewClient() {

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url = request.url.toString()
            Log.d("MyWebViewClient", "shouldOverrideUrlLoading (request): $url")

            // Ordinary web links stay inside this WebView.
            if (url.startsWith("http:") || url.startsWith("https:")) {
                return false // Let WebView handle standard http/https URLs
            } else if (url.startsWith("intent:")) {
                try {
                    val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                    // Adding the browsable category and clearing component and selector means the
                    // intent resolves only by its action and data to activities that accept links
                    // from a browser.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
                    intent.component = null
                    intent.selector = null
                    if (intent.resolveActivity(packageManager) != null) {
                        startActivity(intent)
                        Log.d("MyWebViewClient", "Handled intent URL: $url")
                        return true
                    } else {
                        Log.w("MyWebViewClient", "No activity found to handle intent: $url")
                        val fallbackUrl = intent.getStringExtra("browser_fallback_url")
                        // The fallback extra is followed only when it is an http(s) address, and
                        // it loads in this same WebView.
                        if (fallbackUrl != null && (fallbackUrl.startsWith("http:") || fallbackUrl.startsWith("https:"))) {
                            view.loadUrl(fallbackUrl)
                            return true
                        }
                    }
                } catch (e: URISyntaxException) {
                    Log.e("MyWebViewClient", "Bad intent URI: $url", e)
                }
                // true is returned even when nothing was launched, so the WebView never tries to
                // load the intent: text as a page.
                return true // Consumed or failed
            }
            return false // Let WebView handle other schemes
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            Log.d("MyWebViewClient", "Page finished loading: $url")
            // Flushing writes cookies to persistent storage after each page, so a session survives
            // if the process is killed.
            CookieManager.getInstance().flush()
        }

        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            super.onReceivedError(view, request, error)
            // Only failures of the top-level page are logged; failures of images, scripts and
            // other subresources pass silently.
            if (request != null && request.isForMainFrame) {
                Log.e("MyWebViewClient", "Error loading page: ${request.url}, Code: ${error?.errorCode}, Desc: ${error?.description}")
            }
        }

        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
            // The base implementation is called and the error is logged; the callback does not
            // call handler.proceed.
            super.onReceivedSslError(view, handler, error)
            Log.e("MyWebViewClient", "SSL Error: ${error?.toString()}. URL: ${error?.url}")
        }
    }

    /**
     * Object the page reaches through the "Android" bridge, also created directly by
     * AppDownloadListener for data URIs. Bridge calls run on a WebView background thread, not the
     * main thread, which is why every toast in processBlobData is posted with runOnUiThread.
     */
    inner class WebAppInterface(private val context: Context) {
        @JavascriptInterface
        fun processBlobData(base64Data: String, fileName: String, mimeType: String) {
            Log.d("WebAppInterface", "processBlobData called.")
            Log.d("WebAppInterface", "FileName: $fileName, MimeType: $mimeType")
            Log.d("WebAppInterface", "Base64 data starts with: ${base64Data.take(100)}")

            if (base64Data.isEmpty()) {
                Log.e("WebAppInterface", "Received empty base64 data.")
                runOnUiThread {
                    Toast.makeText(context, "Error: Received no data for download.", Toast.LENGTH_LONG).show()
                }
                return
            }
            try {
                val decodedBytes = Base64.decode(base64Data, Base64.DEFAULT)
                Log.d("WebAppInterface", "Decoded byte array size: ${decodedBytes.size}")

                if (decodedBytes.isEmpty()){
                    Log.e("WebAppInterface", "Decoded data is empty (Base64 decoding might have failed silently or string was 'empty').")
                    runOnUiThread {
                        Toast.makeText(context, "Error: Failed to decode data.", Toast.LENGTH_LONG).show()
                    }
                    return
                }

                // The folder is created on demand; if mkdirs fails nothing is written.
                val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                if (!downloadsDir.exists()) {
                    if (!downloadsDir.mkdirs()) {
                        Log.e("WebAppInterface", "Failed to create downloads directory: ${downloadsDir.absolutePath}")
                        runOnUiThread { Toast.makeText(context, "Error: Could not create download directory.", Toast.LENGTH_LONG).show() }
                        return
                    }
                }

                // Keep only the last path segment so the file stays inside the downloads directory
                val file = File(downloadsDir, File(fileName).name)
                Log.d("WebAppInterface", "Attempting to save file to: ${file.absolutePath}")

                // use closes the stream even when write throws; an existing file with the same
                // name is overwritten.
                FileOutputStream(file).use { fos ->
                    fos.write(decodedBytes)
                }
                Log.i("WebAppInterface", "File successfully saved via FileOutputStream: ${file.absolutePath}")

                runOnUiThread {
                    Toast.makeText(context, "File downloaded: ${file.name}", Toast.LENGTH_LONG).show()
                }
                // Registering the saved file with DownloadManager lists it in the system Downloads
                // view; a failure here is only logged because the file has already been written.
                try {
                    val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                    // The file length is read after the stream is closed, so it equals the number
                    // of decoded bytes written.
                    dm.addCompletedDownload(file.name, "Downloaded File: ${file.name}", true, mimeType, file.absolutePath, file.length(), true)
                    Log.i("WebAppInterface", "File added to DownloadManager successfully.")
                } catch (e: Exception) {
                    Log.e("WebAppInterface", "Error adding file to DownloadManager: ${e.message}", e)
                }
            } catch (e: IllegalArgumentException) { // Base64 decoding error
                Log.e("WebAppInterface", "Error decoding Base64 string: ${e.message}", e)
                runOnUiThread { Toast.makeText(context, "Error: Invalid data format for download.", Toast.LENGTH_LONG).show() }
            } catch (e: Exception) {
                Log.e("WebAppInterface", "Error processing blob/data URI data: ${e.message}", e)
                runOnUiThread {
                    Toast.makeText(context, "Error saving downloaded file: ${e.localizedMessage}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Back first walks the WebView's page history and closes the activity only once there is no
     * earlier page.
     */
    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onPause() {
        super.onPause()
        // Pausing the WebView stops its timers and media while the activity is hidden, and cookies
        // are flushed so a session is kept if the app is stopped while in the background.
        webView.onPause()
        CookieManager.getInstance().flush()
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Frees the WebView's native resources; the view cannot be used after this call.
        webView.destroy()
    }
}
