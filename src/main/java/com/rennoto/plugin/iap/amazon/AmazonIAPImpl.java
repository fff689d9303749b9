/*
 * Adapts Amazon's PurchasingService to IIAP. Each request method fires an asynchronous SDK call,
 * and the SDK answers through the PurchasingListener methods here, which translate each response
 * into IIAPHandler callbacks. init must come first, because it registers this object as the
 * listener and asks for user data, and that answer drives the onInitialized callback. The user
 * seen in each response is kept in _userIAPData, while purchaseProductId remembers the last
 * requested sku so purchase responses without a receipt can still name the product.
 */
package com.rennoto.plugin.iap.amazon;

import android.content.Context;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.rennoto.plugin.iap.IIAP;
import com.rennoto.plugin.iap.IIAPHandler;
import com.rennoto.plugin.iap.Product;

import java.util.Arrays;
import java.util.HashSet;

public class AmazonIAPImpl implements IIAP, PurchasingListener{

    private final Context _context;
    /**
     * Set by purchase and cleared after every onPurchaseResponse; only one pending purchase is
     * tracked, so a second purchase before the first response overwrites it.
     */
    private String purchaseProductId;
    private UserIAPData _userIAPData;

    private static final String TAG = "AmazonIAPImpl";

    private IIAPHandler _iapHandler;

    public AmazonIAPImpl( Context context, IIAPHandler iapHandler){
        _context = context;
        _iapHandler = iapHandler;
    }

    public void init() {
        Log.d(TAG, "init");
        // Registration uses the application context; getUserData's answer arrives later in
        // onUserDataResponse.
        PurchasingService.registerListener(_context.getApplicationContext(), this);
        PurchasingService.getUserData();
    }

    public void requestProducts(String[] products) {
        Log.d(TAG, "requestProducts");
        // Duplicate ids collapse in the HashSet, and a null array throws from Arrays.asList before
        // any request is sent.
        PurchasingService.getProductData(new HashSet<>(Arrays.asList(products)));
    }

    public void purchase(String productId) {
        Log.d(TAG, "purchase("+productId+")");
        purchaseProductId = productId;
        PurchasingService.purchase(productId);
    }

    public void restore() {
        Log.d(TAG, "restore");
        // true asks for purchase updates from the beginning; follow-up pages requested in
        // onPurchaseUpdatesResponse pass false to continue from there.
        PurchasingService.getPurchaseUpdates(true);
    }

    public void destroy() {
        // Only notifies the handler, whose onDestroyed in IAP does nothing.
        _iapHandler.onDestroyed();
    }

    /**
     * onInitialized fires only when the user changes. null reports failure every time, and a new
     * or different id reports success, but a repeat of the current id reports nothing. For
     * example, ids A then A give one success, and A then B give two. Because purchase and restore
     * responses also call this, a later user switch sends onInitialized(true) again.
     */
    public void setAmazonUserId(String userId, String marketplace) {
        if (userId == null) {
            if(_userIAPData!=null) {
                _userIAPData = null;
            }
            _iapHandler.onInitialized(false);
        } else if (_userIAPData == null || !userId.equals(_userIAPData.getAmazonUserId())) {
            _userIAPData = new UserIAPData(userId, marketplace);
            _iapHandler.onInitialized(true);
        }
    }

    public void onUserDataResponse(UserDataResponse response) {
        Log.d(TAG, "onGetUserDataResponse: requestId ("
                + response.getRequestId() + ") userIdRequestStatus: "
                + response.getRequestStatus() + ")");

        final UserDataResponse.RequestStatus status = response.getRequestStatus();
        switch (status) {
            case SUCCESSFUL:
                Log.d(TAG, "onUserDataResponse: get user id ("
                        + response.getUserData().getUserId()
                        + ", marketplace ("
                        + response.getUserData().getMarketplace()
                        + ") ");
                setAmazonUserId(response.getUserData().getUserId(), response.getUserData().getMarketplace());
                break;

            case FAILED:
            case NOT_SUPPORTED:
                Log.d(TAG, "onUserDataResponse failed, status code is " + status);
                setAmazonUserId(null, null);
                break;
        }
    }

    public void onProductDataResponse(ProductDataResponse response) {
        final ProductDataResponse.RequestStatus status = response.getRequestStatus();
        Log.d(TAG, "onProductDataResponse: RequestStatus (" + status + ")");

        switch (status) {
            case SUCCESSFUL:
                Log.d(TAG, "onProductDataResponse: successful.  The item data map in this response includes the valid SKUs");
                // Sized for every returned product, but only entitled ones fill it from index 0,
                // and copyOf trims it to i. For example, 3 products with 2 entitled yield a
                // length-2 array.
                Product[] products = new Product[response.getProductData().size()];
                int i = 0;
                for(final com.amazon.device.iap.model.Product p : response.getProductData().values()){
                    Log.i(TAG, "Adding sku: "+p);

                    if(p.getProductType() == ProductType.ENTITLED)
                        products[i++] = new Product(p.getSku(), p.getPrice());
                }
                products = Arrays.copyOf(products, i);

                _iapHandler.onRequestProductsSuccess(products);
                break;

            case FAILED:
            case NOT_SUPPORTED:
                Log.d(TAG, "onProductDataResponse: failed, should retry request");
                _iapHandler.onRequestProductsFailure("onProductDataResponse: failed, should retry request");
                break;
        }
    }

    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        Log.d(TAG, "onPurchaseUpdatesResponse: requestId (" + response.getRequestId()
                + ") purchaseUpdatesResponseStatus ("
                + response.getRequestStatus()
                + ") userId ("+response.getUserData().getUserId()+")");
        final PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
        switch (status) {
            case SUCCESSFUL:
                Log.d(TAG, "onProductDataResponse: successfully");
                // Refreshes the tracked user before reporting, which can send onInitialized(true)
                // if the id differs from the one seen before.
                setAmazonUserId(response.getUserData().getUserId(), response.getUserData().getMarketplace());

                // Each receipt's sku is reported, then onRestoreSuccess for this page. When
                // hasMore is set another page is requested, so onRestoreSuccess can fire once per
                // page.
                for (final Receipt r : response.getReceipts()) {
                    Log.d(TAG, "onProductDataResponse: purchased: " + r.getSku());
                    _iapHandler.onRestoreProduct(r.getSku());
                }
                _iapHandler.onRestoreSuccess();

                if (response.hasMore()) {
                    PurchasingService.getPurchaseUpdates(false);
                }
                break;

            // On these statuses only a log line is written, and no handler callback is sent.
            case FAILED:
            case NOT_SUPPORTED:
                Log.d(TAG, "onProductDataResponse: failed, should retry request");
                break;
        }
    }

    public void onPurchaseResponse(PurchaseResponse response) {
        final String requestId = response.getRequestId().toString();
        final String userId = response.getUserData().getUserId();
        final PurchaseResponse.RequestStatus status = response.getRequestStatus();

        Log.d(TAG, "onPurchaseResponse: requestId ("
                + requestId
                + ") userId ("
                + userId
                + ") purchaseRequestStatus ("
                + status
                + ")");

        switch (status) {
            case SUCCESSFUL:
                // Refreshes the tracked user from the buyer's data, as in the restore path.
                setAmazonUserId(response.getUserData().getUserId(), response.getUserData().getMarketplace());

                final Receipt receipt = response.getReceipt();
                Log.d(TAG, "onPurchaseResponse: receipt json:" + receipt.toJSON());

                // Only entitlement products count as success; any other product type is reported
                // as a failure under the receipt's sku.
                if(receipt.getProductType() == ProductType.ENTITLED) {
                    _iapHandler.onPurchaseSuccess(new Product(receipt.getSku(), ""));
                }else{
                    _iapHandler.onPurchaseFailure(receipt.getSku(), "not entitled product");
                }

                // Fulfillment is sent for every successful receipt, whichever handler callback was
                // chosen above.
                PurchasingService.notifyFulfillment(receipt.getReceiptId(),
                        FulfillmentResult.FULFILLED);
                break;

            case ALREADY_PURCHASED:
                Log.i(TAG, "onPurchaseResponse: already purchased, you should verify the entitlement purchase on your side and make sure the purchase was granted to customer");
                // No receipt is read for this status, so the sku remembered by purchase is
                // reported.
                _iapHandler.onPurchaseSuccess(new Product(purchaseProductId, ""));
                break;

            case INVALID_SKU:
                Log.d(TAG, "onPurchaseResponse: invalid SKU: " + purchaseProductId + "!  onProductDataResponse should have disabled buy button already.");
                _iapHandler.onPurchaseFailure(purchaseProductId, "invalid product");
                break;

            case FAILED:
            case NOT_SUPPORTED:
                Log.d(TAG, "onPurchaseResponse: failed so remove purchase request from local storage");
                _iapHandler.onPurchaseFailure(purchaseProductId, "invalid product");
                break;
        }
        // Cleared after every status, so a response that arrives with no purchase pending reports
        // a null sku.
        purchaseProductId = null;
    }

    // Every receipt is accepted; no server-side check is made.
    private boolean verifyReceiptFromYourService(String userId, UserData userData){
        return true;
    }
}
