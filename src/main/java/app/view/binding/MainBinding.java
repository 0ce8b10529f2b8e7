/*
 * Binds the main screen layout. It holds four menu rows, each made of an ImageView button, a
 * LinearLayout row and a TextView label, plus a version label, a scroll view and an included
 * waiting indicator. The inflate form without a parent delegates to the three-argument form, which
 * inflates the layout and passes its root to bind. bind resolves sixteen ids in a fixed order,
 * binds the included indicator through WaitingIndicatorBinding.bind, and throws naming the first
 * id it cannot find. Callers reach the four row layouts and the version label through public
 * fields, and the root through getRoot.
 */
package app.view.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.fentavex.fentavex3free.R;

public final class MainBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout helpLayout;

  @NonNull
  public final LinearLayout proLayout;

  @NonNull
  public final LinearLayout fentavexLayout;

  @NonNull
  public final LinearLayout reviewLayout;

  /**
   * The version label
   */
  @NonNull
  public final TextView mainVersion;

  /**
   * The arguments follow bind's lookup order, so adding a required view means adding it to bind
   * and to this parameter list in the same position.
   */
  private MainBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView btnHelp,
      @NonNull ImageView btnPro, @NonNull ImageView btnFentavex, @NonNull ImageView btnReview,
      @NonNull LinearLayout layoutHelp, @NonNull LinearLayout layoutPro,
      @NonNull LinearLayout layoutFentavex, @NonNull LinearLayout layoutReview,
      @NonNull LinearLayout linearLayout, @NonNull TextView mainVersion,
      @NonNull ScrollView scrollView, @NonNull TextView txtHelp, @NonNull TextView txtPro,
      @NonNull TextView txtFentavex, @NonNull TextView txtReview,
      @NonNull WaitingIndicatorBinding waitingInd) {
    this.rootView = rootView;
    // Field names differ from ids: helpLayout comes from layout_help, and likewise for pro,
    // fentavex and review.
    this.helpLayout = layoutHelp;
    this.proLayout = layoutPro;
    this.fentavexLayout = layoutFentavex;
    this.reviewLayout = layoutReview;
    this.mainVersion = mainVersion;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MainBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent with attachToParent false means the root gets no layout parameters from a
    // parent and is not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The layout is inflated unattached so that bind receives the layout's own root rather than
    // the parent, which is what inflating with attachment would return.
    View root = inflater.inflate(R.layout.main, parent, false);
    // A true attachToParent requires a non-null parent for this addView call.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id left in id.
    int id;
    // The lookups run from the buttons through the row layouts, linearLayout, main_version,
    // scrollView and the labels to waiting_ind. The first id found absent in that order is the one
    // reported.
    missingId: {
      id = R.id.btn_help;
      ImageView btnHelp = rootView.findViewById(id);
      if (btnHelp == null) {
        break missingId;
      }

      id = R.id.btn_pro;
      ImageView btnPro = rootView.findViewById(id);
      if (btnPro == null) {
        break missingId;
      }

      id = R.id.btn_fentavex;
      ImageView btnFentavex = rootView.findViewById(id);
      if (btnFentavex == null) {
        break missingId;
      }

      id = R.id.btn_review;
      ImageView btnReview = rootView.findViewById(id);
      if (btnReview == null) {
        break missingId;
      }

      id = R.id.layout_help;
      LinearLayout layoutHelp = rootView.findViewById(id);
      if (layoutHelp == null) {
        break missingId;
      }

      id = R.id.layout_pro;
      LinearLayout layoutPro = rootView.findViewById(id);
      if (layoutPro == null) {
        break missingId;
      }

      id = R.id.layout_fentavex;
      LinearLayout layoutFentavex = rootView.findViewById(id);
      if (layoutFentavex == null) {
        break missingId;
      }

      id = R.id.layout_review;
      LinearLayout layoutReview = rootView.findViewById(id);
      if (layoutReview == null) {
        break missingId;
      }

      id = R.id.linearLayout;
      LinearLayout linearLayout = rootView.findViewById(id);
      if (linearLayout == null) {
        break missingId;
      }

      id = R.id.main_version;
      TextView mainVersion = rootView.findViewById(id);
      if (mainVersion == null) {
        break missingId;
      }

      id = R.id.scrollView;
      ScrollView scrollView = rootView.findViewById(id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.txt_help;
      TextView txtHelp = rootView.findViewById(id);
      if (txtHelp == null) {
        break missingId;
      }

      id = R.id.txt_pro;
      TextView txtPro = rootView.findViewById(id);
      if (txtPro == null) {
        break missingId;
      }

      id = R.id.txt_fentavex;
      TextView txtFentavex = rootView.findViewById(id);
      if (txtFentavex == null) {
        break missingId;
      }

      id = R.id.txt_review;
      TextView txtReview = rootView.findViewById(id);
      if (txtReview == null) {
        break missingId;
      }

      // waiting_ind is the root of an included layout, so it is fetched as a plain View and handed
      // to its own binding class.
      id = R.id.waiting_ind;
      View waitingInd = rootView.findViewById(id);
      if (waitingInd == null) {
        break missingId;
      }
      // If the included layout lacks its waiting_text child, the exception is thrown from
      // WaitingIndicatorBinding.bind and names waiting_text, not waiting_ind.
      WaitingIndicatorBinding binding_waitingInd = WaitingIndicatorBinding.bind(waitingInd);

      // The root must be a ConstraintLayout. This cast runs only after all sixteen lookups have
      // passed, so a wrong root type shows up as ClassCastException rather than as a missing-view
      // message.
      return new MainBinding((ConstraintLayout) rootView, btnHelp, btnPro, btnFentavex, btnReview,
          layoutHelp, layoutPro, layoutFentavex, layoutReview, linearLayout, mainVersion,
          scrollView, txtHelp, txtPro, txtFentavex, txtReview, binding_waitingInd);
    }
    // The resource name gives the full package:type/entry form of whichever id was last assigned
    // before the break.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
