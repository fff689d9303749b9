/*
 * Robolectric tests for the static helpers on BaseAppActivity that the native side calls: dialogs,
 * opening other apps, app and device facts, screen settings, saving to the gallery, the internet
 * check and posting to the main thread. Each test relaunches through AppStart.launch. The helpers
 * take no activity argument, so the assertions read the state of the launched activity.
 */
package org.cocos2dx.cpp;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class DeviceHelpersTest {
    /**
     * game drives the lifecycle, and activity is the instance whose shadow records started intents
     * and permission requests.
     */
    private ActivityController<BaseAppActivity> game;
    private BaseAppActivity activity;

    @Before
    public void start() {
        game = AppStart.launch();
        activity = game.get();
    }

    /**
     * The helpers show their dialogs only after the main looper runs, so the looper is idled
     * before the newest dialog is fetched and asserted visible.
     */
    private AlertDialog shownDialog() {
        shadowOf(getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void rateMeDialogFillsItsTextsAndOpensTheRatingUri() {
        // %STORE% is replaced by the store argument, giving "Rate us on Google Play!", while the
        // title "Rate%APPNAME%" is expected to read just "Rate".
        BaseAppActivity.showRateMeDialog("market://details?id=com.rennoto.mysteries", "Google Play",
                "Rate%APPNAME%", "Rate us on %STORE%!", "Rate now", "No, thanks");
        AlertDialog dialog = shownDialog();
        assertEquals("Rate", shadowOf(dialog).getTitle().toString());
        assertEquals("Rate us on Google Play!", shadowOf(dialog).getMessage().toString());
        // The positive button must start an ACTION_VIEW intent for the rating URI that was passed
        // in.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("market://details?id=com.rennoto.mysteries", opened.getDataString());

        // A second dialog with an empty title and message, used to check that the decline text
        // sits on the neutral button.
        BaseAppActivity.showRateMeDialog("market://details?id=x", "Store", "", "", "Rate now", "No, thanks");
        dialog = shownDialog();
        assertEquals("No, thanks", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // getNextStartedActivity consumes what it returns; the earlier intent was already taken,
        // so null means the decline started nothing.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void alertShowsItsMessageAndButton() {
        BaseAppActivity.showAlert("Saved to the gallery", "OK");
        AlertDialog dialog = shownDialog();
        assertEquals("Saved to the gallery", shadowOf(dialog).getMessage().toString());
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void openApplicationLaunchesAnInstalledPackageElseTheMarket() {
        ComponentName other = new ComponentName("com.example.other", "com.example.other.Main");
        // Registers a fake installed package with a MAIN/LAUNCHER filter so the package manager
        // can resolve a launch intent for it.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(other);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(other, launcher);

        assertTrue(BaseAppActivity.canOpenApplication("com.example.other"));
        BaseAppActivity.openApplication("com.example.other", "market://details?id=com.example.other");
        assertEquals(other, shadowOf(activity).getNextStartedActivity().getComponent());

        assertFalse(BaseAppActivity.canOpenApplication("com.example.missing"));
        BaseAppActivity.openApplication("com.example.missing", "market://details?id=com.example.missing");
        // For a package that is not installed, openApplication falls back to opening the market
        // URI.
        assertEquals("market://details?id=com.example.missing", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void appAndDeviceFacts() {
        assertEquals(Build.VERSION.RELEASE, BaseAppActivity.getSystemVersion());
        // The build version is the application version 2.72 followed by 853 in parentheses, while
        // getApplicationVersion gives 2.72 alone.
        assertEquals("2.72(853)", BaseAppActivity.getCurrentBuildVersion());
        assertEquals("2.72", BaseAppActivity.getApplicationVersion());
        assertEquals("Robolectric", BaseAppActivity.getDeviceModel());
        assertFalse(BaseAppActivity.isDeviceTablet());
        // The default device is phone-sized; qualifiers of 800x1280dp make it count as a tablet.
        RuntimeEnvironment.setQualifiers("w800dp-h1280dp-hdpi");
        assertTrue(BaseAppActivity.isDeviceTablet());
    }

    @Test
    public void screenSettingsReachTheActivityAndTheEngineView() {
        BaseAppActivity.setPortraitOrientation();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        BaseAppActivity.setLandscapeOrientation();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());

        // Clearing sActivity and then relaunching checks that a multi-touch setting made while no
        // activity exists is applied to the next activity's GL view.
        BaseAppActivity.sActivity = null;
        BaseAppActivity.setMultiTouchEnabled(false);
        activity = AppStart.launch().get();
        assertFalse(activity.getGLSurfaceView().isMultipleTouchEnabled());
        BaseAppActivity.setMultiTouchEnabled(true);
        assertTrue(activity.getGLSurfaceView().isMultipleTouchEnabled());

        // Disabling the idle timer maps to keepScreenOn on the GL surface view.
        BaseAppActivity.setIdleTimerDisabled(true);
        assertTrue(activity.getGLSurfaceView().getKeepScreenOn());
        BaseAppActivity.setIdleTimerDisabled(false);
        assertFalse(activity.getGLSurfaceView().getKeepScreenOn());

        int accelerated = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        BaseAppActivity.setHardwareAccelerated(true);
        // Masking keeps only the hardware-acceleration bit, which equals the flag when it is set
        // and 0 when it is cleared.
        assertEquals(accelerated, activity.getWindow().getAttributes().flags & accelerated);
        BaseAppActivity.setHardwareAccelerated(false);
        assertEquals(0, activity.getWindow().getAttributes().flags & accelerated);
    }

    /**
     * Counts the rows in the external MediaStore images table; a null cursor counts as 0.
     */
    private int galleryImages() {
        try (Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null)) {
            return cursor == null ? 0 : cursor.getCount();
        }
    }

    @Test
    public void saveImageToGalleryAsksForPermissionThenSavesOnlyImages() throws Exception {
        // Makes Robolectric's BitmapFactory reject data that is not an image, so the text file
        // below fails to decode.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File png = new File("src/main/res/drawable/icon.png");
        // Without WRITE_EXTERNAL_STORAGE the save returns false and requests that permission
        // instead of writing.
        assertFalse(BaseAppActivity.saveImageToGallery(png.getPath()));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Once the permission is granted, the PNG is saved and adds exactly one gallery row.
        assertTrue(BaseAppActivity.saveImageToGallery(png.getPath()));
        assertEquals(1, galleryImages());

        File text = File.createTempFile("notes", ".txt");
        Files.write(text.toPath(), "not an image".getBytes());
        // A file that does not decode as an image is refused, and the count stays at 1.
        assertFalse(BaseAppActivity.saveImageToGallery(text.getPath()));
        assertEquals(1, galleryImages());
    }

    @Test
    public void internetIsUnavailableWhereTheNameDoesNotResolve() {
        // The helper depends on a host name resolving, and in this test environment it does not,
        // so the result is false.
        assertFalse(BaseAppActivity.isInternetAvailable());
    }

    @Test
    public void runOnMainThreadRunsOnTheMainThread() throws Exception {
        final AtomicBoolean ranOnMain = new AtomicBoolean();
        Thread worker = new Thread(new Runnable() {
            public void run() {
                // Called from a worker thread, so the runnable must be posted to the main looper
                // rather than run in place.
                BaseAppActivity.runOnMainThread(new Runnable() {
                    public void run() {
                        ranOnMain.set(Looper.myLooper() == Looper.getMainLooper());
                    }
                });
            }
        });
        worker.start();
        // join makes sure the post has happened before the main looper is idled to run it.
        worker.join();
        shadowOf(getMainLooper()).idle();
        assertTrue(ranOnMain.get());
    }
}
