/*
 * Backs LicenseManager with the RevenueCat Purchases SDK, with every result arriving later through
 * a listener. Construction configures the SDK and at once calls registerListener with no action,
 * which reads the entitlements and sets the license. The license is lifetime when the pro
 * entitlement has no expiry, annual with its expiry and renew flag when it has one, trial if a
 * trial expiry exists, and none otherwise. purchase reports the current offering's annual and
 * lifetime packages with their prices. queryLicense restores purchases to report success, none or
 * error.
 */
package app.core;

import app.script.LicenseManager;
import app.script.FentavexUtil;
import app.script.ResourceProvider;

import com.fentavex.fentavex3.MyApp;
import com.fentavex.fentavex3free.R;
import com.revenuecat.purchases.EntitlementInfo;
import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.PurchaserInfo;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsListener;
import com.revenuecat.purchases.interfaces.ReceivePurchaserInfoListener;

public class SubscriptionManagerAndroid extends LicenseManager
{
  public SubscriptionManagerAndroid()
  {
    super();
    Purchases.setDebugLogsEnabled(true);
    Purchases.configure(MyApp.instance, "YOUR_REVENUECAT_API_KEY");
    registerListener(null);
  }

  @Override
  public String getProductId()
  {
    String id = Purchases.getSharedInstance().getAppUserID();
    // Drops the first 15 characters of the app user ID; an ID shorter than that throws
    // StringIndexOutOfBoundsException.
    return id.substring(15);
  }
  @Override
  public void purchase(PurchaseCallback callback)
  {
    Purchases.getSharedInstance().getOfferings(new ReceiveOfferingsListener() {
      @Override
      public void onError(PurchasesError error)
      {
        FentavexUtil.instance.writeLog(FentavexUtil.LogLevel.WARNING, "SubscriptionManager.getOffers Error:"
            + error.toString());
        String errorMessage = error.getCode().getDescription();
        // One error code, matched by its enum position, is shown with the localized network-error
        // text, and others use the SDK's description. All package and price arguments are null.
        if (error.getCode().ordinal() == 10)
          errorMessage = ResourceProvider.instance.getString3(R.string.upgrade_dialog_network_error);
        callback.onPurchase(null, null, null, null, errorMessage);
      }

      @Override
      public void onReceived(Offerings offerings)
      {
        String annualSku = null;
        com.revenuecat.purchases.Package annualPackage = null;
        String lifetimeSku = null;
        com.revenuecat.purchases.Package lifetimePackage = null;
        // With no current offering, every argument stays null, the error message included.
        if (offerings.getCurrent() != null)
        {
          for (com.revenuecat.purchases.Package aPackage : offerings.getCurrent().getAvailablePackages())
          {
            // A package matches by its type name, and its price string goes into the matching Sku
            // variable; a later package of the same type replaces an earlier one.
            if (aPackage.getPackageType().name().equals(LicenseManager.annualSku))
            {
              annualSku = aPackage.getProduct().getPrice();
              annualPackage = aPackage;
            }
            else if (aPackage.getPackageType().name().equals(LicenseManager.lifetimeSku))
            {
              lifetimeSku = aPackage.getProduct().getPrice();
              lifetimePackage = aPackage;
            }
          }
        }
        callback.onPurchase(annualPackage, annualSku, lifetimePackage, lifetimeSku, null);
      }
    });
  }
  @Override
  public void queryLicense(ResultCallback callback)
  {
    Purchases.getSharedInstance().restorePurchases(new ReceivePurchaserInfoListener() {
      @Override
      public void onError(PurchasesError error)
      {
        FentavexUtil.instance.writeLog(FentavexUtil.LogLevel.WARNING, "SubscriptionManager.restoreSubscription Error:"
            + error.toString());
        callback.onResult(ActivationResult.error);
      }
      @Override
      public void onReceived(PurchaserInfo purchaserInfo)
      {
        // Success needs proSku among the active entitlements only.
        if (purchaserInfo.getEntitlements().getActive().get(proSku) != null)
          callback.onResult(ActivationResult.success);
        else
          callback.onResult(ActivationResult.none);
      }
    });
  }
  @Override
  public void registerListener(Action action)
  {
    Purchases.getSharedInstance().getPurchaserInfo(new ReceivePurchaserInfoListener()
    {
      @Override
      public void onError(PurchasesError error)
      {
        FentavexUtil.instance.writeLog(FentavexUtil.LogLevel.WARNING, "SubscriptionManager.getSubscriptionInfo Error:"
            + error.toString());
        // On a lookup error the license falls back to trial or none, and the action still runs.
        if (getTrialExpiry() != null)
          setLicense(new LicenseInfo(LicenseType.trial, getTrialExpiry(), null));
        else
          setLicense(new LicenseInfo(LicenseType.none, null, null));
        if (action != null)
          action.run();
      }

      @Override
      public void onReceived(PurchaserInfo purchaserInfo)
      {
        // Unlike queryLicense, this looks the entitlement up among all entitlements, not only the
        // active ones.
        EntitlementInfo entitlementInfo = purchaserInfo.getEntitlements().get(proSku);
        if (entitlementInfo != null)
        {
          if (entitlementInfo.getExpirationDate() == null)
            setLicense(new LicenseInfo(
                LicenseType.lifetime,
                null,
                null));
          else
            setLicense(new LicenseInfo(
                LicenseType.annual,
                entitlementInfo.getExpirationDate(),
                entitlementInfo.getWillRenew()));
        }
        else if (getTrialExpiry() != null)
          setLicense(new LicenseInfo(LicenseType.trial, getTrialExpiry(), null));
        else
          setLicense(new LicenseInfo(LicenseType.none, null, null));
        // The action runs only after the license is set, and it may be null, as the constructor
        // passes.
        if (action != null)
          action.run();
      }
    });
  }
}
