package com.rennoto.plugin.iap;

import static android.os.Looper.getMainLooper;
import static com.rennoto.plugin.iap.NativeCalls.expect;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.amazon.device.iap.AmazonStore;
import com.amazon.device.iap.model.ProductType;

import org.cocos2dx.cpp.AppStart;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AmazonIAPTest {
    @Before
    public void openStore() {
        System.setProperty("iap.platform", "AMAZON");
        // The product ids the client is told to ask the store about: one entitlement and one
        // consumable.
        System.setProperty("iap.products", "gem.small,coins");
        AppStart.launch();
        AmazonStore.addProduct("gem.small", "$0.99", ProductType.ENTITLED);
        AmazonStore.addProduct("coins", "$1.99", ProductType.CONSUMABLE);
        AmazonStore.signIn("user-1", "US");
        IAP.initIAP();
        // PurchasingService posts its answers to the main looper, so idling delivers the init
        // result before any test begins.
        shadowOf(getMainLooper()).idle();
    }

    @After
    public void clearSettings() {
        System.clearProperty("iap.platform");
        System.clearProperty("iap.products");
    }

    @Test
    public void initOpensTheStoreOnlyForASignedInUser() {
        // The setup's init ran with a signed-in user and succeeded. AppStart.launch resets
        // AmazonStore, leaving no user signed in, so the second init gets FAILED.
        expect("onInitialized(true)");
        AppStart.launch();
        IAP.initIAP();
        expect("onInitialized(false)");
    }

    @Test
    public void requestProductsListsTheEntitledProductsOrFails() {
        ShadowIAP.calls.clear();
        IAP.requestProducts();
        // Only gem.small at $0.99 is expected, with a count of 1; the consumable coins is in the
        // catalog but must not appear in the list.
        expect("onRequestProductsSuccess(1, gem.small $0.99)");
        // With failing set, the stub answers every product request with FAILED.
        AmazonStore.failing = true;
        IAP.requestProducts();
        expect("onRequestProductsFailure(onProductDataResponse: failed, should retry request)");
    }

    @Test
    public void paidPurchaseSucceedsAndIsFulfilled() {
        ShadowIAP.calls.clear();
        AmazonStore.payNextPurchase();
        IAP.purchase("gem.small");
        expect("onPurchaseSuccess(gem.small)");
        // receipts.get(0) is the receipt the paid purchase created; the client must have marked it
        // FULFILLED through notifyFulfillment.
        assertTrue(AmazonStore.fulfilled.contains(AmazonStore.receipts.get(0).getReceiptId()));
    }

    @Test
    public void purchaseFailsUnpaidOrUnknownAndSucceedsWhenOwned() {
        ShadowIAP.calls.clear();
        IAP.purchase("gem.small");
        // Without payNextPurchase the stub answers FAILED. The client reports this with the same
        // "invalid product" message as the INVALID_SKU answer for gem.huge below.
        expect("onPurchaseFailure(gem.small, invalid product)");
        IAP.purchase("gem.huge");
        expect("onPurchaseFailure(gem.huge, invalid product)");
        // buy records an owned receipt, so the stub answers ALREADY_PURCHASED, which must reach
        // the native side as a success.
        AmazonStore.buy("gem.small");
        IAP.purchase("gem.small");
        expect("onPurchaseSuccess(gem.small)");
    }

    @Test
    public void restoreReportsEachOwnedReceipt() {
        ShadowIAP.calls.clear();
        AmazonStore.buy("gem.small");
        AmazonStore.buy("coins");
        IAP.restore();
        // Restored products arrive in receipt order, followed by a single success.
        expect("onRestoreProduct(gem.small)", "onRestoreProduct(coins)", "onRestoreSuccess()");
    }

    @Test
    public void destroyReachesTheNativeSide() {
        ShadowIAP.calls.clear();
        IAP.destroy();
        expect("onDestroyed()");
    }
}
