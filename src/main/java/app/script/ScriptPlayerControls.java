package app.script;

/**
 * Player controls, including progress and upgrade display.
 */
public interface ScriptPlayerControls extends ScriptPresenter {
    void showPurchase(LicenseManager.PurchaseResult result, LicenseManager.LicenseType prefsLicenseType);

    void show();

    void hide();

    void showBusy();

    void showPlaying();

    void showStopped();

    int getPosition();

    void setProgress(int position);

    int getProgress();

    void hideButtons();

    void setUpgradeView(UpgradeView view);

    @Override
    void detach();
}
