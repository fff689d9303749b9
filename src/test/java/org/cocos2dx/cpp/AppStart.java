/*
 * launch() clears ShadowIAP.calls, PlayStore and AmazonStore before building the activity, so
 * every caller starts from the same empty state. The start test runs the start-up path once from
 * end to end and prints what it observed instead of asserting anything.
 */
package org.cocos2dx.cpp;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.amazon.device.iap.AmazonStore;
import com.android.billingclient.api.PlayStore;
import com.rennoto.plugin.iap.IAP;
import com.rennoto.plugin.iap.ShadowIAP;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: Android launches the launcher activity of the package, the game opens the store as it
 * does at start-up, and the activity is finished. Run with {@code mvn -B -q test -Dtest=AppStart}
 * (add {@code -Diap.platform=AMAZON} to start on Amazon).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /** Launches the activity from the package's launch intent, with the stand-in stores and native side fresh. */
    public static ActivityController<BaseAppActivity> launch() {
        ShadowIAP.calls.clear();
        PlayStore.reset();
        AmazonStore.reset();
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage looks up the manifest's launcher activity. The activity class
        // is still named explicitly, and the intent is what that activity receives.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup() drives the activity through create, start, resume and becoming visible, so the
        // store client exists when launch returns.
        return Robolectric.buildActivity(BaseAppActivity.class, intent).setup();
    }

    @Test
    public void start() {
        ActivityController<BaseAppActivity> game = launch();
        System.out.println("Started " + game.get().getComponentName().flattenToShortString()
                + " (task root: " + game.get().isTaskRoot() + ", store: " + System.getProperty("iap.platform", "ANDROID") + ")");
        IAP.initIAP();
        // Idling delivers the store's queued init answer before the activity is torn down.
        shadowOf(getMainLooper()).idle();
        game.pause().stop().destroy();
        // The log is printed after destroy, so it includes onDestroyed.
        System.out.println("The game's native side got: " + ShadowIAP.calls);
    }
}
