/*
 * Finds every activity in the app's package that answers a MAIN and LAUNCHER intent, starts each
 * under Robolectric with the intent a launcher would send, and keys it by simple class name. It
 * expects exactly three entries and checks one visible result of each: the gallery heading with
 * its four-column grid, and the page each web screen loads.
 */
package com.valsanor.generator.qrcodeimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Starts each launcher entry of the packaged manifest, as Android's launcher does. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void eachLauncherEntryShowsItsScreen() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.valsanor.generator.qrcodeimage");
        // Granted first so that Galeri goes straight to its list instead of asking for access.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        Map<String, Activity> started = new HashMap<>();
        for (ResolveInfo entry : entries) {
            // Copies the launcher intent and aims it at the resolved class.
            Intent intent = new Intent(launcher).setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
            // The manifest name must be a class on the test classpath; asSubclass throws if it is
            // not an Activity.
            Class<? extends Activity> type = Class.forName(entry.activityInfo.name).asSubclass(Activity.class);
            started.put(type.getSimpleName(), Robolectric.buildActivity(type, intent).setup().get());
        }
        // Keys are simple names, so two entries sharing one would count once.
        assertEquals(3, started.size());

        Activity galeri = started.get("Galeri");
        // Only the prefix is checked, since the count inside depends on what the media store
        // holds.
        assertTrue(((TextView) galeri.findViewById(R.id.gallery_number)).getText().toString().startsWith("Images ("));
        RecyclerView grid = galeri.findViewById(R.id.recyclerview_gallery_images);
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());

        assertEquals("https://qrcode-catalog.example/",
                shadowOf((WebView) started.get("KatalogActivity").findViewById(R.id.webView2)).getLastLoadedUrl());
        assertEquals("https://qrcode-app.example/",
                shadowOf((WebView) started.get("UptdActivity").findViewById(R.id.webView1)).getLastLoadedUrl());
    }
}
