/*
 * Implements the ScreenView display callbacks for an activity: waiting indicator, alerts, hints,
 * toasts, orientation, file sharing, the upgrade dialog and menu refresh. Most UI changes go
 * through postToDecorView, which queues them on the window's decor view so they run on the UI
 * thread in the order they were posted, whichever thread called. It also runs a single-permission
 * request flow. requestPermission stores the permission and callback in static fields, and
 * onRequestPermissionsResult, or onActivityResult after a trip to the app settings screen, reads
 * them back half a second later to report granted or denied. The theme read in onCreate is
 * compared again in onResume, and the activity is rebuilt when the theme has changed.
 */
package com.fentavex.fentavex3;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.script.LicenseManager;
import app.script.FentavexUtil;
import app.script.ScreenOrientation;
import app.script.ScreenView;
import app.script.ScriptCallback;
import app.core.MenuHelper;

import com.fentavex.fentavex3free.R;

public class BaseActivity extends AppCompatActivity implements ScreenView {

    /**
     * Theme resource applied in onCreate; onResume compares it with the current theme to detect a
     * change.
     */
    private int themeId;

    /**
     * Looked up on the first showWaiting call and reused after that; they stay null until then, so
     * hideWaiting does nothing before the first showWaiting.
     */
    View waitingIndicator;
    TextView waitingText;

    // Display
    @Override
    public void setOrientation(ScreenOrientation orientation) {
        // Only portrait and unspecified are mapped; any other enum value leaves the requested
        // orientation as it was.
        switch (orientation) {
            case portrait:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case unspecified:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
        }
    }

    // Dialogs

    @Override
    public void showWaiting(String message, boolean showText) {
        postToDecorView(() -> {
            // The views are looked up only once. require fails if the layout lacks either id, so
            // any activity that uses this needs both waiting_ind and waiting_text in its layout.
            if (waitingIndicator == null) {
                waitingIndicator = findViewById(R.id.waiting_ind);
                waitingText = findViewById(R.id.waiting_text);
                FentavexUtil.instance.require(waitingIndicator != null, "displayWaitingMessage waiting_ind not found in layout");
                FentavexUtil.instance.require(waitingText != null, "displayWaitingMessage waiting_text not found in layout");
                waitingIndicator.setOnClickListener(this::waitingIndOnClick);
            }

            waitingIndicator.setVisibility(View.VISIBLE);
            waitingText.setText(message);
            // The text stays hidden unless showText is set; tapping the indicator shows it.
            waitingText.setVisibility(showText ? View.VISIBLE : View.GONE);
        });
    }

    @Override
    public void showWaiting(String message) {
        // The short form passes false, so only the indicator shows until the user taps it.
        showWaiting(message, false);
    }

    @Override
    public void showAlert(int title, String message, ScriptCallback callback) {
        // The OK button passes null to the callback, so the caller is notified only after the user
        // dismisses the alert.
        postToDecorView(() ->
            AppHelper.showAlertDialog(
                BaseActivity.this,
                getString(title),
                message,
                getString(R.string.btn_ok),
                (DialogInterface dialog, int which) -> callback.onCallback(null)));
    }

    @Override
    public void showAlert(int title, String message) {
        // With no listener the dialog just closes and nothing is reported back.
        postToDecorView(() -> AppHelper.showAlertDialog(
            BaseActivity.this,
            getString(title),
            message,
            getString(R.string.btn_ok),
            null));
    }

    public void showHint(int hintId) {
        // AppHelper decides whether the hint is still due; this method only moves the call onto
        // the UI queue.
        postToDecorView(() -> AppHelper.showHintIfNeeded(this, hintId));
    }

    @SuppressLint("ShowToast")
    @Override
    public void showMessage(String toast) {
        // The toast is made and shown on the decor view's thread, so any thread may call this.
        postToDecorView(() -> Toast.makeText(BaseActivity.this, toast, Toast.LENGTH_SHORT).show());
    }

    @Override
    public void hideWaiting() {
        // If showWaiting never ran, the view is still null and the posted task does nothing.
        postToDecorView(() -> {
            if (waitingIndicator != null) {
                waitingIndicator.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void shareFile(String directory, String fileName) {
        // Runs on the calling thread, unlike the posted methods above.
        AppHelper.instance.shareFile(this, directory, fileName);
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void showProOffer() {
        // Shown through this activity's fragment manager under the tag upgradeDialogFragment;
        // UpgradeFragment.onAttach casts its context back to BaseActivity.
        new UpgradeFragment()
            .show(getSupportFragmentManager(), "upgradeDialogFragment");
    }

    /**
     * Click listener installed on the indicator by showWaiting; it reveals the message even when
     * showWaiting hid it.
     */
    public void waitingIndOnClick(View v) {
        waitingText.setVisibility(View.VISIBLE);
    }

    /**
     * Posting keeps UI work in queue order and off any background caller's thread; it needs the
     * window to exist already.
     */
    void postToDecorView(Runnable runnable) {
        getWindow().getDecorView()
            .post(runnable);
    }

    /**
     * Outcome of requestPermission: onAlreadyGranted fires at once, while onGranted and onDenied
     * come later from the delayed result handlers.
     */
    interface PermissionCallback {
        void onGranted();
        void onAlreadyGranted();
        void onDenied();
    }

    /**
     * Each export item is retitled only if it is present in this menu, using the pro string
     * whenever LicenseManager reports a license.
     */
    void updateExportMenuTitles(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.menu_export_script_rhr);
        if (menuItem != null) {
            menuItem.setTitle(LicenseManager.instance.isLicensed() ? R.string.menu_export_script_rhr_pro : R.string.menu_export_script_rhr);
        }
        menuItem = menu.findItem(R.id.menu_export_script_rhr_old);
        if (menuItem != null) {
            menuItem.setTitle(LicenseManager.instance.isLicensed() ? R.string.menu_export_script_rhr_old_pro : R.string.menu_export_script_rhr_old);
        }
    }

    /////////////////////////////////
    // Permissions

    private static PermissionCallback permissionCallback;
    /**
     * Being static, these fields outlive activity recreation between the request and its result.
     * Only one request is tracked, and a new request overwrites the previous one.
     */
    private static String pendingPermission;

    public void requestPermission(String permission, PermissionCallback callback) {
        pendingPermission = permission;
        permissionCallback = callback;
        // When the permission is already granted no system dialog appears, but the stored callback
        // is still kept.
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            // Already have permission
            callback.onAlreadyGranted();
        }
        else {
            // Request code 0 is not checked in onRequestPermissionsResult, which reads
            // pendingPermission instead.
            ActivityCompat.requestPermissions(this, new String[]{permission}, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // baseRequestCode marks the return from the app settings screen opened below; the grant is
        // checked again instead of using resultCode.
        if (requestCode == AppHelper.baseRequestCode) {
            // The check runs 500 ms later through a Handler on the thread that called this method.
            new Handler().postDelayed(() -> {
                if (ContextCompat.checkSelfPermission(this, pendingPermission) == PackageManager.PERMISSION_GRANTED) {
                    permissionCallback.onGranted();
                } else {
                    permissionCallback.onDenied();
                }
            }, 500);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so that every view inflated afterwards uses
        // it.
        themeId = MenuHelper.getThemeResource();
        setTheme(themeId);

        super.onCreate(savedInstanceState);
    }

    // Respond to the request for permissions result
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The result arrays are ignored; the grant is re-read from pendingPermission after 500 ms.
        new Handler().postDelayed(() -> {
                if (ContextCompat.checkSelfPermission(this, pendingPermission) == PackageManager.PERMISSION_GRANTED) {
                    permissionCallback.onGranted();
                }
                else {
                    // A denial with no rationale to show is treated as permanent. The user is
                    // offered the app settings screen, and its return lands in onActivityResult
                    // with baseRequestCode.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, pendingPermission)) {
                        // Denied forever
                        CharSequence strPermissionName = "";
                        // Lookup failures are swallowed and the intro is formatted without a group
                        // name.
                        try {
                            PermissionInfo permissionInfo =
                                this.getPackageManager().getPermissionInfo(pendingPermission, 0);
                            strPermissionName = this.getPackageManager()
                                .getPermissionGroupInfo(permissionInfo.group, 0)
                                .loadLabel(this.getPackageManager());
                        } catch (PackageManager.NameNotFoundException ignored) {
                        }

                        String permissionIntro = getString(R.string.main_permissions_intro, strPermissionName);
                        // OK opens this app's settings page; Cancel reports the denial
                        // immediately.
                        AppHelper.showTwoButtonDialog(
                            this,
                            getString(R.string.main_permissions_title),
                            permissionIntro,
                            getString(R.string.btn_ok),
                            (DialogInterface dialog, int which) -> {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivityForResult(intent, AppHelper.baseRequestCode);
                            },
                            getString(R.string.btn_cancel),
                            (DialogInterface dialog, int which) -> permissionCallback.onDenied());
                    }
                    else {
                        permissionCallback.onDenied();
                    }
                }
            }
        , 500);
    }

    @Override
    protected void onResume() {
        // Check for theme change
        int newThemeId = MenuHelper.getThemeResource();
        // If the theme preference changed while the activity was away, the app theme is reapplied
        // and the activity recreated, so onCreate runs again with the new theme.
        if (themeId != newThemeId) {
            MyApp.instance.applyTheme();
            recreate();
        }

        super.onResume();
    }

    // buttons
    @Override
    public void setButtons(boolean undoEnabled, boolean redoEnabled) {
        // undoEnabled and redoEnabled are not used here.
        postToDecorView(this::supportInvalidateOptionsMenu);
    }
}
