// Stand-in for RevenueCat's billing service (not reachable here); answers unpaid, called members only.
package com.revenuecat.purchases;

import com.android.billingclient.api.SkuDetails;

public class Package {
    private final PackageType packageType;
    private final SkuDetails product;

    Package(PackageType packageType, String price) {
        this.packageType = packageType;
        this.product = new SkuDetails(price);
    }

    public PackageType getPackageType() { return packageType; }

    public SkuDetails getProduct() { return product; }
}
