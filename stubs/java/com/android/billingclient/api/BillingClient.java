// Stand-in for Google Play Billing 1.x, which no registry here serves: only what AndroidIAPImpl calls.
// A client talks to the PlayStore stand-in; its answers come on the main thread, as the real ones do.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    public interface BillingResponse {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int ITEM_UNAVAILABLE = 4;
        int ITEM_ALREADY_OWNED = 7;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener listener;
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private boolean connected;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored and no service is bound, unlike the library.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        mainThread.post(new Runnable() {
            public void run() {
                connected = PlayStore.serviceAvailable;
                stateListener.onBillingSetupFinished(connected ? BillingResponse.OK : BillingResponse.SERVICE_UNAVAILABLE);
            }
        });
    }

    public boolean isReady() {
        // Turning PlayStore.serviceAvailable off makes this false at once, but
        // onBillingServiceDisconnected is never called, unlike the library.
        return connected && PlayStore.serviceAvailable;
    }

    public void endConnection() {
        connected = false;
    }

    /**
     * The activity is ignored and no purchase screen is shown, unlike the library.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        final String sku = params.getSku();
        if (!isReady()) return BillingResponse.SERVICE_DISCONNECTED;
        if (PlayStore.owned(sku) != null) return BillingResponse.ITEM_ALREADY_OWNED;
        if (!PlayStore.catalog.containsKey(sku)) return BillingResponse.ITEM_UNAVAILABLE;
        final boolean paid = PlayStore.takePayment();
        mainThread.post(new Runnable() {
            public void run() {
                if (paid) {
                    listener.onPurchasesUpdated(BillingResponse.OK, Collections.singletonList(PlayStore.buy(sku)));
                } else {
                    listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
                }
            }
        });
        return BillingResponse.OK;
    }

    public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        mainThread.post(new Runnable() {
            public void run() {
                if (!isReady()) {
                    responseListener.onSkuDetailsResponse(BillingResponse.SERVICE_DISCONNECTED, null);
                    return;
                }
                List<SkuDetails> details = new ArrayList<>();
                for (String sku : params.getSkusList()) {
                    if (PlayStore.catalog.containsKey(sku)) details.add(new SkuDetails(sku, PlayStore.catalog.get(sku)));
                }
                responseListener.onSkuDetailsResponse(BillingResponse.OK, details);
            }
        });
    }

    /**
     * The type is ignored and every recorded purchase is returned; the library lists only that
     * type's.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!isReady()) return new Purchase.PurchasesResult(BillingResponse.SERVICE_DISCONNECTED, null);
        return new Purchase.PurchasesResult(BillingResponse.OK, new ArrayList<>(PlayStore.purchases));
    }
}
