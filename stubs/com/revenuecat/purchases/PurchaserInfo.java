// Stand-in for RevenueCat's billing service (not reachable here); answers unpaid, called members only.
package com.revenuecat.purchases;

public class PurchaserInfo {
    private final EntitlementInfos entitlements = new EntitlementInfos();

    public EntitlementInfos getEntitlements() { return entitlements; }
}
