/*
 * Drives the main screen's message area. Each time a view is attached, it runs three checks in
 * order: a one-time upgrade welcome, a subscription expiry notice and the version line. The
 * welcome and the expiry notices each show at most once, because flags in ChrPrefs record what has
 * been shown.
 */
package app.script;

import com.fentavex.fentavex3free.R;

import java.util.Date;

public class MainPresenter extends BasePresenter implements TrackListener {

    private ScriptMessageView view() {return (ScriptMessageView)view; }

    public static MainPresenter instance;

    /**
     * Shows the version text. The autoHide flag passed with it becomes true only after more than
     * nine recorded uses.
     */
    void showVersion() {
        String s = ResourceProvider.instance.getString3(R.string.main_version_text, FentavexUtil.instance.versionText());
        // The review row shows only once the launch count is above nine.
        boolean autoHide = ChrPrefs.instance.getUsageCount() > 9;
        view().showMessage(s, autoHide);
    }

    /**
     * Shows at most one subscription notice per state, remembered in two ChrPrefs flags. With no
     * license or no expiry date, nothing is shown.
     */
    void checkSubscription() {
        LicenseManager.LicenseInfo info = LicenseManager.instance.getLicense();
        if (info == null) return;
        LicenseManager.LicenseType type = info.type;
        Date expiry = info.expiry;

        // If we don't have an expiry there is nothing to show
        if (expiry == null) return;

        // Determine if we should show an expiring or expired message
        Date now = new Date();
        // The "expiring" window starts seven days before expiry: 1000*60*60*24*7 = 604,800,000 ms,
        // which still fits in an int.
        Date expiring = new Date(expiry.getTime() - 1000*60*60*24*7);
        boolean flagExpiringShown = ChrPrefs.instance.isExpiringShown();
        boolean flagExpiredShown = ChrPrefs.instance.isExpiredShown();
        int messageId = 0;

        // For an expiry 3 days away, the first branch fails and the second matches, so the
        // expiring text shows once. After expiry, the expired text shows once and both flags are
        // set, so the expiring text cannot appear later.
        if (now.after(expiry)) {
            if (!flagExpiredShown) {
                messageId = type == LicenseManager.LicenseType.trial ? R.string.main_has_trial_expired : R.string.main_has_expired;
                ChrPrefs.instance.setExpiredShown(true);
                ChrPrefs.instance.setExpiringShown(true);
            }
        } else if (now.after(expiring)) {
            if (!flagExpiringShown) {
                messageId = type == LicenseManager.LicenseType.trial ? R.string.main_has_trial_expiring :
                			info.active ? R.string.main_has_renewing : R.string.main_has_expiring;
                ChrPrefs.instance.setExpiringShown(true);
            }
        } else {
            if (flagExpiredShown) ChrPrefs.instance.setExpiredShown(false);
            if (flagExpiringShown) ChrPrefs.instance.setExpiringShown(false);
        }

        // Show the message
        if (messageId != 0) {
            // messageId stays 0 when the relevant flag was already set, and then no message is
            // shown.
            showMessage(R.string.main_subscription_title, ResourceProvider.instance.getString3(messageId, expiry));
        }
    }

    void checkUpgradeWelcome() {
        // Clears the pending flag before showing the welcome, so it appears only once.
        if (!ChrPrefs.instance.isUpgradeWelcomePending()) return;
        ChrPrefs.instance.setUpgradeWelcomePending(false);
        String body = ResourceProvider.instance.getString3(R.string.main_v5upgrade_welcome);
        showMessage(R.string.main_v5upgrade_welcome_title, body);
    }

    @Override
    public synchronized void detach() {
        super.detach();
    }

    /**
     * The three checks run after the view is attached, because each of them shows something on it.
     */
    @Override
    public void attachView(ScriptMessageView view) {
        super.attachView(view);

        checkUpgradeWelcome();
        checkSubscription();
        showVersion();
    }
}
