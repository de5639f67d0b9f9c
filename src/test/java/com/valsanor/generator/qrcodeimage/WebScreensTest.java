/*
 * Runs one set of tests against each of two WebView screens, taken by class name from the
 * parameter rows together with their WebView id and start address. Before each test, open builds
 * the screen and takes the shadow of its WebView. Through that shadow the tests call the clients,
 * download listener and JavaScript interface the screen installed, as a page would. The cases
 * cover settings and camera access by origin, link and intent address handling, file upload
 * results, downloads, the blob bridge and back navigation. For a file name with a parent path
 * part, the two screens are expected to behave differently.
 */
package com.valsanor.generator.qrcodeimage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

/**
 * KatalogActivity and UptdActivity, each run through the same cases. Robolectric's WebView loads
 * no page: the tests play the page's part through what the activity set on its WebView.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class WebScreensTest {

    /**
     * The user agent each screen must set; queued downloads must also send it as a header.
     */
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/110.0.0.0 Mobile Safari/537.36";
    /**
     * Payload for every download and blob case, compared byte for byte with the saved files.
     */
    private static final byte[] QR = "QR code bytes".getBytes(StandardCharsets.UTF_8);

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each row holds the screen's simple class name, its WebView id and the address it must
        // load first.
        return Arrays.asList(
                new Object[]{"KatalogActivity", R.id.webView2, "https://qrcode-catalog.example/"},
                new Object[]{"UptdActivity", R.id.webView1, "https://qrcode-app.example/"});
    }

    private final String name;
    private final int webViewId;
    private final String targetUrl;
    /**
     * Rebuilt by open before every test, so no state carries over between tests.
     */
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private WebView webView;
    private ShadowWebView page;

    public WebScreensTest(String name, int webViewId, String targetUrl) {
        this.name = name;
        this.webViewId = webViewId;
        this.targetUrl = targetUrl;
    }

    @Before
    public void open() throws Exception {
        // Looked up in this test's package by simple name, so each parameter must name a class
        // there.
        Class<? extends Activity> type = Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class);
        controller = Robolectric.buildActivity(type).setup();
        activity = controller.get();
        webView = activity.findViewById(webViewId);
        // The shadow records what the screen set on its WebView, including the last address
        // loaded.
        page = shadowOf(webView);
    }

    /**
     * A main-frame GET with a user gesture, as a tapped link sends; headers are left null.
     */
    private static WebResourceRequest link(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    private static WebChromeClient.FileChooserParams chooser(Intent intent) {
        return new WebChromeClient.FileChooserParams() {
            // Returning the given intent lets the test decide what the screen starts for picking.
            @Override public Intent createIntent() { return intent; }
            @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
        };
    }

    private static byte[] saved(String fileName) throws Exception {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);
        // Null means no file of that name was written to the public Downloads directory.
        return file.exists() ? Files.readAllBytes(file.toPath()) : null;
    }

    private void download(String url, String contentDisposition) {
        // Only the address and Content-Disposition vary between cases; the type stays image/png
        // and the length 0.
        page.getDownloadListener().onDownloadStart(url, USER_AGENT, contentDisposition, "image/png", 0);
    }

    private void processBlobData(String base64, String fileName) throws Exception {
        Object bridge = page.getJavascriptInterface("Android");
        // Found by reflection because the bridge's type belongs to the screen; it needs exactly
        // three String parameters.
        Method method = bridge.getClass().getMethod("processBlobData", String.class, String.class, String.class);
        method.invoke(bridge, base64, fileName, "text/plain");
    }

    /** The resources that the screen grants a page of this origin asking for the camera; none when it denies. */
    private String[] cameraGrantedTo(String origin) {
        // A one-element array lets the anonymous request record its answer; it stays null if the
        // screen neither grants nor denies.
        String[][] granted = {null};
        page.getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(origin); }
            @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
            @Override public void grant(String[] resources) { granted[0] = resources; }
            @Override public void deny() { granted[0] = new String[0]; }
        });
        return granted[0];
    }

    @Test
    public void opensItsPageWithTheWebViewSetUp() {
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        assertEquals(USER_AGENT, webView.getSettings().getUserAgentString());
        // CookieManager is a process-wide singleton, so this reads what the screen left on it.
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertNotNull(page.getJavascriptInterface("Android"));
        assertNotNull(page.getDownloadListener());
        assertEquals(targetUrl, page.getLastLoadedUrl());

        // Only the start address's origin gets the camera, and any other origin is denied, which
        // shows here as an empty array.
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, cameraGrantedTo(targetUrl));
        assertArrayEquals(new String[0], cameraGrantedTo("https://other.example/"));
    }

    @Test
    public void linksStayInThePageOrLeaveThroughIntents() {
        // false lets the WebView load an ordinary https link itself.
        assertFalse(page.getWebViewClient().shouldOverrideUrlLoading(webView, link("https://qrcode.example/next")));

        // No app handles the zxing scheme, so the screen must load the percent-encoded
        // browser_fallback_url instead.
        page.getWebViewClient().shouldOverrideUrlLoading(webView,
                link("intent://scan/#Intent;scheme=zxing;package=com.none;S.browser_fallback_url=https%3A%2F%2Ffallback.example%2F;end"));
        assertEquals("https://fallback.example/", page.getLastLoadedUrl());
        // A fallback using the file scheme is refused: the load is consumed but the last address
        // stays the https fallback.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(webView,
                link("intent://scan/#Intent;scheme=zxing;package=com.none;S.browser_fallback_url=file%3A%2F%2F%2Fsdcard%2Fpage.html;end")));
        assertEquals("https://fallback.example/", page.getLastLoadedUrl());

        ComponentName handler = new ComponentName("com.qr.reader", "com.qr.reader.Open");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("qrapp");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(handler);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(handler, filter);
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(webView,
                link("intent://item/42#Intent;scheme=qrapp;action=android.intent.action.VIEW;end")));
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The intent address becomes the qrapp address for item 42, with BROWSABLE added and no
        // explicit component.
        assertEquals(Uri.parse("qrapp://item/42"), started.getData());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(started.getComponent());

        // An intent address that fails to parse is still consumed and starts nothing.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(webView, link("intent:#Intent;X.bad=1;end")));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void uploadHandsThePickedFilesToThePage() {
        // Holds what the page's callback receives, since a lambda cannot assign a local.
        Uri[][] received = new Uri[1][];
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        Uri one = Uri.parse("content://media/picked/1");
        Uri two = Uri.parse("content://media/picked/2");

        assertTrue(page.getWebChromeClient().onShowFileChooser(webView, uris -> received[0] = uris, chooser(pick)));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(one));
        assertArrayEquals(new Uri[]{one}, received[0]);

        page.getWebChromeClient().onShowFileChooser(webView, uris -> received[0] = uris, chooser(pick));
        // Several picks arrive as ClipData and must be passed on in clip order.
        ClipData clip = ClipData.newRawUri("picked", one);
        clip.addItem(new ClipData.Item(two));
        Intent several = new Intent();
        several.setClipData(clip);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, several);
        assertArrayEquals(new Uri[]{one, two}, received[0]);

        page.getWebChromeClient().onShowFileChooser(webView, uris -> received[0] = uris, chooser(pick));
        // A cancel must still answer the page, with null.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(received[0]);

        // Preset so that the null asserted below proves the callback was called.
        received[0] = new Uri[0];
        // Makes starting an unresolvable intent throw, so the chooser cannot open; the screen must
        // return false, call back with null and show a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertFalse(page.getWebChromeClient().onShowFileChooser(webView, uris -> received[0] = uris, chooser(pick)));
        assertNull(received[0]);
        assertEquals("Cannot open file chooser", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadsAreSavedOrQueued() throws Exception {
        // NO_WRAP keeps the base64 on one line inside the data address.
        String base64 = Base64.encodeToString(QR, Base64.NO_WRAP);
        download("data:image/png;filename=qr-" + name + ".png;base64," + base64, null);
        assertArrayEquals(QR, saved("qr-" + name + ".png"));
        // With no filename given, text/plain is saved as downloaded_file.txt.
        download("data:text/plain;base64," + base64, null);
        assertArrayEquals(QR, saved("downloaded_file.txt"));
        // A Content-Disposition filename takes precedence over the one inside the data address.
        download("data:image/png;filename=ignored.png;base64," + base64, "attachment; filename=\"given-" + name + ".png\"");
        assertArrayEquals(QR, saved("given-" + name + ".png"));

        // Set for the download's origin; the queued request must carry it as a cookie header.
        CookieManager.getInstance().setCookie("https://qrcode.example/", "session=1");
        // An https address goes to DownloadManager, titled with its last path segment.
        download("https://qrcode.example/files/code.png", null);
        DownloadManager downloads = activity.getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        DownloadManager.Request queued = shadowOf(downloads).getRequest(0);
        assertEquals("code.png", shadowOf(queued).getTitle());
        assertTrue(shadowOf(queued).getRequestHeaders().contains(new Pair<>("User-Agent", USER_AGENT)));
        assertTrue(shadowOf(queued).getRequestHeaders().contains(new Pair<>("cookie", "session=1")));

        // A blob address cannot be fetched by the app, so the screen only shows a toast.
        download("blob:https://qrcode.example/1234", null);
        assertEquals("Blob URL: Your webpage needs to send this data to the app.", ShadowToast.getTextOfLatestToast());
        // A data address without ;base64 must fail to parse.
        download("data:text/plain,QR", null);
        assertEquals("Error parsing data URI.", ShadowToast.getTextOfLatestToast());
        download("ftp://qrcode.example/code.png", null);
        assertEquals("Unsupported URL for download: ftp://qrcode.example/code.png", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void javaScriptBridgeSavesBlobData() throws Exception {
        // DEFAULT ends the text with a newline, which the bridge's decode must accept.
        processBlobData(Base64.encodeToString(QR, Base64.DEFAULT), "blob-" + name + ".txt");
        assertArrayEquals(QR, saved("blob-" + name + ".txt"));

        processBlobData("", "empty.txt");
        assertEquals("Error: Received no data for download.", ShadowToast.getTextOfLatestToast());
        processBlobData("@@not base64@@", "bad.txt");
        assertEquals("Error: Invalid data format for download.", ShadowToast.getTextOfLatestToast());

        // A name with a parent path part must not leave Downloads; KatalogActivity is expected to
        // keep only the last name part, while UptdActivity refuses it with a toast.
        processBlobData(Base64.encodeToString(QR, Base64.DEFAULT), "../escape-" + name + ".txt");
        assertNull(saved("../escape-" + name + ".txt"));
        if (name.equals("KatalogActivity")) {
            assertArrayEquals(QR, saved("escape-" + name + ".txt"));
        } else {
            assertNull(saved("escape-" + name + ".txt"));
            assertEquals("Error: Invalid file name for download.", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void backGoesBackInThePageThenLeaves() {
        // With page history, back steps back inside the page and the activity stays; without it,
        // back finishes the activity.
        page.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        page.setCanGoBack(false);
        activity.onBackPressed();
        assertEquals(1, page.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }
}
