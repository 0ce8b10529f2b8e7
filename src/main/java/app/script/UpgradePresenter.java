/*
 * Runs the upgrade screen: a carousel of four feature cards plus the purchase buttons. The
 * constructor builds the cards, starts a thread that loads their images, and registers a license
 * listener. attachView requests the store offerings, shows the current card and draws the buttons.
 * Button state is derived from the current license and from whether both offerings have loaded.
 * Purchase, restore and trial actions report back through callbacks that re-check the license and
 * redraw.
 */
package app.script;

import com.fentavex.fentavex3free.R;

import java.util.ArrayList;
import java.util.Date;

public class UpgradePresenter extends BasePresenter implements ScriptPlayerControls {

    public static UpgradePresenter instance;

    /**
     * One carousel card; its image is loaded on first request and cached.
     */
    public static class UpgradeCard {
        public String title;
        public String body;
        private int imageId;
        private Object image;

        UpgradeCard(String title, String body, int imageId) {
            this.title = title;
            this.body = body;
            this.imageId = imageId;
        }

        /**
         * The first call resolves imageId through ResourceProvider and stores the result; later
         * calls return the cached object.
         */
        public Object getImage() {
            if (image == null) {
                image = ResourceProvider.instance.getResource(imageId);
                FentavexUtil.instance.require(image != null, "UpgradeCard.getImage Text:" + body + " has an invalid imageId:" + imageId);
            }
            return image;
        }
    }

    public enum Direction { prev, next, none }

    Object annualOffering;
    Object lifetimeOffering;
    String annualPrice;
    String oneOffPrice;
    ArrayList<UpgradeCard> cards = new ArrayList<>();
    /**
     * index is the card being shown; previousIndex is the card shown before it and sets the slide
     * direction. Starting at -1 makes the first display slide as next.
     */
    int index = 0;
    int previousIndex = -1;
    
    public UpgradePresenter() {
        buildCards();
        checkNetwork();
        // hideWaiting runs only if a view is already attached at construction.
        if (view != null) hideWaiting();
    }

    private Boolean hasNextCard() { return index < cards.size() - 1;}
    private Boolean hasPrevCard() { return index > 0; }
    private void buildCards() {
        cards.add(new UpgradeCard(ResourceProvider.instance.getString3(R.string.upgrade_dialog_record_heading),  ResourceProvider.instance.getString3(R.string.upgrade_dialog_record_text),  R.drawable.upgrade_record));
        cards.add(new UpgradeCard(ResourceProvider.instance.getString3(R.string.upgrade_dialog_voice_heading),   ResourceProvider.instance.getString3(R.string.upgrade_dialog_voice_text),   R.drawable.upgrade_voice));
        cards.add(new UpgradeCard(ResourceProvider.instance.getString3(R.string.upgrade_dialog_export_heading),  ResourceProvider.instance.getString3(R.string.upgrade_dialog_export_text),  R.drawable.upgrade_export));
        cards.add(new UpgradeCard(ResourceProvider.instance.getString3(R.string.upgrade_dialog_trial_heading),   ResourceProvider.instance.getString3(R.string.upgrade_dialog_trial_text),   R.drawable.upgrade_trial));
        // Image loading runs on its own thread, so building the presenter does not wait for the
        // resources.
        Thread thread = new Thread(this::loadCardImages);
        thread.start();
    }
    /**
     * Records the old index before moving, so notifyCardChanged can pick the slide direction.
     */
    private void setIndex(int index) {
        previousIndex = this.index;
        this.index = index;
        notifyCardChanged();
    }
    @Override public void onRestore() {
        FentavexUtil.instance.writeTrace("UpgradePresenter.handleRestore Entered");
        restorePurchases();
    }
    @Override public void onSubscribeLifetime() {
        FentavexUtil.instance.writeTrace("UpgradePresenter.handleSubscribeLifetime Entered");
        FentavexUtil.instance.logEvent("sub_lifetime_click", "", "");
        FentavexUtil.instance.writeLog(FentavexUtil.LogLevel.INFO, "sub_lifetime_click");
        getView().startPurchase(lifetimeOffering, LicenseManager.LicenseType.lifetime);
    }
    @Override public int getIndex() {return index;}
    @Override public void onPrevCard() { if (hasPrevCard()) prevCard();}
    @Override public void onSelectCard(int selectIndex) {setIndex(selectIndex); }
    /**
     * Direction comes from comparing indexes. From 2 to 1 gives prev, from 1 to 2 gives next, and
     * equal indexes give none. An index outside the card list yields a null card, which fails the
     * require check.
     */
    void notifyCardChanged() {
        if (view == null) return;
        UpgradeCard card = getCard(index);
        FentavexUtil.instance.require(card != null, "UpgradeDialogPresenter.changedCard Null card at seq:" + index + " size:" + getCardCount());
        getView().showCard(card, index, previousIndex == index  ? Direction.none : previousIndex > index ? Direction.prev : Direction.next);
    }
    @Override public void onNextCard() { 
        if (hasNextCard()) nextCard();
    }
    @Override public int getCardCount() {return cards.size();}

    UpgradeView getView() { return (UpgradeView)view;}

    void refreshStatus() { updateSubscriptionStatus();}
    void refreshStatus2() { updateSubscriptionStatus();}

    /**
     * Turns the license into a prompt and three enable flags (trial, annual, one-off). Null and
     * lifetime disable all three. An unexpired annual license enables only one-off. An expired
     * annual license or any trial enables annual and one-off. Type none enables all three with no
     * prompt.
     */
    void updateSubscriptionStatus() {
        if (view == null) return;
        LicenseManager.LicenseInfo license = LicenseManager.instance.getLicense();
        String text;
        if (license == null) {
            text = ResourceProvider.instance.getString3(R.string.upgrade_dialog_has_unknown);
            showButtons(text, false, false, false);
        } else {
            switch (license.type) {
                case lifetime:
                    text = ResourceProvider.instance.getString3(R.string.upgrade_dialog_has_oneoff);
                    showButtons(text, false, false, false);
                    break;
                case annual:
                    // An unexpired annual license shows the renewing text if it is active and the
                    // expiring text otherwise; both include the expiry date.
                    if (license.expiry.after(new Date())) {
                        if (license.active)
                        	showButtons(ResourceProvider.instance.getString3(R.string.upgrade_dialog_has_renewing, license.expiry), false, false, true);
                        else 
                            showButtons(ResourceProvider.instance.getString3(R.string.upgrade_dialog_has_expiring, license.expiry), false, false, true);
                    } else {
                        showButtons(ResourceProvider.instance.getString3(R.string.upgrade_dialog_has_expired, license.expiry), false, true, true);
                    }
                    break;
                case trial:
                    if (license.expiry.after(new Date())) {
                        showButtons(ResourceProvider.instance.getString3(R.string.upgrade_dialog_has_trial, license.expiry), false, true, true);
                    } else {
                        showButtons(ResourceProvider.instance.getString3(R.string.upgrade_dialog_has_trial_expired, license.expiry), false, true, true);
                    }
                    break;
                case none:
                    showButtons(null, true, true, true);
                    break;
            }
        }
    }

    /**
     * Annual and one-off stay disabled until both offerings have loaded, whatever the caller asks.
     * productsAvailable is also sent as both the showProducts and showLoading flags. A missing
     * price is formatted as an empty string.
     */
    void showButtons(final String prompt, final boolean enableTrialBtn, final boolean enableAnnualBtn, final boolean enableOneOffBtn) {

        // Build the button text
        String trialText = ResourceProvider.instance.getString3(R.string.upgrade_dialog_btn_trial);
        String annualText = ResourceProvider.instance.getString3(R.string.upgrade_dialog_btn_annual, annualPrice == null ? "" : annualPrice);
        String oneOffText = ResourceProvider.instance.getString3(R.string.upgrade_dialog_btn_oneoff, oneOffPrice == null ? "" : oneOffPrice);
        boolean productsAvailable = annualOffering != null && lifetimeOffering != null;
        getView().showButtons(prompt, trialText, annualText, oneOffText, enableTrialBtn, enableAnnualBtn && productsAvailable, enableOneOffBtn && productsAvailable, productsAvailable, productsAvailable);
    }

    /**
     * Returns null instead of throwing for an index outside the card list.
     */
    public UpgradeCard getCard(int index) {return index < 0 || index >= cards.size() ? null : cards.get(index);}

    /**
     * The offerings and prices are stored even when an error is reported. The buttons are then
     * redrawn, so they become enabled only when both offerings arrived.
     */
    void loadOffering() {
		LicenseManager.instance.purchase((annualOffering, annualPrice, lifetimeOffering, oneOffPrice, error) -> {
            this.annualOffering = annualOffering;
            this.annualPrice = annualPrice;
            this.lifetimeOffering = lifetimeOffering;
            this.oneOffPrice = oneOffPrice;

            // Report a failure to load the offerings
            if (error != null && view != null) {
                String text = ResourceProvider.instance.getString3(R.string.upgrade_dialog_offering_error, error);
                getView().showAlert(R.string.upgrade_dialog_title, text);
            }

            // Update the screen
            refreshStatus();
        });
    }

    /**
     * Registers a license listener. When it fires, it shows a network error if no license is known
     * and the view is attached; otherwise it redraws the status. Each call adds a listener.
     */
    void checkNetwork() {
        LicenseManager.instance.registerListener(() -> {
            if (LicenseManager.instance.getLicense() == null && view != null) {
                getView().showAlert(R.string.upgrade_dialog_title, R.string.upgrade_dialog_network_error);
                return;
            }
            refreshStatus2();
        });
    }

    @Override
    public void onPurchaseComplete(LicenseManager.PurchaseResult result, LicenseManager.LicenseType licenseType) {
        FentavexUtil.instance.writeTrace("UpgradePresenter.handlePurchaseFlowComplete Entered");
        // With no view attached, the result is only logged, and the status is not refreshed here.
        if (view == null) {
            FentavexUtil.instance.writeLog(FentavexUtil.LogLevel.WARNING, "UpgradeDialogPresenter.purchaseMade called before mView resubscribed");
            return;
        }

        // Update the text based the purchase success
        switch (result) {
            case success:
                getView().showAlert(R.string.upgrade_dialog_title, R.string.upgrade_dialog_purchase_success);
                String event = (licenseType == LicenseManager.LicenseType.annual) ? "sub_annual_confirm" : "sub_lifetime_confirm";
                FentavexUtil.instance.writeLog(FentavexUtil.LogLevel.INFO, event);
                FentavexUtil.instance.logEvent(event, "", "");
                // After a successful purchase, the license is watched again and the buttons are
                // redrawn at once.
                checkNetwork();
                refreshStatus2();
                break;
            case canceled:
                getView().showAlert( R.string.upgrade_dialog_title, R.string.upgrade_dialog_purchase_canceled);
                break;
            case error:
                getView().showAlert( R.string.upgrade_dialog_title, R.string.upgrade_dialog_purchase_error);
                break;
        }
    }

    @Override
    public void detach() {
        super.detach();
        // Setting previousIndex to index makes the next notifyCardChanged after reattaching show
        // the card with Direction.none.
        previousIndex  = index;
    }

    /**
     * Runs on the thread started in buildCards, filling each card's image cache.
     */
    public void loadCardImages() {
        for (UpgradeCard card : cards) card.getImage();
    }

    /**
     * Callers check hasNextCard first, as onNextCard does; the require guards against a call past
     * the last card.
     */
    public void nextCard() {
        FentavexUtil.instance.require(hasNextCard(), "UpgradeSession.nextCard Called when there are no more cards");
        setIndex(index + 1);
    }

    public void prevCard() {
        FentavexUtil.instance.require(hasPrevCard(), "UpgradeSession.prevCard Called when there is no previous card");
        setIndex(index - 1);
    }

    /**
     * Shows a waiting message, then maps the query result to an alert text. Only success also
     * re-watches the license and redraws the buttons.
     */
    void restorePurchases() {
        // Dereferences view directly, so it needs an attached view, as onRestore provides.
        view.showWaiting(ResourceProvider.instance.getString3(R.string.upgrade_dialog_restore_waiting), true);
        LicenseManager.instance.queryLicense(result -> {
            int textId = 0;
            switch (result) {
                case success:
                    checkNetwork();
                    refreshStatus2();
                    textId = R.string.upgrade_dialog_restore_success;
                    break;
                case none:
                    textId = R.string.upgrade_dialog_restore_none;
                    break;
                case error:
                    textId = R.string.upgrade_dialog_network_error;
                    break;
            }
            // The alert and hideWaiting run only if the view is still attached when the query
            // answers.
            if (view != null) {
                getView().showAlert(R.string.upgrade_dialog_title, textId);
                hideWaiting();
            }
        });
    }

    @Override public void onSubscribeTrial() {
        FentavexUtil.instance.writeTrace("UpgradePresenter.handleSubscribeTrial Entered");
        FentavexUtil.instance.writeLog(FentavexUtil.LogLevel.INFO, "sub_trial_click");
        FentavexUtil.instance.logEvent("sub_trial_click", "", "");
        // The trial starts only after the user confirms; the buttons are then refreshed to reflect
        // it.
        getView().showConfirmDialog(R.string.upgrade_dialog_title, R.string.upgrade_dialog_start_trial, () -> {
            FentavexUtil.instance.writeLog(FentavexUtil.LogLevel.INFO, "sub_trial_confirm");
            FentavexUtil.instance.logEvent("sub_trial_confirm", "", "");
            LicenseManager.instance.startTrial();
            checkNetwork();
            refreshStatus2();
        });
    }

    @Override public void onSubscribeAnnual() {
        FentavexUtil.instance.writeTrace("UpgradePresenter.handleSubscribeAnnual Entered");
        FentavexUtil.instance.logEvent("sub_annual_click", "", "");
        FentavexUtil.instance.writeLog(FentavexUtil.LogLevel.INFO, "sub_annual_click");
        getView().startPurchase(annualOffering, LicenseManager.LicenseType.annual);
    }

    @Override
    public void attachView(UpgradeView view) {
        super.attachView(view);

        // Setup the initial screen appearance
        loadOffering();
        // The card and buttons are drawn at once; the annual and one-off buttons stay disabled
        // until loadOffering's callback redraws with the offerings.
        notifyCardChanged();
        refreshStatus2();

        // Track Subscription page views
        FentavexUtil.instance.logEvent("sub_screen_display", "", "");
    }
}
