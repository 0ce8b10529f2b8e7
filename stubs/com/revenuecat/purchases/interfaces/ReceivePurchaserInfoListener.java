// Stand-in for RevenueCat's billing service (not reachable here); answers unpaid, called members only.
package com.revenuecat.purchases.interfaces;

import com.revenuecat.purchases.PurchaserInfo;
import com.revenuecat.purchases.PurchasesError;

public interface ReceivePurchaserInfoListener {
    void onReceived(PurchaserInfo purchaserInfo);
    void onError(PurchasesError error);
}
