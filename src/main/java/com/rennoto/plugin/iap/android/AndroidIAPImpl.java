/*
 * Connects the Android billing library's BillingClient to the plugin's IIAP interface and reports
 * every outcome through the IIAPHandler passed to the constructor. requestProducts, purchase and
 * restore all route their work through executeServiceRequest. That method builds and connects the
 * client on first use, runs the work at once when connected, or reconnects and runs it once setup
 * succeeds. A purchase stores its product id in purchaseProductId and launches the billing flow;
 * the final result arrives later in onPurchasesUpdated, which matches verified purchases against
 * that id and then clears it. Purchases enter mPurchases only after signature checking in
 * handlePurchase, and restore rebuilds that list from scratch.
 */
package com.rennoto.plugin.iap.android;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponse;
import com.android.billingclient.api.BillingClient.SkuType;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.Purchase.PurchasesResult;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.rennoto.plugin.iap.IAP;
import com.rennoto.plugin.iap.IIAP;
import com.rennoto.plugin.iap.IIAPHandler;
import com.rennoto.plugin.iap.Product;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Registers itself as the PurchasesUpdatedListener of every client it builds, so purchase results
 * come back to onPurchasesUpdated on this instance.
 */
public class AndroidIAPImpl implements IIAP, PurchasesUpdatedListener {
    public static final String TAG = "AndroidIAPImpl";

    private final Context _context;
    private IIAPHandler _iapHandler;
    private BillingClient _billingClient;
    /**
     * Set true only by a successful setup; cleared on disconnect and whenever a request finds the
     * client not ready, so the next request reconnects.
     */
    private boolean mIsServiceConnected;
    /**
     * Verified purchases: restore clears and refills it, while purchase updates only append, so
     * entries from an earlier restore stay visible to onPurchasesUpdated.
     */
    private final List<Purchase> mPurchases = new ArrayList<>();
    /**
     * Links the asynchronous purchase result to the request; a second purchase call before the
     * first result overwrites it.
     */
    private String purchaseProductId;
    /**
     * Static, so the key passed to the most recently constructed instance is the one every
     * instance verifies with.
     */
    private static String BASE_64_ENCODED_PUBLIC_KEY = null;

    /**
     * No billing work happens here; the client is built only by init or by the first request that
     * finds it null.
     */
    public AndroidIAPImpl(Context context, String key, IIAPHandler iapHandler) {
        _iapHandler = iapHandler;
        _context = context;
        BASE_64_ENCODED_PUBLIC_KEY = key;

        Log.d(TAG, "Instance created");
    }

    private void createBillingClient() {
        _billingClient = BillingClient.newBuilder(_context).setListener(this).build();
    }

    @Override
    public void init() {
        Log.d(TAG, "Starting setup.");
        // Only a setup response of OK reaches this runnable, so a failed setup produces no
        // onInitialized call from here.
        localInit(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Setup successful. Querying inventory.");
                _iapHandler.onInitialized(true);
            }
        });
    }

    private void localInit(Runnable executeOnSuccess) {
        // Each call builds a fresh client and replaces _billingClient before connecting.
        createBillingClient();
        startServiceConnection(executeOnSuccess);
    }

    @SuppressWarnings("WeakerAccess")
    private void startServiceConnection(final Runnable executeOnSuccess) {
        // The connection is asynchronous; executeOnSuccess runs only on OK, and any other code
        // drops it, so the waiting request gets no handler callback.
        _billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int billingResponseCode) {
                Log.d(TAG, "Setup finished. Response code: " + billingResponseCode);
                if (billingResponseCode == BillingClient.BillingResponse.OK) {
                    mIsServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only clears the flag; reconnection is deferred to the next
                // executeServiceRequest.
                mIsServiceConnected = false;
            }
        });
    }

    /**
     * Three cases: no client (never built, or nulled by destroy) rebuilds and connects on the main
     * thread; connected runs the work now; built but disconnected reconnects and runs the work
     * only if setup returns OK.
     */
    private void executeServiceRequest(final Runnable runnable) {
        if (_billingClient == null) {
            IAP.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    localInit(runnable);
                }
            });
        } else if (mIsServiceConnected) {
            runnable.run();
        } else {
            // If billing service was disconnected, we try to reconnect 1 time.
            startServiceConnection(runnable);
        }
    }

    @Override
    public void requestProducts(String[] productIds) {
        Log.d(TAG, "requestProducts(" + productIds.toString() + ")");
        // Logs each id separately, because an array's toString shows its identity rather than its
        // contents.
        for(String id: productIds){
            Log.d(TAG, "requestProduct: " + id);
        }
        querySkuDetailsAsync(productIds, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(int responseCode,
                                             List<SkuDetails> skuDetailsList) {
                if (responseCode != BillingClient.BillingResponse.OK) {
                    Log.w(TAG, "Unsuccessful query for type: " + BillingClient.SkuType.INAPP + ". Error code: " + responseCode);
                    _iapHandler.onRequestProductsFailure("AndroidIAPImpl request products fails, error code: "+ responseCode);
                } else if (skuDetailsList != null && skuDetailsList.size() > 0) {
                    // Products keep the order of skuDetailsList, each built from the sku id and
                    // its formatted price string.
                    Product[] products = new Product[skuDetailsList.size()];
                    int index = 0;

                    // looping through all returned products
                    for (SkuDetails details : skuDetailsList){
                        Log.i(TAG, "Adding sku: " + details);

                        Product product = new Product(
                                details.getSku(),
                                details.getPrice()
                        );

                        products[index] = product;
                        index++;
                    }

                    _iapHandler.onRequestProductsSuccess(products);
                }
            }
        });
    }

    @Override
    public void purchase(final String productId) {
        Log.d(TAG, "purchase(" + productId + ")");
        // Stored before the request runs, because the flow's final result arrives later in
        // onPurchasesUpdated rather than here.
        this.purchaseProductId = productId;
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Launching in-app purchase flow.");
                BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                        .setSku(productId).setType(BillingClient.SkuType.INAPP).build();
                // Readiness is checked again because the flag or client may have changed between
                // scheduling and running this work; if the client is not ready, the flag is reset
                // so the next request reconnects.
                if(mIsServiceConnected && _billingClient != null && _billingClient.isReady()){
                    // _context is cast to Activity, so a non-Activity context passed to the
                    // constructor throws ClassCastException here.
                    int billingResponseCode = _billingClient.launchBillingFlow((Activity) _context, purchaseParams);
                    // Only the immediate launch code is handled: an already-owned item counts as
                    // success with an empty price, and OK means the result will come through
                    // onPurchasesUpdated.
                    if(billingResponseCode == BillingResponse.USER_CANCELED){
                        _iapHandler.onPurchaseCanceled(purchaseProductId);
                    } else if(billingResponseCode == BillingResponse.ITEM_ALREADY_OWNED){
                        _iapHandler.onPurchaseSuccess(new Product(purchaseProductId, ""));
                    } else if(billingResponseCode != BillingResponse.OK){
                        _iapHandler.onPurchaseFailure(purchaseProductId, "AndroidIAPImpl restore failure, responseCode: " + billingResponseCode);
                    } // else continue waiting onPurchasesUpdated to be called
                } else {
                    mIsServiceConnected = false;
                    _iapHandler.onPurchaseFailure(purchaseProductId, "AndroidIAPImpl restore fails, native api not ready");
                }
            }
        });
    }

    @Override
    public void restore() {
        Log.d(TAG, "restore()");
        queryPurchases();
    }

    @Override
    public void destroy() {
        Log.d(TAG, "Destroying the manager.");
        // Only a ready client is ended and nulled; onDestroyed is called in every case.
        if (_billingClient != null && _billingClient.isReady()) {
            _billingClient.endConnection();
            _billingClient = null;
        }
        _iapHandler.onDestroyed();
    }

    @SuppressWarnings("WeakerAccess")
    private void querySkuDetailsAsync(final String[] productIds, final SkuDetailsResponseListener listener) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                // Only in-app (INAPP) items are queried; subscriptions are not.
                params.setSkusList(new ArrayList<>(Arrays.asList(productIds)))
                        .setType(SkuType.INAPP);
                if(mIsServiceConnected && _billingClient != null && _billingClient.isReady())
                    _billingClient.querySkuDetailsAsync(params.build(), listener);
                else{
                    mIsServiceConnected = false;
                    // A client that is not ready is reported through the same failure callback as
                    // a bad response code.
                    _iapHandler.onRequestProductsFailure("AndroidIAPImpl request products fails, native api not ready");
                }
            }
        });
    }

    @SuppressWarnings("WeakerAccess")
    private void queryPurchases() {
        Runnable queryToExecute = new Runnable() {
            @Override
            public void run() {
                if(mIsServiceConnected && _billingClient != null && _billingClient.isReady()){
                    // Unlike the sku query, this call returns its result directly, so the handler
                    // is notified within this runnable.
                    PurchasesResult purchasesResult = _billingClient.queryPurchases(SkuType.INAPP);
                    int billingResponseCode = purchasesResult.getResponseCode();

                    if (billingResponseCode != BillingResponse.OK) {
                        String msg = "Billing client was null or result code (" + billingResponseCode
                                + ") was bad - quitting";
                        Log.w(TAG, msg);
                        _iapHandler.onRestoreFailure(msg);
                        return;
                    }

                    Log.d(TAG, "Query inventory was successful.");

                    // First remove all owned purchases.
                    mPurchases.clear();

                    // Next, add each returned purchase back to the list of owned purchases.
                    for (Purchase purchase : purchasesResult.getPurchasesList()) {
                        handlePurchase(purchase);
                    }

                    // notifying about restored products
                    if(mPurchases != null){
                        // Reports each verified purchase by sku, then success once; with three
                        // purchases and one bad signature that is two onRestoreProduct calls, then
                        // onRestoreSuccess.
                        for(Purchase purchase : mPurchases){
                            _iapHandler.onRestoreProduct(purchase.getSku());
                        }
                    }

                    _iapHandler.onRestoreSuccess();
                } else{
                    mIsServiceConnected = false;
                    _iapHandler.onRestoreFailure("AndroidIAPImpl restore fails, native api not ready");
                }
            }
        };

        executeServiceRequest(queryToExecute);
    }

    /**
     * Records a purchase in the list of owned purchases.
     * @param purchase The new purchase.
     */
    @SuppressWarnings("WeakerAccess")
    private void handlePurchase(Purchase purchase) {
        // A purchase with a bad signature is dropped silently; the handler is not told.
        if (!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
            Log.i(TAG, "Got a purchase: " + purchase + "; but signature is bad. Skipping...");
            return;
        }

        Log.d(TAG, "Got a verified purchase: " + purchase);
        mPurchases.add(purchase);
    }

    /**
     * Verifies that the purchase was signed correctly for this developer's public key.
     */
    private boolean verifyValidSignature(String signedData, String signature) {
        // A key containing this marker throws RuntimeException, which propagates out of
        // handlePurchase to restore or onPurchasesUpdated.
        if (BASE_64_ENCODED_PUBLIC_KEY.contains("CONSTRUCT_YOUR")) {
            throw new RuntimeException("Please update your app's public key at: "
                    + "BASE_64_ENCODED_PUBLIC_KEY");
        }

        try {
            // An IOException during verification is treated the same as a bad signature.
            return Security.verifyPurchase(BASE_64_ENCODED_PUBLIC_KEY, signedData, signature);
        } catch (IOException e) {
            Log.e(TAG, "Got an exception trying to validate a purchase: " + e);
            return false;
        }
    }

    @Override
    public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
        Log.d(TAG, "onPurchasesUpdated(" + responseCode + purchases + ")");
        // Both codes are treated as a completed purchase: new purchases are verified and added
        // first, then the whole of mPurchases is searched, so a matching purchase kept from an
        // earlier restore also counts as success.
        if (responseCode == BillingResponse.OK || responseCode == BillingResponse.ITEM_ALREADY_OWNED) {
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);
                }
            }

            boolean purchaseFound = false;
            for (Purchase purchase : mPurchases) {
                // Each matching entry triggers its own onPurchaseSuccess call, so duplicate
                // entries for one sku report success more than once.
                if (purchase.getSku().equals(purchaseProductId)) {
                    Log.d(TAG, "Purchase success: " + purchaseProductId);
                    _iapHandler.onPurchaseSuccess(new Product(purchaseProductId, ""));
                    purchaseFound = true;
                }
            }

            // No verified purchase with the pending id means failure with an empty message.
            if(!purchaseFound){
                Log.d(TAG, "Purchase fail: " + purchaseProductId);
                _iapHandler.onPurchaseFailure(purchaseProductId, "");
            }

            // Cleared in every branch so that a later update is not credited to this purchase.
            purchaseProductId = null;
        } else if (responseCode == BillingResponse.USER_CANCELED) {
            Log.i(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
            // Cancellation is reported only while a purchase is pending.
            if(purchaseProductId != null) {
                Log.d(TAG, "Purchase canceled: " + purchaseProductId);
                _iapHandler.onPurchaseCanceled(purchaseProductId);
            }
            purchaseProductId = null;
        } else {
            Log.w(TAG, "onPurchasesUpdated() got unknown resultCode: " + responseCode);
            if(purchaseProductId != null) {
                _iapHandler.onPurchaseFailure(purchaseProductId, "AndroidIAPImpl restore failure, responseCode: " + responseCode);
            }
            purchaseProductId = null;
        }
    }
}
