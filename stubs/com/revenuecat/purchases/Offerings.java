// Stand-in for RevenueCat's billing service (not reachable here); answers unpaid, called members only.
package com.revenuecat.purchases;

public class Offerings {
    private final Offering current;

    Offerings(Offering current) { this.current = current; }

    public Offering getCurrent() { return current; }
}
