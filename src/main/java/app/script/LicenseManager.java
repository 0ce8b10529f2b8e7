/*
 * Holds the app's license state and trial dates; subclasses supply the product id, purchase, query
 * and listener registration, and hand results back through setLicense. isLicensed reads
 * getLicense, which, when tracing is on and the override preference is set, returns the
 * preference's subscription instead of the stored info. The trial expiry lives in AppPreferences
 * under trialExpiryDate as epoch milliseconds, written by startTrial and read back by
 * getTrialExpiry.
 */
package app.script;

import java.util.Calendar;
import java.util.Date;

public abstract class LicenseManager {
    public enum ActivationResult {
        success,
        none,
        error,
    }

    public enum PurchaseResult {
        success,
        canceled,
        error,
    }

    public enum LicenseType {
        lifetime,
        annual,
        trial,
        none,
    }

    public static LicenseManager instance = null;
    public static String proSku = "Pro";
    public static String annualSku = "ANNUAL";
    public static String lifetimeSku = "LIFETIME";

    public interface PurchaseCallback {
        void onPurchase(Object activity, String sku, Object callback, String token, String email);
    }

    public interface ResultCallback {
        void onResult(ActivationResult result);
    }

    public static class LicenseInfo {
        public LicenseType type;
        public java.util.Date expiry;
        public Boolean active;

        public LicenseInfo(LicenseType type_, Date expiry_, Boolean active_) {
            type = type_;
            expiry = expiry_;
            active = active_;
        }
    }

    public String getShortCode() {
        String code = getProductId();
        // Needs a product id of at least 8 characters, else substring throws; e.g. ABCDEFGHIJ
        // gives ABCD.EFGH.
        return code.substring(0, 4) + "." + code.substring(4, 8);
    }

    public boolean isLicensed() {
        if (getLicense() == null) {
            return false;
        }
        // A lifetime license counts regardless of expiry; any other type except none counts only
        // while its expiry is later than now, and none never counts.
        return getLicense().type == LicenseType.lifetime || getLicense().type != LicenseType.none && getLicense().expiry.after(new java.util.Date());
    }

    public abstract String getProductId();
    public abstract void purchase(PurchaseCallback callback);
    public abstract void queryLicense(ResultCallback callback);
    public abstract void registerListener(Action listener);

    public LicenseInfo getLicense() {
        if (FentavexUtil.traceEnabled && AppPreferences.instance.subscriptionOverride) {
            return AppPreferences.instance.subscription;
        }

        return info;
    }

    public Date getTrialExpiry() {
        long time = AppPreferences.instance.getLong("trialExpiryDate", 0);
        // 0, the default when the key is absent, means no trial was started and yields null.
        return (time == 0 ? null: new java.util.Date(time));
    }

    LicenseInfo info;

    public void setLicense(LicenseInfo info) {
        this.info = info;
    }

    public void startTrial() {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        // The trial ends 31 days from the current time.
        calendar.add(java.util.Calendar.DATE, 31);
        java.util.Date newDate = calendar.getTime();
        app.script.AppPreferences.instance.putLong("trialExpiryDate", newDate.getTime());

    }

    public interface Action {
        void run();
    }
}
