package com.rennoto.plugin.iap;

import static android.os.Looper.getMainLooper;
import static com.rennoto.plugin.iap.NativeCalls.expect;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.Purchase;

import org.cocos2dx.cpp.AppStart;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.security.KeyPairGenerator;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayIAPTest {
    @Before
    public void openStore() {
        System.setProperty("iap.products", "gem.small,gem.big");
        // Kept apart from the @Before so the key test can restart the client with a different key
        // property.
        start();
    }

    private void start() {
        AppStart.launch();
        PlayStore.catalog.put("gem.small", "$0.99");
        PlayStore.catalog.put("gem.big", "$4.99");
        IAP.initIAP();
        shadowOf(getMainLooper()).idle();
    }

    @After
    public void clearSettings() {
        System.clearProperty("iap.products");
        // System properties live for the whole JVM, so the key set by the verification test is
        // cleared to keep it from leaking into later tests.
        System.clearProperty("iap.publicKey");
    }

    @Test
    public void initOpensTheStore() {
        expect("onInitialized(true)");
    }

    @Test
    public void requestProductsListsTheCatalogProducts() {
        ShadowIAP.calls.clear();
        IAP.requestProducts();
        expect("onRequestProductsSuccess(2, gem.small $0.99, gem.big $4.99)");
    }

    @Test
    public void lostConnectionFailsRequestsUntilReconnected() {
        ShadowIAP.calls.clear();
        // With the service marked unavailable, the request fails at once with "native api not
        // ready" instead of reaching the catalog.
        PlayStore.serviceAvailable = false;
        IAP.requestProducts();
        expect("onRequestProductsFailure(AndroidIAPImpl request products fails, native api not ready)");
        IAP.initIAP();
        // expect() with no arguments asserts that re-initialising while the service is down sends
        // nothing to the native side.
        expect();
        PlayStore.serviceAvailable = true;
        IAP.restore();
        // After the service comes back, restore succeeds again without another initIAP.
        expect("onRestoreSuccess()");
        PlayStore.serviceAvailable = false;
        IAP.restore();
        expect("onRestoreFailure(AndroidIAPImpl restore fails, native api not ready)");
    }

    @Test
    public void paidPurchaseSucceeds() {
        ShadowIAP.calls.clear();
        PlayStore.payNextPurchase();
        IAP.purchase("gem.small");
        expect("onPurchaseSuccess(gem.small)");
        // PlayStore.purchases.get(0) is the purchase the paid request created.
        assertEquals("gem.small", PlayStore.purchases.get(0).getSku());
    }

    @Test
    public void unpaidPurchaseIsCanceledAndAnOwnedOneSucceeds() {
        ShadowIAP.calls.clear();
        IAP.purchase("gem.small");
        // Unlike on Amazon, an unpaid purchase here is reported as canceled, not as a failure.
        expect("onPurchaseCanceled(gem.small)");
        PlayStore.buy("gem.big");
        IAP.purchase("gem.big");
        expect("onPurchaseSuccess(gem.big)");
    }

    @Test
    public void purchaseFailsUnlessItVerifiesAgainstTheGamesKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        // A freshly generated RSA public key, encoded as base64 with NO_WRAP so it stays on one
        // line; it is not the key that signs PlayStore's purchases.
        String otherKey = Base64.encodeToString(generator.generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);
        // Two cases: a well-formed key from the wrong pair, where the signature does not match,
        // and a string that is no key at all, where generatePublicKey throws. Both must end in a
        // purchase failure with an empty message.
        for (String key : new String[] {otherKey, "not a key"}) {
            System.setProperty("iap.publicKey", key);
            // Relaunches and re-initialises so that the client starts with the new key property
            // set.
            start();
            ShadowIAP.calls.clear();
            PlayStore.payNextPurchase();
            IAP.purchase("gem.small");
            expect("onPurchaseFailure(gem.small, )");
        }
    }

    @Test
    public void restoreReportsOnlyVerifiedPurchases() throws Exception {
        ShadowIAP.calls.clear();
        Purchase small = PlayStore.buy("gem.small");
        // Copies the gem.small purchase JSON with its SKU changed to gem.big but keeps the
        // original signature, so the copy no longer verifies and restore must drop it.
        PlayStore.purchases.add(new Purchase(small.getOriginalJson().replace("gem.small", "gem.big"), small.getSignature()));
        IAP.restore();
        expect("onRestoreProduct(gem.small)", "onRestoreSuccess()");
    }

    @Test
    public void destroyEndsTheConnection() {
        // Reads the client's _billingClient field by reflection before destroy, so that its state
        // can still be checked afterwards.
        BillingClient client = ReflectionHelpers.getField(IAP._sClient, "_billingClient");
        ShadowIAP.calls.clear();
        IAP.destroy();
        expect("onDestroyed()");
        // isReady being false shows that destroy ended the billing connection.
        assertFalse(client.isReady());
    }
}
