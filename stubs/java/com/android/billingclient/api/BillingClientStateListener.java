// Stand-in for Google Play Billing 1.x, which no registry here serves: only what AndroidIAPImpl calls.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(int billingResponseCode);

    void onBillingServiceDisconnected();
}
