// Stand-in for the game's C++ side, which is not here: answers IAP's native methods under
// Robolectric. getTargetPlatform, getProducts and getApplicationPublicKey come from the settings
// iap.platform ("ANDROID" unless "AMAZON"), iap.products (comma-separated ids) and iap.publicKey
// (the Google Play stand-in's key unless set); each callback is logged and kept in order in calls.
package com.rennoto.plugin.iap;

import android.util.Log;

import com.android.billingclient.api.PlayStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(IAP.class)
public class ShadowIAP {
    public static final List<String> calls = new ArrayList<>();

    private static void received(String call) {
        Log.i("IAP native", call);
        calls.add(call);
    }

    @Implementation
    protected static String getTargetPlatform() {
        return System.getProperty("iap.platform", "ANDROID");
    }

    @Implementation
    protected static String[] getProducts() {
        String products = System.getProperty("iap.products", "");
        return products.isEmpty() ? new String[0] : products.split(",");
    }

    @Implementation
    protected static String getApplicationPublicKey() {
        return System.getProperty("iap.publicKey", PlayStore.publicKey());
    }

    @Implementation
    protected static void onInitialized(boolean isSuccess) {
        received("onInitialized(" + isSuccess + ")");
    }

    @Implementation
    protected static void onDestroyed() {
        received("onDestroyed()");
    }

    @Implementation
    protected static void onRequestProductsSuccess(int count, Product[] products) {
        StringBuilder list = new StringBuilder();
        for (Product product : products) {
            list.append(", ").append(product.getId()).append(' ').append(product.getPrice());
        }
        received("onRequestProductsSuccess(" + count + list + ")");
    }

    @Implementation
    protected static void onRequestProductsFailure(String message) {
        received("onRequestProductsFailure(" + message + ")");
    }

    @Implementation
    protected static void onPurchaseSuccess(Product product) {
        received("onPurchaseSuccess(" + product.getId() + ")");
    }

    @Implementation
    protected static void onPurchaseFailure(String sku, String message) {
        received("onPurchaseFailure(" + sku + ", " + message + ")");
    }

    @Implementation
    protected static void onPurchaseCanceled(String sku) {
        received("onPurchaseCanceled(" + sku + ")");
    }

    @Implementation
    protected static void onRestoreProduct(String sku) {
        received("onRestoreProduct(" + sku + ")");
    }

    @Implementation
    protected static void onRestoreSuccess() {
        received("onRestoreSuccess()");
    }

    @Implementation
    protected static void onRestoreFailure(String message) {
        received("onRestoreFailure(" + message + ")");
    }
}
