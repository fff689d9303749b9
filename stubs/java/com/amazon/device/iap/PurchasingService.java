// Stand-in for the Amazon In-App Purchasing SDK, which no registry here serves: only what AmazonIAPImpl calls.
// Each request is answered by the AmazonStore stand-in through the registered listener, later on the
// main thread, as the real service does.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class PurchasingService {
    private static PurchasingListener listener;
    private static final Handler mainThread = new Handler(Looper.getMainLooper());

    private PurchasingService() {}

    /**
     * The context is ignored and the listener is simply replaced; the real service uses the
     * context to reach the Amazon Appstore.
     */
    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static RequestId getUserData() {
        final RequestId id = new RequestId();
        answer(new Runnable() {
            public void run() {
                listener.onUserDataResponse(new UserDataResponse(id, AmazonStore.refuses()
                        ? UserDataResponse.RequestStatus.FAILED : UserDataResponse.RequestStatus.SUCCESSFUL, AmazonStore.user));
            }
        });
        return id;
    }

    /**
     * SKUs missing from the catalog are silently left out, whereas the real response also reports
     * them as unavailable.
     */
    public static RequestId getProductData(final Set<String> skus) {
        final RequestId id = new RequestId();
        answer(new Runnable() {
            public void run() {
                Map<String, Product> products = new LinkedHashMap<>();
                for (String sku : skus) {
                    if (AmazonStore.catalog.containsKey(sku)) products.put(sku, AmazonStore.catalog.get(sku));
                }
                listener.onProductDataResponse(new ProductDataResponse(id, AmazonStore.failing
                        ? ProductDataResponse.RequestStatus.FAILED : ProductDataResponse.RequestStatus.SUCCESSFUL, products));
            }
        });
        return id;
    }

    public static RequestId purchase(final String sku) {
        final RequestId id = new RequestId();
        answer(new Runnable() {
            public void run() {
                PurchaseResponse.RequestStatus status;
                Receipt receipt = null;
                if (AmazonStore.refuses()) {
                    status = PurchaseResponse.RequestStatus.FAILED;
                } else if (!AmazonStore.catalog.containsKey(sku)) {
                    status = PurchaseResponse.RequestStatus.INVALID_SKU;
                } else if (AmazonStore.owned(sku)) {
                    status = PurchaseResponse.RequestStatus.ALREADY_PURCHASED;
                } else if (!AmazonStore.takePayment()) {
                    status = PurchaseResponse.RequestStatus.FAILED;
                } else {
                    status = PurchaseResponse.RequestStatus.SUCCESSFUL;
                    receipt = AmazonStore.buy(sku);
                }
                listener.onPurchaseResponse(new PurchaseResponse(id, AmazonStore.currentUser(), status, receipt));
            }
        });
        return id;
    }

    /**
     * The reset flag is ignored: every answer holds all receipts with no more pages, while the
     * real service returns only the updates since the last call unless reset is true.
     */
    public static RequestId getPurchaseUpdates(boolean reset) {
        final RequestId id = new RequestId();
        answer(new Runnable() {
            public void run() {
                listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(id, AmazonStore.currentUser(),
                        AmazonStore.refuses() ? PurchaseUpdatesResponse.RequestStatus.FAILED : PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL,
                        new ArrayList<>(AmazonStore.receipts), false));
            }
        });
        return id;
    }

    /**
     * Only FULFILLED results are recorded, locally, and other results are dropped, whereas the
     * real service reports every result to Amazon.
     */
    public static void notifyFulfillment(String receiptId, FulfillmentResult fulfillmentResult) {
        if (fulfillmentResult == FulfillmentResult.FULFILLED) AmazonStore.fulfilled.add(receiptId);
    }

    private static void answer(Runnable runnable) {
        mainThread.post(runnable);
    }
}
