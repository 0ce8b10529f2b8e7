/*
 * Binds the subscription panel: a ScrollView layout holding five buttons, an existing-subscription
 * label and two further required children. UpgradeBinding binds it from its sub view. bind looks
 * up eight ids in order and throws naming the first one missing, then requires the root to be a
 * ScrollView.
 */
package app.view.binding;

import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.fentavex.fentavex3free.R;

public final class SubscriptionPanelBinding {
  @NonNull
  public final Button annualButton;

  @NonNull
  public final Button lifetimeButton;

  @NonNull
  public final Button manageButton;

  @NonNull
  public final Button restoreButton;

  @NonNull
  public final Button trialButton;

  @NonNull
  public final TextView existingSub;

  private SubscriptionPanelBinding(@NonNull ScrollView rootView, @NonNull Button annualButton,
      @NonNull Button lifetimeButton, @NonNull Button manageButton, @NonNull Button restoreButton,
      @NonNull Button trialButton, @NonNull TextView existingSub,
      @NonNull ConstraintLayout linearLayout, @NonNull TextView textView) {
    this.annualButton = annualButton;
    this.lifetimeButton = lifetimeButton;
    this.manageButton = manageButton;
    this.restoreButton = restoreButton;
    this.trialButton = trialButton;
    this.existingSub = existingSub;
  }

  /**
   * Only binding is offered here, so callers pass a view that is already inflated. The binding
   * keeps the child views but not the root, so a caller that needs the panel's root keeps its own
   * reference to the view it passed in.
   */
  @NonNull
  public static SubscriptionPanelBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id left in id.
    int id;
    missingId: {
      id = R.id.btn_annual;
      Button annualButton = rootView.findViewById(id);
      if (annualButton == null) {
        break missingId;
      }

      id = R.id.btn_lifetime;
      Button lifetimeButton = rootView.findViewById(id);
      if (lifetimeButton == null) {
        break missingId;
      }

      id = R.id.btn_manage;
      Button manageButton = rootView.findViewById(id);
      if (manageButton == null) {
        break missingId;
      }

      id = R.id.btn_restore;
      Button restoreButton = rootView.findViewById(id);
      if (restoreButton == null) {
        break missingId;
      }

      id = R.id.btn_trial;
      Button trialButton = rootView.findViewById(id);
      if (trialButton == null) {
        break missingId;
      }

      id = R.id.existingSub;
      TextView existingSub = rootView.findViewById(id);
      if (existingSub == null) {
        break missingId;
      }

      // The id linearLayout is assigned to a ConstraintLayout. If the layout uses another
      // ViewGroup type under this id, the assignment from findViewById throws ClassCastException.
      id = R.id.linearLayout;
      ConstraintLayout linearLayout = rootView.findViewById(id);
      if (linearLayout == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = rootView.findViewById(id);
      if (textView == null) {
        break missingId;
      }

      // The root is cast to ScrollView only after all eight lookups succeed, so a wrong root type
      // surfaces as ClassCastException.
      return new SubscriptionPanelBinding((ScrollView) rootView, annualButton, lifetimeButton,
          manageButton, restoreButton, trialButton, existingSub, linearLayout, textView);
    }
    // The reported name is the id last assigned before the break, in package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
