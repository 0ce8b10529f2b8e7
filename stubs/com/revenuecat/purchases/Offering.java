// Stand-in for RevenueCat's billing service (not reachable here); answers unpaid, called members only.
package com.revenuecat.purchases;

import java.util.List;

public class Offering {
    private final List<Package> availablePackages;

    Offering(List<Package> availablePackages) { this.availablePackages = availablePackages; }

    public List<Package> getAvailablePackages() { return availablePackages; }
}
