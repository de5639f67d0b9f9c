package com.valsanor.generator.qrcodeimage;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Activity that lists device image paths in a four-column grid once read access to images is
 * granted, and shows the count in galleryNumber.
 */
public class Galeri extends AppCompatActivity {

    TextView galleryNumber;
    RecyclerView recyclerView;
    List<String> imagesList;
    GalleryAdapter galleryAdapter;

    private static final String TAG = "GaleriActivity";
    /**
     * Must match the check in onRequestPermissionsResult, because results with any other request
     * code are ignored.
     */
    private static final int MY_READ_PERMISSION_CODE = 101; // Mendefinisikan konstanta untuk request code izin membaca
    /**
     * Null until the first request is made. handlePermissionDenied falls back to its first entry
     * when the callback reports no denied permission.
     */
    private String[] lastRequestedPermissions; // Menyimpan izin terakhir yang diminta untuk logika rationale

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); // Memanggil metode onCreate dari parent class
        setContentView(R.layout.activity_galery); // Menetapkan layout untuk activity ini

        galleryNumber = findViewById(R.id.gallery_number); // Menginisialisasi TextView galleryNumber
        recyclerView = findViewById(R.id.recyclerview_gallery_images); // Menginisialisasi RecyclerView
        imagesList = new ArrayList<>(); // Menginisialisasi list untuk menyimpan path gambar

        recyclerView.setHasFixedSize(true); // Mengatur RecyclerView memiliki ukuran tetap untuk optimasi
        recyclerView.setLayoutManager(new GridLayoutManager(this, 4)); // Menetapkan GridLayoutManager dengan 4 kolom

        // Inisialisasi GalleryAdapter dengan list gambar dan listener klik
        galleryAdapter = new GalleryAdapter(this, imagesList, imagePath -> {
            Toast.makeText(this, "Image Path: " + imagePath, Toast.LENGTH_SHORT).show(); // Menampilkan toast dengan path gambar saat item diklik
        });

        recyclerView.setAdapter(galleryAdapter); // Menetapkan adapter ke RecyclerView

        Log.d(TAG, "onCreate: Activity created. Checking permissions."); // Log debug
        // The adapter and list must exist before this call, because it can reach loadImages, which
        // clears and fills imagesList and notifies galleryAdapter.
        checkAndRequestPermissions(); // Memulai proses pengecekan dan permintaan izin
    }

    /**
     * Picks the one permission this Android version uses for images: READ_MEDIA_IMAGES on API 33
     * and up, READ_EXTERNAL_STORAGE below. The same choice is repeated in loadImages and onResume,
     * so keep all three in step. If the permission is already held, images load at once; otherwise
     * the answer arrives in onRequestPermissionsResult.
     */
    private void checkAndRequestPermissions() {
        Log.d(TAG, "checkAndRequestPermissions: Checking API version."); // Log debug
        List<String> permissionsToRequest = new ArrayList<>(); // List untuk menyimpan izin yang perlu diminta

        // Menentukan izin yang diperlukan berdasarkan versi Android
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // Untuk Android 13 (API 33) ke atas
            Log.d(TAG, "checkAndRequestPermissions: Targeting API 33+ (TIRAMISU or higher)"); // Log debug
            // Di Android 13+, izin READ_MEDIA_IMAGES lebih spesifik untuk gambar
            permissionsToRequest.add(Manifest.permission.READ_MEDIA_IMAGES);
        } else { // Untuk Android di bawah 13
            Log.d(TAG, "checkAndRequestPermissions: Targeting API < 33"); // Log debug
            // Pada perangkat API lebih rendah, READ_EXTERNAL_STORAGE tetap diperlukan
            permissionsToRequest.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        List<String> permissionsNotYetGranted = new ArrayList<>(); // List untuk izin yang belum diberikan
        for (String permission : permissionsToRequest) {
            // Mengecek apakah izin sudah diberikan
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsNotYetGranted.add(permission); // Jika belum, tambahkan ke list izin yang perlu diminta
                Log.d(TAG, "checkAndRequestPermissions: Permission NOT granted: " + permission); // Log debug
            } else {
                Log.i(TAG, "checkAndRequestPermissions: Permission ALREADY granted: " + permission); // Log info jika izin sudah ada
            }
        }

        if (!permissionsNotYetGranted.isEmpty()) { // Jika ada izin yang belum diberikan
            // Kept so a later denial can still name a permission when the callback reports none as
            // denied.
            lastRequestedPermissions = permissionsNotYetGranted.toArray(new String[0]); // Simpan izin yang diminta
            Log.i(TAG, "checkAndRequestPermissions: Requesting permissions: " + Arrays.toString(lastRequestedPermissions)); // Log info
            // Memulai proses permintaan izin ke pengguna
            ActivityCompat.requestPermissions(this,
                    lastRequestedPermissions,
                    MY_READ_PERMISSION_CODE);
        } else {
            // Jika semua izin yang diperlukan sudah diberikan
            Log.i(TAG, "checkAndRequestPermissions: All necessary permissions already granted. Loading images.");
            loadImages(); // Memuat gambar
        }
    }

    /**
     * Images load only when every result is granted. An empty result array is treated as a denial
     * and goes straight to the denied UI, with no dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults); // Panggil metode parent

        Log.d(TAG, "onRequestPermissionsResult: Request Code: " + requestCode +
                ", Permissions: " + Arrays.toString(permissions) +
                ", Grant Results: " + Arrays.toString(grantResults)); // Log debug

        // Memeriksa apakah request code sesuai dengan yang kita gunakan
        if (requestCode == MY_READ_PERMISSION_CODE) {
            if (grantResults.length > 0) { // Memastikan grantResults tidak kosong
                boolean allPermissionsGranted = true;
                // Memeriksa setiap hasil izin
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        allPermissionsGranted = false;
                        // permissions and grantResults are read at the same index. The bound check
                        // stops a shorter permissions array from throwing while logging.
                        Log.w(TAG, "onRequestPermissionsResult: Permission DENIED: " + (i < permissions.length ? permissions[i] : "Unknown permission from request")); // Log warning jika izin ditolak
                    } else {
                        Log.i(TAG, "onRequestPermissionsResult: Permission GRANTED: " + (i < permissions.length ? permissions[i] : "Unknown permission from request")); // Log info jika izin diberikan
                    }
                }

                if (allPermissionsGranted) {
                    Log.i(TAG, "onRequestPermissionsResult: All permissions granted!"); // Log info
                    Toast.makeText(this, "Permissions granted!", Toast.LENGTH_SHORT).show(); // Tampilkan toast
                    loadImages(); // Muat gambar
                } else {
                    Log.e(TAG, "onRequestPermissionsResult: Not all permissions were granted."); // Log error
                    // Panggil handlePermissionDenied dengan array 'permissions' dan 'grantResults' yang lengkap dari callback
                    handlePermissionDenied(permissions, grantResults);
                }
            } else {
                // Ini biasanya terjadi jika permintaan dibatalkan secara paksa
                Log.e(TAG, "onRequestPermissionsResult: grantResults is empty. Request likely cancelled or no permissions to grant by system.");
                Toast.makeText(this, "Permission request was cancelled or failed.", Toast.LENGTH_LONG).show();
                updateUiForPermissionDenied("Permission request cancelled."); // Update UI untuk menunjukkan izin ditolak
            }
        }
    }

    /**
     * Names the first permission reported as denied. If any denied permission still allows a
     * rationale, the Retry dialog is shown; otherwise the user is pointed to app settings. Neither
     * dialog can be cancelled, so the user always leaves through a button.
     */
    private void handlePermissionDenied(@NonNull String[] requestedPermissions, @NonNull int[] grantResults) {
        // Mencari izin yang benar-benar ditolak dari parameter callback
        String actualDeniedPermission = null;
        boolean userShouldBeShownRationaleForAny = false;

        for (int i = 0; i < requestedPermissions.length; i++) {
            // Entries past the end of grantResults are skipped, so a missing result is never
            // treated as a denial.
            if (i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_DENIED) {
                if (actualDeniedPermission == null) {
                    actualDeniedPermission = requestedPermissions[i]; // Ambil izin pertama yang benar-benar ditolak
                }
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, requestedPermissions[i])) {
                    userShouldBeShownRationaleForAny = true; // Tandai jika ada rationale yang perlu ditampilkan
                    Log.i(TAG, "handlePermissionDenied: Should show rationale for: " + requestedPermissions[i]);
                } else {
                    // Jika shouldShowRequestPermissionRationale mengembalikan false untuk izin yang baru saja ditolak,
                    // kemungkinan besar ini adalah kasus "Don't ask again" atau pembatasan kebijakan.
                    Log.i(TAG, "handlePermissionDenied: Should NOT show rationale for: " + requestedPermissions[i] + " (likely 'Don't ask again' or policy).");
                }
            }
        }

        // Jika tidak ada izin spesifik yang ditolak dari parameter callback (seharusnya tidak terjadi di sini),
        // gunakan izin pertama dari yang kita minta sebagai fallback untuk pesan.
        if (actualDeniedPermission == null && lastRequestedPermissions != null && lastRequestedPermissions.length > 0) {
            // In this fallback the rationale decision comes only from this permission and replaces
            // the loop's result.
            actualDeniedPermission = lastRequestedPermissions[0];
            userShouldBeShownRationaleForAny = ActivityCompat.shouldShowRequestPermissionRationale(this, actualDeniedPermission);
        }

        if (userShouldBeShownRationaleForAny) {
            Log.d(TAG, "handlePermissionDenied: Showing rationale dialog.");
            new AlertDialog.Builder(this)
                    .setTitle("Permission Needed")
                    .setMessage("This app needs access to your gallery (" + (actualDeniedPermission != null ? actualDeniedPermission : "Storage") + ") to display images. Please grant the permission to continue.")
                    .setPositiveButton("Retry", (dialog, which) -> {
                        Log.i(TAG, "handlePermissionDenied: Rationale dialog - Retry clicked.");
                        // Re-runs the whole check, so if access was granted in the meantime,
                        // images load without a new request.
                        checkAndRequestPermissions(); // Mencoba lagi permintaan izin
                    })
                    .setNegativeButton("Cancel", (dialog, which) -> {
                        dialog.dismiss();
                        Log.i(TAG, "handlePermissionDenied: Rationale dialog - Cancel clicked.");
                        Toast.makeText(this, "Gallery feature is disabled as permission was denied.", Toast.LENGTH_LONG).show();
                        updateUiForPermissionDenied("Permission denied by user.");
                    })
                    .setCancelable(false)
                    .create().show();
        } else {
            Log.d(TAG, "handlePermissionDenied: Showing settings dialog (rationale not applicable).");
            final String finalActualDeniedPermission = (actualDeniedPermission == null) ? "Storage/Media" : actualDeniedPermission; // Untuk pesan yang lebih baik
            // Keeps only the part after the last dot for the message; for example,
            // "android.permission.READ_MEDIA_IMAGES" becomes "READ_MEDIA_IMAGES". "Storage/Media"
            // has no dot and stays whole.
            String simpleName = finalActualDeniedPermission.contains(".") ? finalActualDeniedPermission.substring(finalActualDeniedPermission.lastIndexOf('.') + 1) : finalActualDeniedPermission;

            new AlertDialog.Builder(this)
                    .setTitle("Permission Required")
                    .setMessage("The '" + simpleName + "' permission has been denied. To use this feature, please enable it in the app settings.")
                    .setPositiveButton("Go to Settings", (dialog, which) -> {
                        Log.i(TAG, "handlePermissionDenied: Settings dialog - Go to Settings clicked.");
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // The "package" scheme with this app's name opens this app's own details
                        // page in settings.
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        // The denied label lets onResume reload once access is granted there.
                        updateUiForPermissionDenied("Opening app settings.");
                        startActivity(intent);
                        dialog.dismiss();
                    })
                    .setNegativeButton("Cancel", (dialog, which) -> {
                        dialog.dismiss();
                        Log.i(TAG, "handlePermissionDenied: Settings dialog - Cancel clicked.");
                        Toast.makeText(this, "Gallery feature is unavailable without permission.", Toast.LENGTH_LONG).show();
                        updateUiForPermissionDenied("Permission denied (may need manual enable in settings).");
                    })
                    .setCancelable(false)
                    .create().show();
        }
    }


    /**
     * Queries MediaStore for every image, newest first, and refills imagesList with their file
     * paths. If the permission is not held, it returns early with the denied UI.
     */
    private void loadImages() {
        Log.i(TAG, "loadImages: Attempting to load images from MediaStore.");

        // Double check permission (good practice, though should be granted if this is called)
        String permissionToCheck;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionToCheck = Manifest.permission.READ_MEDIA_IMAGES;
        } else {
            permissionToCheck = Manifest.permission.READ_EXTERNAL_STORAGE;
        }

        if (ContextCompat.checkSelfPermission(this, permissionToCheck) != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "loadImages: Permission check failed before loading. This should not happen if logic is correct.");
            updateUiForPermissionDenied("Error: Missing permission before loading images.");
            return;
        }

        // The list is cleared before the query, so a failure partway through leaves only the paths
        // read so far.
        imagesList.clear(); // Clear previous list

        Uri collection;
        // API 29 and up use the external volume content URI; older versions use the fixed
        // EXTERNAL_CONTENT_URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
            Log.d(TAG, "loadImages: Using MediaStore.VOLUME_EXTERNAL for API 29+");
        } else {
            collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            Log.d(TAG, "loadImages: Using MediaStore.EXTERNAL_CONTENT_URI for API < 29");
        }

        // _ID is read only to log rows whose path is null or empty. Those rows are skipped, and
        // only the DATA file path is stored.
        String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
        String sortOrder = MediaStore.Images.Media.DATE_ADDED + " DESC";

        int imageCount = 0;
        try (Cursor cursor = getApplicationContext().getContentResolver().query(
                collection, projection, null, null, sortOrder)) {

            if (cursor != null) {
                // A missing column throws here and lands in the catch below, leaving the list
                // empty.
                int columnIdIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
                int columnPathIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

                while (cursor.moveToNext()) {
                    long id = cursor.getLong(columnIdIndex);
                    String path = cursor.getString(columnPathIndex);
                    if (path != null && !path.isEmpty()) {
                        imagesList.add(path);
                        imageCount++;
                    } else {
                        Log.w(TAG, "loadImages: Found image with null or empty path. ID: " + id);
                    }
                }
                Log.i(TAG, "loadImages: Successfully loaded " + imageCount + " image paths.");
            } else {
                Log.e(TAG, "loadImages: MediaStore query returned a null cursor.");
            }
        } catch (Exception e) {
            // Any failure is reported in a toast, and execution continues so the adapter and label
            // are still updated.
            Log.e(TAG, "loadImages: Error loading images from MediaStore.", e);
            Toast.makeText(this, "Error loading images: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }

        // Runs on every path, including a null cursor or a caught exception, so the grid always
        // reflects imagesList.
        galleryAdapter.notifyDataSetChanged(); // Notify adapter about data change

        // The two conditions always agree here, because imageCount counts exactly the paths added
        // since the clear. The permission chosen inside must match the one in
        // checkAndRequestPermissions.
        if (imagesList.isEmpty() && imageCount == 0) {
            // Check if it's because permission was denied or truly no images
            if (ContextCompat.checkSelfPermission(this, (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_EXTERNAL_STORAGE : Manifest.permission.READ_MEDIA_IMAGES)) != PackageManager.PERMISSION_GRANTED) {
                // This case should ideally be handled by updateUiForPermissionDenied
                // but as a fallback:
                galleryNumber.setText("Images (Permission Denied)");
                Log.w(TAG, "loadImages: No images loaded, permission likely still denied despite loadImages being called.");
            } else {
                galleryNumber.setText("Images (0) - No images found or error.");
                Log.w(TAG, "loadImages: No images found in MediaStore or error during load, but permission is granted.");
            }

        } else {
            galleryNumber.setText("Images (" + imagesList.size() + ")");
        }
    }

    /**
     * Empties the grid and sets a label containing "Permission Denied". onResume keys its reload
     * off that text, so changing the wording stops the reload after the user returns from
     * settings.
     */
    private void updateUiForPermissionDenied(String message) {
        Log.w(TAG, "updateUiForPermissionDenied: " + message);
        galleryNumber.setText("Images (Permission Denied)");
        if (imagesList != null) {
            imagesList.clear(); // Clear any existing items
        }
        if (galleryAdapter != null) {
            galleryAdapter.notifyDataSetChanged(); // Update adapter
        }
    }

    /**
     * Reloads only when the list is empty, the label still contains "Permission Denied", and the
     * permission is now held. Returning from app settings after granting access then fills the
     * grid without a new request.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: Activity resumed.");
        // If the permission was enabled from the app settings meanwhile, reload the images.
        if (imagesList.isEmpty() && galleryNumber.getText().toString().contains("Permission Denied")) {
            Log.d(TAG, "onResume: Images list is empty and UI indicates permission denied. Re-checking.");
            // Attempt to check if permission was granted in settings and reload
            String permissionToCheck;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                permissionToCheck = Manifest.permission.READ_MEDIA_IMAGES;
            } else {
                permissionToCheck = Manifest.permission.READ_EXTERNAL_STORAGE;
            }
            if (ContextCompat.checkSelfPermission(this, permissionToCheck) == PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "onResume: Permission found to be granted now. Loading images.");
                loadImages();
            } else {
                Log.w(TAG, "onResume: Permission still not granted upon resume.");
            }
        }
    }

}
