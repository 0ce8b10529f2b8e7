// Stand-in for RevenueCat's billing service (not reachable here); answers unpaid, called members only.
package com.revenuecat.purchases;

import java.util.Date;

public class EntitlementInfo {
    private final boolean active;
    private final Date expirationDate;
    private final boolean willRenew;

    EntitlementInfo(boolean active, Date expirationDate, boolean willRenew) {
        this.active = active;
        this.expirationDate = expirationDate;
        this.willRenew = willRenew;
    }

    public boolean isActive() { return active; }

    /** Null for a lifetime entitlement. */
    public Date getExpirationDate() { return expirationDate; }

    public boolean getWillRenew() { return willRenew; }
}
