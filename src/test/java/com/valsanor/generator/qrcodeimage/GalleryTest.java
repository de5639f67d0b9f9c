/*
 * Runs Galeri and FullView under Robolectric with a content provider answering MediaStore's media
 * authority from three fixed rows, one of which has an empty path. The tests cover the image count
 * label and list once access is granted, and the two dialogs for a denied READ_MEDIA_IMAGES
 * request, with and without a rationale. They also cover loading on resume after access is granted
 * in settings, and FullView drawing a file it is given. giveMediaStore registers and fills the
 * provider before each test, and each test builds its own activity.
 */
package com.valsanor.generator.qrcodeimage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/** Galeri and FullView, with a media store that the test fills standing in for Android's. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    private static final String READ = Manifest.permission.READ_MEDIA_IMAGES;

    /** Answers any query with the rows the test gave, as (_id, _data). */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Filled after the provider is created and read on every query; each array needs two
         * values in the order of the _id and _data columns.
         */
        final List<Object[]> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Projection, selection and sort order are ignored, so rows come back in the order
            // added, ids 3, 2, 1.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "_data"});
            rows.forEach(cursor::addRow);
            return cursor;
        }

        /**
         * Writes are not exercised by these tests and do nothing.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private Application app;

    @Before
    public void giveMediaStore() {
        app = RuntimeEnvironment.getApplication();
        // Registering under MediaStore's authority routes Galeri's media queries to this instance.
        MediaStoreStandIn media = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        media.rows.add(new Object[]{3, "/sdcard/DCIM/newest.jpg"});
        // With this empty path, the granted test expects 2 images from 3 rows.
        media.rows.add(new Object[]{2, ""});
        media.rows.add(new Object[]{1, "/sdcard/DCIM/oldest.png"});
    }

    private static String label(Galeri galeri) {
        return ((TextView) galeri.findViewById(R.id.gallery_number)).getText().toString();
    }

    private static AlertDialog latestDialog() {
        // ShadowDialog returns a plain Dialog; the cast holds only if Galeri shows an androidx
        // AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String title(AlertDialog dialog) {
        // alertTitle is the title view inside appcompat's alert layout.
        return ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper runs whatever the button's handler posted before the test
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void grantedAccessListsTheMediaStorePathsAndATapOpensFullView() {
        shadowOf(app).grantPermissions(READ);
        Galeri galeri = Robolectric.buildActivity(Galeri.class).setup().get();
        // Runs work queued on the main looper so the loaded list is shown before the asserts.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Images (2)", label(galeri));
        // Same order as the provider's rows, highest id first, with the empty path left out.
        assertEquals(Arrays.asList("/sdcard/DCIM/newest.jpg", "/sdcard/DCIM/oldest.png"), galeri.imagesList);
        RecyclerView grid = galeri.findViewById(R.id.recyclerview_gallery_images);
        assertEquals(2, grid.getChildCount());

        // Position 1 is the second path; the click reaches the adapter's listener, which shows the
        // toast, and then starts FullView.
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("Image Path: /sdcard/DCIM/oldest.png", ShadowToast.getTextOfLatestToast());
        Intent opened = shadowOf(galeri).getNextStartedActivity();
        assertEquals(FullView.class.getName(), opened.getComponent().getClassName());
        assertEquals("/sdcard/DCIM/oldest.png", opened.getStringExtra("img_id"));
    }

    @Test
    public void deniedAccessWithRationaleOffersRetryAndCancel() {
        Galeri galeri = Robolectric.buildActivity(Galeri.class).setup().get();
        // setup ran the activity to resume without the permission, so Galeri has already asked
        // once.
        ShadowActivity.PermissionsRequest first = shadowOf(galeri).getLastRequestedPermission();
        assertArrayEquals(new String[]{READ}, first.requestedPermissions);
        // Set after the first request so that the denial below takes the rationale branch.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(READ, true);

        // -1 is PackageManager.PERMISSION_DENIED, and 101 is the request code Galeri is expected
        // to use.
        galeri.onRequestPermissionsResult(101, new String[]{READ}, new int[]{-1});
        assertEquals("Permission Needed", title(latestDialog()));
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        // The positive button asks again, which records a new request object.
        assertNotSame(first, shadowOf(galeri).getLastRequestedPermission());

        galeri.onRequestPermissionsResult(101, new String[]{READ}, new int[]{-1});
        click(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Images (Permission Denied)", label(galeri));
        assertEquals("Gallery feature is disabled as permission was denied.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deniedAccessWithoutRationaleLeadsToSettingsAndAnEmptyResultIsADenial() {
        // The rationale stays false, as for a permission denied for good, so the settings dialog
        // is expected.
        Galeri galeri = Robolectric.buildActivity(Galeri.class).setup().get();

        galeri.onRequestPermissionsResult(101, new String[]{READ}, new int[]{-1});
        AlertDialog dialog = latestDialog();
        assertEquals("Permission Required", title(dialog));
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(galeri).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The package URI makes settings open this app's details page.
        assertEquals(Uri.parse("package:com.valsanor.generator.qrcodeimage"), settings.getData());

        // Empty arrays, as Android delivers for an interrupted request, must count as a denial.
        galeri.onRequestPermissionsResult(101, new String[0], new int[0]);
        assertEquals("Images (Permission Denied)", label(galeri));
        assertEquals("Permission request was cancelled or failed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void accessGrantedInSettingsLoadsTheImagesOnResume() {
        // The controller is kept so the test can drive the lifecycle after returning from
        // settings.
        ActivityController<Galeri> controller = Robolectric.buildActivity(Galeri.class).setup();
        Galeri galeri = controller.get();
        galeri.onRequestPermissionsResult(101, new String[]{READ}, new int[]{-1});
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE);

        shadowOf(app).grantPermissions(READ);
        // Access is granted while the activity is away, so the resume that follows is where Galeri
        // must notice it and load the 2 images.
        controller.pause().stop().restart().start().resume();
        assertEquals("Images (2)", label(galeri));
    }

    @Test
    public void fullViewDrawsTheImageItIsGiven() throws Exception {
        File png = new File(app.getCacheDir(), "qr.png");
        // An 8 by 4 black PNG written with ImageIO, which works on the JVM that Robolectric runs
        // on.
        ImageIO.write(new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        FullView fullView = Robolectric.buildActivity(FullView.class,
                new Intent(app, FullView.class).putExtra("img_id", png.getAbsolutePath())).setup().get();
        ImageView image = fullView.findViewById(R.id.img_full);

        // Glide decodes off the main thread, so this polls up to 100 times, 50 ms apart (about 5
        // s), idling the looper so the posted result reaches the view.
        for (int i = 0; i < 100 && image.getDrawable() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(image.getDrawable());
        // Glide scales the 8x4 image to fit the view, keeping its proportions
        assertEquals(2 * image.getDrawable().getIntrinsicHeight(), image.getDrawable().getIntrinsicWidth());
    }
}
