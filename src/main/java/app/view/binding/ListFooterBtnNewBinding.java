/*
 * Binds the list_footer_btn_new layout, whose root is a LinearLayout that must contain a btn_new
 * ImageView. inflate builds the layout and passes its root to bind. bind either returns the
 * binding or throws an exception naming the missing id, and the root is then reachable through
 * getRoot.
 */
package app.view.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fentavex.fentavex3free.R;

public final class ListFooterBtnNewBinding {
  @NonNull
  private final LinearLayout rootView;

  private ListFooterBtnNewBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnNew) {
    this.rootView = rootView;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListFooterBtnNewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.list_footer_btn_new, parent, false);
    // A true attachToParent requires a non-null parent, since the root is added to it with addView
    // after inflating.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListFooterBtnNewBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id left in id.
    int id;
    missingId: {
      // A root without a btn_new child fails here, so a variant of the layout that lacks the
      // button cannot be bound at all.
      id = R.id.btn_new;
      ImageView btnNew = rootView.findViewById(id);
      if (btnNew == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException after btn_new has
      // been found.
      return new ListFooterBtnNewBinding((LinearLayout) rootView, btnNew);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
