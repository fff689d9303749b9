/*
 * Store operations that IAP calls; results arrive asynchronously through IIAPHandler callbacks.
 */
package com.rennoto.plugin.iap;

public interface IIAP {
    void init();

    void requestProducts(String[] products);

    void purchase(String productId);

    void restore();

    void destroy();
}
