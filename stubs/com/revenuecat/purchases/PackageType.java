// Stand-in for RevenueCat's billing service (not reachable here); answers unpaid, called members only.
package com.revenuecat.purchases;

public enum PackageType { LIFETIME, ANNUAL }
