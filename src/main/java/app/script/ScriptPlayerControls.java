/*
 * The view connects through attachView and purchase results return through onPurchaseComplete.
 * getIndex and getCardCount tell the view which card is current and how many exist.
 */
package app.script;

/**
 * Upgrade screen controls: card carousel, purchases, trial and restore.
 */
public interface ScriptPlayerControls extends ScriptPresenter {
    void onPurchaseComplete(LicenseManager.PurchaseResult result, LicenseManager.LicenseType prefsLicenseType);

    void onNextCard();

    void onPrevCard();

    void onSubscribeTrial();

    void onSubscribeAnnual();

    void onSubscribeLifetime();

    int getIndex();

    void onSelectCard(int position);

    int getCardCount();

    void onRestore();

    void attachView(UpgradeView view);

    @Override
    void detach();
}
