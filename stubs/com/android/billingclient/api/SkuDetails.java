// Stand-in for Play Billing's SkuDetails (the billing service is not reachable here): the price the
// billing stand-in offers.
package com.android.billingclient.api;

public class SkuDetails {
    private final String price;

    public SkuDetails(String price) { this.price = price; }

    public String getPrice() { return price; }
}
