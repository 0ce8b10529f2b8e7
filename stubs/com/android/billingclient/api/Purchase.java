// Stand-in for Play Billing's Purchase (the billing service is not reachable here): a type only, as
// the callers use it; no purchase is ever made.
package com.android.billingclient.api;

public class Purchase {
}
