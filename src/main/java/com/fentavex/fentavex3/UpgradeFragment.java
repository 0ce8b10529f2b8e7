/*
 * Shows upgrade offer cards and purchase buttons as the view side of the shared UpgradePresenter.
 * onCreateView builds the binding, card animations, swipe detection and one progress dot per card.
 * onResume attaches this view to the presenter and onPause detaches it, so the two are connected
 * only between resume and pause. The presenter calls back into showCard, showButtons, showAlert
 * and showConfirmDialog. startPurchase runs a package purchase through the RevenueCat Purchases
 * SDK, checks the result for the pro entitlement and reports success, canceled or error back to
 * the presenter.
 */
package com.fentavex.fentavex3;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.GestureDetectorCompat;

import app.script.Action;
import app.script.LicenseManager;
import app.script.FentavexUtil;
import app.script.ResourceProvider;
import app.script.ScriptPlayerControls;
import app.script.UpgradePresenter;
import app.script.UpgradeView;
import app.view.binding.UpgradeBinding;

import com.android.billingclient.api.Purchase;
import com.fentavex.fentavex3free.R;
import com.revenuecat.purchases.EntitlementInfo;
import com.revenuecat.purchases.PurchaserInfo;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.MakePurchaseListener;

public class UpgradeFragment extends BaseFragment implements UpgradeView, SwipeGestureListener.OnSwipeListener {

    private UpgradeBinding binding;
    ScriptPlayerControls presenter;
    /**
     * Captured in onCreateView and used for dialogs, string lookups, animations and starting the
     * subscriptions page.
     */
    Activity hostActivity;

    private GestureDetectorCompat gestureDetector;

    private void reportPurchaseResult(LicenseManager.PurchaseResult result, LicenseManager.LicenseType arg) {
        // Posted with a 100 ms delay on the root view, so the presenter is called on the UI thread
        // after the purchase listener has returned.
        binding.getRoot().postDelayed(() -> presenter.onPurchaseComplete(result, arg), 100);
    }

    // Animation
    private ImageView[] progressDots;

    private Drawable selectedIndicator, unselectedIndicator;

    /**
     * Loaded once in onCreateView; showCard picks an out and in pair by direction.
     */
    private Animation leftOutAnimation, rightOutAnimation, leftInAnimation, rightInAnimation;

    // Close
    private void onCloseClick(View closeButton) {
        dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Wire up to presenter
        presenter.attachView(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current card index; onCreateView passes it to onSelectCard when the fragment
        // is re-created.
        outState.putInt("cardSeqCurrent", presenter.getIndex());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Both screen tracking here and the screen-name log in onStop use the BaseActivity set in
        // onAttach.
        AppHelper.trackScreenView(activity);
    }

    @Override
    public void onStop() {
        super.onStop();
        AppHelper.logScreenName(activity);
    }

    @Override
    public void showCard(UpgradePresenter.UpgradeCard card, int index, UpgradePresenter.Direction direction) {
        postToActivity(() -> {
            // The switcher holds two card views made by the factory. The hidden one is filled and
            // then shown with showNext, so the cards alternate without new inflation.
            ViewGroup root = (ViewGroup) binding.viewSwitcher.getNextView();
            ((TextView) root.findViewById(R.id.dialog_heading)).setText(card.title);
            ((TextView) root.findViewById(R.id.dialog_text)).setText(card.body);
            ((ImageView) root.findViewById(R.id.dialog_image)).setImageDrawable((Drawable) card.getImage());

            // next slides the old card out to the left and brings the new one in from the right,
            // prev does the mirror image, and none clears both animations so the swap is instant.
            switch (direction) {
                case next:
                    binding.viewSwitcher.setOutAnimation(leftOutAnimation);
                    binding.viewSwitcher.setInAnimation(rightInAnimation);
                    break;
                case prev:
                    binding.viewSwitcher.setOutAnimation(rightOutAnimation);
                    binding.viewSwitcher.setInAnimation(leftInAnimation);
                    break;
                case none:
                    binding.viewSwitcher.setOutAnimation(null);
                    binding.viewSwitcher.setInAnimation(null);
                    break;
            }

            binding.viewSwitcher.showNext();

            // Update progress indicator
            for (int i = 0; i < progressDots.length; ++i) {
                // With index inside 0 to dots-1 exactly one dot is lit; for example, index 2 of 4
                // cards lights the third dot.
                progressDots[i].setImageDrawable(index == i ? selectedIndicator : unselectedIndicator);
            }
        });
    }

    @Override
    public void showAlert(int title, int message) {
        // Runs directly on the caller's thread, unlike showCard, and takes string resource ids for
        // both title and message.
        final Activity activity = hostActivity;
        AppHelper.showAlertDialog(activity,
            activity.getString(title),
            activity.getString(message),
            activity.getString(R.string.btn_ok),
            null);
    }

    // Swipe
    @Override
    public void onSwipe(SwipeGestureListener.SwipeDirection direction) {
        // A left swipe advances, a right swipe goes back, and any other direction is ignored.
        switch (direction) {
            case left:
                presenter.onNextCard();
                break;
            case right:
                presenter.onPrevCard();
                break;
        }
    }

    /**
     * Button roles are fixed: primary is trial, secondary is annual, tertiary is lifetime and
     * quaternary is restore.
     */
    public void onBtnPrimaryClick(View v) {
        presenter.onSubscribeTrial();
    }

    public void onBtnSecondaryClick(View v) {
        presenter.onSubscribeAnnual();
    }

    public void onBtnTertiaryClick(View v) {
        presenter.onSubscribeLifetime();
    }

    public void onBtnManageClick(View v) {
        FentavexUtil.instance.writeTrace("UpgradeFragment.onBtnManageCLick Entered");
        // Opens the store's subscription management page in whatever app handles the URL, outside
        // the purchase flow.
        hostActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/account/subscriptions")));
    }

    public void onBtnQuaternaryClick(View v) {
        presenter.onRestore();
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState) {

        hostActivity = getActivity();
        // Shared presenter instance; it is attached to this view only from onResume.
        presenter = UpgradePresenter.instance;

        // Build view from binding
        binding = UpgradeBinding.inflate(inflater);


        // Custom title
        binding.dialogTitle.title.setText(R.string.upgrade_dialog_title);

        // Create view for cards that is supplied to view switcher
        binding.viewSwitcher.setFactory(() -> (ViewGroup) inflater.inflate(R.layout.upgrade_content, null));

        leftOutAnimation = AnimationUtils.loadAnimation(hostActivity, R.anim.left_out);
        rightOutAnimation = AnimationUtils.loadAnimation(hostActivity, R.anim.right_out);
        leftInAnimation = AnimationUtils.loadAnimation(hostActivity, R.anim.left_in);
        rightInAnimation = AnimationUtils.loadAnimation(hostActivity, R.anim.right_in);

        // Drawables come from ResourceProvider and are cast; each dot switches between these two.
        selectedIndicator = (Drawable) ResourceProvider.instance.getResource(R.drawable.img_progress_ind_on);
        unselectedIndicator = (Drawable) ResourceProvider.instance.getResource(R.drawable.img_progress_ind_off);

        // Swipe
        gestureDetector = new GestureDetectorCompat(hostActivity, new SwipeGestureListener(this));
        // Every touch on the root goes to the gesture detector, and its return value decides
        // whether the touch is consumed.
        binding.getRoot().setOnTouchListener((View v, MotionEvent event) -> gestureDetector.onTouchEvent(event));

        // Buttons
        binding.dialogTitle.closeButton.setOnClickListener((View v) -> onCloseClick(v));
        binding.subscriptionPanel.trialButton.setOnClickListener(this::onBtnPrimaryClick);
        binding.subscriptionPanel.annualButton.setOnClickListener(this::onBtnSecondaryClick);
        binding.subscriptionPanel.lifetimeButton.setOnClickListener(this::onBtnTertiaryClick);
        binding.subscriptionPanel.manageButton.setOnClickListener(this::onBtnManageClick);
        binding.subscriptionPanel.restoreButton.setOnClickListener(this::onBtnQuaternaryClick);

        // Add indicators to progress panel
        int cardCount = presenter.getCardCount();
        progressDots = new ImageView[cardCount];

        // Each inflate call appends one dot to progressHolder, so child i is dot i as long as the
        // holder starts empty.
        for (int i = 0; i < cardCount; ++i) {
            inflater.inflate(R.layout.dialog_progress_ind, binding.progressHolder);
            progressDots[i] = (ImageView)binding.progressHolder.getChildAt(i);
        }

        // On re-creation the saved card is selected again, with the presenter's current index as
        // the fallback if the key is missing.
        if (savedInstanceState != null) {
            presenter.onSelectCard(savedInstanceState.getInt("cardSeqCurrent", presenter.getIndex()));
        }
        return binding.getRoot();
    }

    // Trial
    @Override
    public void showConfirmDialog(int title, int body, Action onConfirm) {
        // Cancel has no listener, so only OK runs onConfirm.
        AppHelper.showTwoButtonDialog(
            hostActivity,
            hostActivity.getString(title),
            hostActivity.getString(body),
            hostActivity.getString(R.string.btn_ok),
            (DialogInterface dialog, int which) -> onConfirm.run(),
            hostActivity.getString(R.string.btn_cancel),
            null);
    }

    @Override
    public void startPurchase(Object arg, LicenseManager.LicenseType licenseType) {

        // arg must be a RevenueCat Package; any other type throws ClassCastException here.
        com.revenuecat.purchases.Package pkg = (com.revenuecat.purchases.Package) arg;

        Purchases.getSharedInstance().purchasePackage(getActivity(), pkg, new MakePurchaseListener() {
            @Override
            public void onCompleted(Purchase purchase, PurchaserInfo purchaserInfo) {
                // Success needs the entitlement keyed by proSku to be active; a completed purchase
                // without it is logged and reported as an error.
                EntitlementInfo i = purchaserInfo.getEntitlements().get(LicenseManager.proSku);
                if (i != null && i.isActive()) {
                    reportPurchaseResult(LicenseManager.PurchaseResult.success, licenseType);
                } else {
                    FentavexUtil.instance.writeLog(FentavexUtil.LogLevel.WARNING, "UpgradeFragment.makePurchase Purchase complete but no entitlement");
                    reportPurchaseResult(LicenseManager.PurchaseResult.error, licenseType);
                }
            }

            @Override
            public void onError(PurchasesError purchasesError, boolean b) {
                // The boolean flags a user cancel, which is reported as canceled without logging;
                // other errors are logged with their details.
                if (b) {
                    reportPurchaseResult(LicenseManager.PurchaseResult.canceled, licenseType);
                } else {
                    FentavexUtil.instance.writeLog(FentavexUtil.LogLevel.WARNING, "UpgradeFragment.makePurchase Error:" + purchasesError.toString());
                    reportPurchaseResult(LicenseManager.PurchaseResult.error, licenseType);
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Sets the activity field that BaseFragment forwards to; the host must be a BaseActivity
        // or this cast throws.
        activity = (BaseActivity) context;
    }

    @Override
    public void onPause() {
        // Disconnect presenter from self
        presenter.detach();

        // The detach above runs before the superclass pause and pairs with the attach in onResume.
        super.onPause();
    }

    @Override
    public void showButtons(String title, String primary, String secondary, String tertiary, boolean allowPrimary, boolean allowSecondary, boolean allowTertiary, boolean allowManage, boolean allowQuaternary) {
        postToActivity(() -> {
            // A null title hides the existing-subscription line; any other value shows it.
            if (title == null) {
                binding.subscriptionPanel.existingSub.setVisibility(View.GONE);
            } else {
                binding.subscriptionPanel.existingSub.setVisibility(View.VISIBLE);
                binding.subscriptionPanel.existingSub.setText(title);
            }
            binding.subscriptionPanel.trialButton.setText(primary);
            binding.subscriptionPanel.annualButton.setText(secondary);
            binding.subscriptionPanel.lifetimeButton.setText(tertiary);
            binding.subscriptionPanel.trialButton.setEnabled(allowPrimary);
            // Disabled purchase buttons are dimmed to half opacity, while manage and restore are
            // only enabled or disabled.
            binding.subscriptionPanel.trialButton.setAlpha(allowPrimary ? 1.0F : 0.5F);
            binding.subscriptionPanel.annualButton.setEnabled(allowSecondary);
            binding.subscriptionPanel.annualButton.setAlpha(allowSecondary ? 1.0F : 0.5F);
            binding.subscriptionPanel.lifetimeButton.setEnabled(allowTertiary);
            binding.subscriptionPanel.lifetimeButton.setAlpha(allowTertiary ? 1.0F : 0.5F);
            binding.subscriptionPanel.manageButton.setEnabled(allowManage);
            binding.subscriptionPanel.restoreButton.setEnabled(allowQuaternary);
        });
    }
}
