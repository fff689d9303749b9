/*
 * Callbacks through which a store client reports the outcome of init, destroy, purchase, restore
 * and product-list requests, each failure carrying a message or product id.
 */
package com.rennoto.plugin.iap;

public interface IIAPHandler {
    void onInitialized(boolean isSuccess);

    void onDestroyed();

    void onPurchaseSuccess(Product product);

    void onPurchaseFailure(String productId, String message);

    void onPurchaseCanceled(String productId);

    void onRestoreProduct(String productId);

    void onRestoreSuccess();

    void onRestoreFailure(String message);

    void onRequestProductsSuccess(Product[] products);

    void onRequestProductsFailure(String message);
}
