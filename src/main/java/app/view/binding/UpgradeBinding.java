/*
 * Binds the upgrade screen. Under a ConstraintLayout root it holds a toolbar, a progress holder, a
 * separator, the subscription panel, a ViewSwitcher and a waiting indicator. inflate without a
 * parent delegates to the three-argument form, which passes the inflated root to bind. bind
 * resolves six ids in order. Three of them are roots of included layouts, which are handed to
 * ToolbarBinding.bind, SubscriptionPanelBinding.bind and WaitingIndicatorBinding.bind, so the
 * required children of those layouts are checked as part of the same call. The toolbar and panel
 * bindings are exposed as public fields beside the plain views.
 */
package app.view.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.fentavex.fentavex3free.R;

public final class UpgradeBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ToolbarBinding dialogTitle;

  @NonNull
  public final LinearLayout progressHolder;

  @NonNull
  public final SubscriptionPanelBinding subscriptionPanel;

  @NonNull
  public final ViewSwitcher viewSwitcher;

  private UpgradeBinding(@NonNull ConstraintLayout rootView,
      @NonNull ToolbarBinding dialogTitle, @NonNull LinearLayout progressHolder,
      @NonNull View separator, @NonNull SubscriptionPanelBinding subscriptionPanel,
      @NonNull ViewSwitcher viewSwitcher, @NonNull WaitingIndicatorBinding waitingInd) {
    this.rootView = rootView;
    this.dialogTitle = dialogTitle;
    this.progressHolder = progressHolder;
    this.subscriptionPanel = subscriptionPanel;
    this.viewSwitcher = viewSwitcher;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static UpgradeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static UpgradeBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.upgrade, parent, false);
    // A true attachToParent requires a non-null parent, since the root is added to it here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static UpgradeBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id left in id.
    int id;
    missingId: {
      id = R.id.dialog_title;
      View dialogTitle = rootView.findViewById(id);
      if (dialogTitle == null) {
        break missingId;
      }
      // ToolbarBinding.bind runs right after this lookup and before progress_holder is looked up.
      // Anything it throws therefore stops bind before the later ids are checked.
      ToolbarBinding binding_dialogTitle = ToolbarBinding.bind(dialogTitle);

      id = R.id.progress_holder;
      LinearLayout progressHolder = rootView.findViewById(id);
      if (progressHolder == null) {
        break missingId;
      }

      id = R.id.separator;
      View separator = rootView.findViewById(id);
      if (separator == null) {
        break missingId;
      }

      // The id sub holds the subscription panel. SubscriptionPanelBinding.bind then requires its
      // eight children and a ScrollView root, so a missing child surfaces with that child's id
      // rather than sub, and a root of another type throws ClassCastException.
      id = R.id.sub;
      View sub = rootView.findViewById(id);
      if (sub == null) {
        break missingId;
      }
      SubscriptionPanelBinding binding_subscriptionPanel = SubscriptionPanelBinding.bind(sub);

      id = R.id.view_switcher;
      ViewSwitcher viewSwitcher = rootView.findViewById(id);
      if (viewSwitcher == null) {
        break missingId;
      }

      // The waiting indicator is bound last, so a missing waiting_text inside it is reported only
      // when every other part of this layout was found.
      id = R.id.waiting_ind;
      View waitingInd = rootView.findViewById(id);
      if (waitingInd == null) {
        break missingId;
      }
      WaitingIndicatorBinding binding_waitingInd = WaitingIndicatorBinding.bind(waitingInd);

      // The root must be a ConstraintLayout. This cast runs after all nested bindings have
      // succeeded.
      return new UpgradeBinding((ConstraintLayout) rootView, binding_dialogTitle, progressHolder,
          separator, binding_subscriptionPanel, viewSwitcher, binding_waitingInd);
    }
    // getResourceName gives the full package:type/entry name of the id that was last assigned
    // before the break.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
