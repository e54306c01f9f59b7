// Stand-in for Play Billing 1.x (not served here).
package com.android.billingclient.api;

public interface BillingClientStateListener
{
    void onBillingSetupFinished(int billingResponseCode);

    void onBillingServiceDisconnected();
}
