package com.rennoto.plugin.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rennoto.plugin.iap.amazon.AmazonIAPImpl;
import com.rennoto.plugin.iap.android.AndroidIAPImpl;

import org.cocos2dx.cpp.AppStart;
import org.cocos2dx.cpp.BaseAppActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @After
    public void clearSettings() {
        System.clearProperty("iap.platform");
    }

    @Test
    public void launchedActivityHoldsTheStoreClientOfThePlatformAndDestroysIt() {
        ActivityController<BaseAppActivity> game = AppStart.launch();
        assertTrue(game.get().isTaskRoot());
        assertTrue(IAP._sClient instanceof AndroidIAPImpl);
        game.pause().stop().destroy();
        assertEquals(Collections.singletonList("onDestroyed()"), ShadowIAP.calls);

        System.setProperty("iap.platform", "AMAZON");
        AppStart.launch();
        assertTrue(IAP._sClient instanceof AmazonIAPImpl);
    }
}
