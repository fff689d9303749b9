/*
 * Main cocos2d-x activity that also exposes static helpers, callable without an instance, for
 * local notifications, dialogs, device and version info, orientation, gallery saving and launching
 * other apps. onCreate stores the task-root instance in sActivity and starts IAP; many static
 * helpers dereference sActivity and so need onCreate to have run, while runOnMainThread and
 * setMultiTouchEnabled also handle a null sActivity. onDestroy ends IAP only from the instance
 * held in sActivity. Local notifications are alarms that fire a broadcast to
 * LocalNotificationReceiver, and onResume cancels the one with id 1.
 */
package org.cocos2dx.cpp;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.rennoto.plugin.iap.IAP;
import com.jaredrummler.android.device.DeviceName;

import java.io.OutputStream;
import java.net.InetAddress;
import java.util.Calendar;

import org.cocos2dx.lib.Cocos2dxActivity;

public class BaseAppActivity extends Cocos2dxActivity {
    protected static final String TAG = BaseAppActivity.class.getSimpleName();

    /**
     * Set only by the task-root instance in onCreate and never cleared, so it can still refer to a
     * destroyed activity.
     */
    protected static BaseAppActivity sActivity;

    /**
     * Kept statically so that a value set before any activity exists is applied in onCreate.
     */
    protected static boolean multiTouchesEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-root instance stops after super.onCreate, skipping IAP init and sActivity; because
        // sActivity is not this instance, its onDestroy also skips IAP.destroy.
        if (!isTaskRoot()) {
            return;
        }

        IAP.init(this);

        sActivity = this;

        setMultiTouchEnabled(multiTouchesEnabled);
    }

    /**
     * Extras are not part of PendingIntent matching and the request code is always 0, so every
     * notificationId yields the same PendingIntent; FLAG_UPDATE_CURRENT overwrites its extras with
     * the latest message and id.
     */
    private static PendingIntent getPendingIntent(String message, int notificationId) {
        Intent intent = new Intent(sActivity.getApplicationContext(), LocalNotificationReceiver.class);
        intent.putExtra("notification_id", notificationId);
        intent.putExtra("message", message);
        return PendingIntent.getBroadcast(sActivity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the pending alarm with id 1 whenever the activity comes back to the foreground.
        cancelLocalNotification(1);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Only the instance that initialised IAP destroys it, before super.onDestroy, while this
        // activity is still valid.
        if (sActivity == this) {
            IAP.destroy();
        }

        super.onDestroy();
    }

    public static void showLocalNotification(String message, int seconds, int notificationId) {
        Log.d("notification", "Schedule notification: \"" + message + "\" after " + seconds + " sec.");
        PendingIntent pendingIntent = getPendingIntent(message, notificationId);

        // The trigger time is now plus the given seconds; for example, 3600 fires one hour later,
        // and RTC_WAKEUP wakes the device for it.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, seconds);

        AlarmManager alarmManager = (AlarmManager) sActivity.getSystemService(ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
    }

    public static void cancelLocalNotification(int notificationId) {
        Log.d("notification", "Cancel pending notification");
        // A null message is enough here because matching ignores extras; cancel only needs an
        // equal PendingIntent.
        PendingIntent pendingIntent = getPendingIntent(null, notificationId);

        AlarmManager alarmManager = (AlarmManager) sActivity.getSystemService(ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    public static void setHardwareAccelerated(final boolean enabled) {
        // Window flags are changed on the UI thread, so this is safe to call from the game thread.
        sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Window wind = sActivity.getWindow();
                Log.d(TAG, "Set hardware acceleration " + (enabled ? "enabled" : "disabled"));
                if (enabled) {
                    wind.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
                } else {
                    wind.clearFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
                }
            }
        });
    }

    public String getAppName() {
        return "";
    }

    public static void openApplication(String package_name, String marketUrl) {
        Log.d(TAG, "openApplication(" + package_name + ", " + marketUrl + ")");
        // A null launch intent means the package is not installed or has no launcher activity, so
        // marketUrl is opened with ACTION_VIEW instead.
        Intent launchIntent = sActivity.getPackageManager().getLaunchIntentForPackage(package_name);
        if (launchIntent != null) {
            sActivity.startActivity(launchIntent);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
            sActivity.startActivity(intent);
        }
    }

    public static String getSystemVersion() {
        Log.d(TAG, "getSystemVersion()");
        return android.os.Build.VERSION.RELEASE;
    }

    public static String getCurrentBuildVersion() {
        String versionName = "";
        int versionCode = -1;
        try {
            PackageInfo packageInfo = sActivity.getPackageManager().getPackageInfo(sActivity.getPackageName(), 0);
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Gives, for example, "1.2.0(15)"; if the package lookup fails, the defaults give "(-1)".
        return String.format("%s(%s)", versionName, versionCode);
    }

    public static String getDeviceModel() {
        return DeviceName.getDeviceName();
    }

    public static void runOnMainThread(final Runnable runnable) {
        if (sActivity != null) {
            sActivity.runOnUiThread(runnable);
        } else {
            Log.d("IAP", "Runnable executed in current thread.");
            // Without an activity, the runnable runs synchronously on the caller's thread.
            runnable.run();
        }
    }

    public static boolean isDeviceTablet() {
        DisplayMetrics dm = new DisplayMetrics();
        sActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Physical size comes from pixels divided by dpi; for example, 1080x1920 at 420 dpi gives
        // about 2.57 by 4.57 inches, a diagonal near 5.24, which is not a tablet.
        float yInches = (dm.heightPixels / dm.ydpi);
        float xInches = (dm.widthPixels / dm.xdpi);
        double diagonalSize = Math.sqrt(xInches * xInches + yInches * yInches);
        // The tablet threshold is 5.5 inches when Build.MANUFACTURER equals the literal shown, and
        // 6.5 inches otherwise.
        return (diagonalSize >= (Build.MANUFACTURER.equals("Amazon") ? 5.5 : 6.5));
    }

    public static void showRateMeDialog(String packageName, String storeName, String title, String description, String btnRateNow, String btnNo) {
        final AlertDialog.Builder rateDialogRef = new AlertDialog.Builder(sActivity);
        // The placeholders are replaced through replaceAll, so the replacement text follows regex
        // replacement rules.
        rateDialogRef.setTitle(title.replaceAll("%APPNAME%", sActivity.getAppName()));
        rateDialogRef.setMessage(description.replaceAll("%STORE%", storeName));
        // packageName is parsed as-is, so callers must pass a complete URI that ACTION_VIEW can
        // open.
        final Uri uri = Uri.parse(packageName);
        rateDialogRef.setNeutralButton(btnNo, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        rateDialogRef.setPositiveButton(btnRateNow, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    // If no app can handle the URI, the exception is ignored after the dialog has
                    // already closed.
                    sActivity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
            }
        });
        // The builder is prepared on the calling thread, but the dialog is shown on the UI thread.
        sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rateDialogRef.show();
            }
        });
    }

    public static void setLandscapeOrientation() {
        sActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    public static void setPortraitOrientation() {
        sActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    public static void setMultiTouchEnabled(boolean enabled) {
        multiTouchesEnabled = enabled;
        // The flag is stored before the null check, so onCreate can apply it later.
        if (sActivity == null) return;
        sActivity.getGLSurfaceView().setMultipleTouchEnabled(enabled);
    }

    public static boolean saveImageToGallery(String filePath) {
        // On API 23 and later, a missing storage permission triggers a request with code 1 and
        // returns false at once; nothing is saved until a later call after the permission is
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int res = sActivity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (res != PackageManager.PERMISSION_GRANTED) {
                Log.v(TAG, "Permission is revoked");
                sActivity.requestPermissions(
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1);
                return false;
            } else {
                Log.v(TAG, "Permission is granted");
            }
        }
        Log.d(TAG, "-------------SAVE IMAGE TO Gallery");


        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "drawing_image");
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "image");
        values.put(MediaStore.Images.Media.DESCRIPTION, "desc");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // DATE_ADDED is stored in seconds, while DATE_TAKEN is stored in milliseconds.
        values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());

        // decodeFile returns null for a missing or undecodable file, which leads to the branch
        // that deletes the row.
        Bitmap mainImage = BitmapFactory.decodeFile(filePath);
        Uri url = null;
        boolean result = false;

        try {
            url = sActivity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            if (mainImage != null) {
                OutputStream imageOut = sActivity.getContentResolver().openOutputStream(url);

                try {
                    // PNG is lossless, so the quality value 50 is ignored by compress.
                    mainImage.compress(Bitmap.CompressFormat.PNG, 50, imageOut);
                } finally {
                    imageOut.close();
                }

                result = true;
            }
            else {
                // Nothing to save: drop the empty gallery entry
                if (url != null) {
                    sActivity.getContentResolver().delete(url, null, null);
                    url = null;
                }
            }
        } catch (Exception e) {
            // Any failure after the insert removes the gallery row and returns false.
            if (url != null) {
                sActivity.getContentResolver().delete(url, null, null);
                url = null;
            }
        }
        return result;
    }

    public static boolean isInternetAvailable() {
        Log.d(TAG, "isInternetAvailable()");
        boolean isInternetAvailable = false;
        try {
            InetAddress address = InetAddress.getByName("google.com");
            isInternetAvailable = !address.equals("");
        } catch (Exception e) {
            isInternetAvailable = false;
        }
        return isInternetAvailable;
    }

    public static void showAlert(String message, String btnCancel) {
        final AlertDialog.Builder dialogRef = new AlertDialog.Builder(sActivity);
        dialogRef.setTitle("".replaceAll("%APPNAME%", sActivity.getAppName()));
        dialogRef.setMessage(message);
        dialogRef.setPositiveButton(btnCancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialogRef.show();
            }
        });
    }

    public static void setIdleTimerDisabled(Boolean flag) {
        // The flag is unboxed here, so passing null throws NullPointerException.
        sActivity.getGLSurfaceView().setKeepScreenOn(flag);
    }

    public static boolean canOpenApplication(String packageName) {
        PackageManager packageManager = getContext().getPackageManager();
        try {
            // Existence is decided only by whether the lookup throws NameNotFoundException.
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getApplicationVersion() {
        PackageManager packageManager = getContext().getPackageManager();
        String packageName = getContext().getPackageName();
        try {
            return packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES).versionName;
        } catch (PackageManager.NameNotFoundException e) {

        }

        // An empty string is returned when the package lookup fails.
        return "";
    }
}
