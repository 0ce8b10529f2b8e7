/*
 * Operations the upgrade screen must provide for UpgradePresenter: alerts, a confirm dialog that
 * runs an action, starting a purchase, drawing the buttons and showing a card with its slide
 * direction.
 */
package app.script;

public interface UpgradeView extends ScreenView {
    void showAlert(int titleId, int messageId);
    void showConfirmDialog(int titleId, int messageId, Action action);
    void startPurchase(Object productInfo, LicenseManager.LicenseType licenseType);
    void showButtons(String status, String trialText, String annualText, String oneOffText, boolean enableTrialBtn, boolean enableAnnualBtn, boolean enableOneOffBtn, boolean showProducts, boolean showLoading);
    void showCard(UpgradePresenter.UpgradeCard card, int index, UpgradePresenter.Direction direction);
}
