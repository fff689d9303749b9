/*
 * Checks that the iap.platform property picks AndroidIAPImpl or AmazonIAPImpl for the launched
 * activity. It also checks that only destroying the task-root activity tears that client down,
 * which is reported to the native side as onDestroyed.
 */
package com.rennoto.plugin.iap;

import static android.os.Looper.getMainLooper;
import static com.rennoto.plugin.iap.NativeCalls.expect;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.rennoto.plugin.iap.amazon.AmazonIAPImpl;
import com.rennoto.plugin.iap.android.AndroidIAPImpl;

import org.cocos2dx.cpp.AppStart;
import org.cocos2dx.cpp.BaseAppActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @After
    public void clearSettings() {
        // The AMAZON value set partway through the first test must not leak into other tests.
        System.clearProperty("iap.platform");
    }

    @Test
    public void launchedActivityHoldsTheStoreClientOfThePlatformAndDestroysIt() {
        ActivityController<BaseAppActivity> game = AppStart.launch();
        assertTrue(game.get().isTaskRoot());
        assertTrue(IAP._sClient instanceof AndroidIAPImpl);
        game.pause().stop().destroy();
        // Destroying the root activity must produce exactly one native call, onDestroyed.
        assertEquals(Collections.singletonList("onDestroyed()"), ShadowIAP.calls);

        System.setProperty("iap.platform", "AMAZON");
        AppStart.launch();
        assertTrue(IAP._sClient instanceof AmazonIAPImpl);
    }

    @Test
    public void finishingASecondInstanceKeepsTheRootActivitysStore() {
        AppStart.launch();
        IAP.initIAP();
        expect("onInitialized(true)");
        ActivityController<BaseAppActivity> second = Robolectric.buildActivity(BaseAppActivity.class);
        // Marks the second instance as not the task root. Destroying it must leave IAP._sClient
        // working, which the restore below proves by still succeeding.
        shadowOf(second.get()).setIsTaskRoot(false);
        second.setup().pause().stop().destroy();
        IAP.restore();
        expect("onRestoreSuccess()");
    }
}
