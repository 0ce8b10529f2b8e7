/*
 * Implements ScreenView for dialog fragments, mostly by forwarding calls to the host BaseActivity
 * held in the activity field. Alerts, toasts, orientation and button refresh go straight to that
 * activity. The waiting indicator is looked up in the dialog's own window and updated through the
 * activity's decor-view queue. The activity field is not assigned here; subclasses set it, as
 * UpgradeFragment does in onAttach.
 */
package com.fentavex.fentavex3;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.script.FentavexUtil;
import app.script.ScreenOrientation;
import app.script.ScreenView;
import app.script.ScriptCallback;

import com.fentavex.fentavex3free.R;

public class BaseFragment extends DialogFragment implements ScreenView {

    BaseActivity activity;

    View waitingIndicator;
    TextView waitingText;

    void postToActivity(Runnable toRun) {
        activity.postToDecorView(toRun);
    }

    public void onWaitingIndicatorClick(View v) {
        waitingText.setVisibility(View.VISIBLE);
    }

    // Display
    @Override
    public void setOrientation(ScreenOrientation orientation) {
        activity.setOrientation(orientation);
    }

    // Dialogs
    @Override
    public void showWaiting(String message, boolean showText) {
        postToActivity(() -> {
            if (waitingIndicator == null) {
                // Searched in the dialog's window, not the activity's, so the ids must be in this
                // fragment's layout and the fragment must be showing as a dialog.
                waitingIndicator = getDialog().getWindow().findViewById(R.id.waiting_ind);
                waitingText = getDialog().getWindow().findViewById(R.id.waiting_text);
                FentavexUtil.instance.require(waitingIndicator != null, "displayWaitingMessage waiting_ind not found in layout");
                FentavexUtil.instance.require(waitingText != null, "displayWaitingMessage waiting_text not found in layout");
                waitingIndicator.setOnClickListener(this::onWaitingIndicatorClick);
            }

            waitingIndicator.setVisibility(View.VISIBLE);
            waitingText.setText(message);
            // The text stays hidden unless showText is set; tapping the indicator shows it.
            waitingText.setVisibility(showText ? View.VISIBLE : View.GONE);
        });
    }
    
    @Override
    public void showWaiting(String message) {
        showWaiting(message, false);
    }

    @Override
    public void showAlert(int title, String message, ScriptCallback callback) {
        activity.showAlert(title, message, callback);
    }

    @Override
    public void showAlert(int title, String message) {
        activity.showAlert(title, message);
    }

    @Override
    public void showMessage(String toast) {
        activity.showMessage(toast);
    }

    @Override
    public void hideWaiting() {
        postToActivity(() -> {
            if (waitingIndicator != null) {
                waitingIndicator.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void shareFile(String directory, String fileName) {
        // Uses getActivity() rather than the activity field.
        AppHelper.instance.shareFile(getActivity(), directory, fileName);
    }

    @Override
    public void finish() {
        // Finishing a screen shown as a fragment only dismisses the dialog; the host activity
        // stays.
        dismiss();
    }

    @Override
    public void showProOffer() {
        new UpgradeFragment()
            .show(getFragmentManager(), "upgradeDialogFragment");
    }

    // buttons
    @Override
    public void setButtons(boolean undoEnabled, boolean redoEnabled) {
        activity.setButtons(undoEnabled, redoEnabled);
    }

}
