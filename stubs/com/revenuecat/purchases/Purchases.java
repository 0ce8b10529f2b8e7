// Stand-in for RevenueCat's billing service (not reachable here); answers unpaid, called members only.
// The shared instance: offerings with an ANNUAL and a LIFETIME package, purchases that fail (not
// cancelled), purchaser info with no "Pro" entitlement, an anonymous user id made once and
// kept in the app's preferences, as the service keeps it on the device across launches.
// Every answer is posted to the main thread.
package com.revenuecat.purchases;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.revenuecat.purchases.interfaces.MakePurchaseListener;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsListener;
import com.revenuecat.purchases.interfaces.ReceivePurchaserInfoListener;

import java.util.Arrays;
import java.util.UUID;

public class Purchases {
    private static Purchases sharedInstance;
    private final String appUserID;
    private final PurchaserInfo purchaserInfo = new PurchaserInfo();
    private final Handler main = new Handler(Looper.getMainLooper());

    public static void setDebugLogsEnabled(boolean enabled) { }

    private Purchases(String appUserID) {
        this.appUserID = appUserID;
    }

    public static Purchases configure(Context context, String apiKey) {
        SharedPreferences prefs = context.getSharedPreferences("purchases", Context.MODE_PRIVATE);
        String id = prefs.getString("appUserID", null);
        if (id == null) {
            id = "anonymous-user:" + UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("appUserID", id).apply();
        }
        sharedInstance = new Purchases(id);
        return sharedInstance;
    }

    public static Purchases getSharedInstance() { return sharedInstance; }

    public String getAppUserID() { return appUserID; }

    public void getOfferings(ReceiveOfferingsListener listener) {
        Offering current = new Offering(Arrays.asList(new Package(PackageType.ANNUAL, "$19.99"),
                new Package(PackageType.LIFETIME, "$49.99")));
        main.post(() -> listener.onReceived(new Offerings(current)));
    }

    public void restorePurchases(ReceivePurchaserInfoListener listener) {
        main.post(() -> listener.onReceived(purchaserInfo));
    }

    public void getPurchaserInfo(ReceivePurchaserInfoListener listener) {
        main.post(() -> listener.onReceived(purchaserInfo));
    }

    public void purchasePackage(Activity activity, Package packageToPurchase, MakePurchaseListener listener) {
        main.post(() -> listener.onError(new PurchasesError(PurchasesErrorCode.PurchaseNotAllowedError,
                "Purchases are not available here"), false));
    }
}
