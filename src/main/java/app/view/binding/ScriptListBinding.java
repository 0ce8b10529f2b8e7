/*
 * Binds the script_list layout: a MyRecyclerView found under the id list and an included waiting
 * indicator, both under a ConstraintLayout root. inflate without a parent delegates to the
 * three-argument form, which hands the inflated root to bind. bind requires both children, binds
 * the indicator through WaitingIndicatorBinding.bind, and throws naming the first id it cannot
 * find.
 */
package app.view.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.fentavex.fentavex3.MyRecyclerView;
import com.fentavex.fentavex3free.R;

public final class ScriptListBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * The RecyclerView containing the script list
   */
  @NonNull
  public final MyRecyclerView recyclerView;

  private ScriptListBinding(@NonNull ConstraintLayout rootView,
      @NonNull MyRecyclerView recyclerView, @NonNull WaitingIndicatorBinding waitingInd) {
    this.rootView = rootView;
    this.recyclerView = recyclerView;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ScriptListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ScriptListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.script_list, parent, false);
    // A true attachToParent needs a non-null parent, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScriptListBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id left in id.
    int id;
    missingId: {
      // The field is named recyclerView but the lookup id is list, so renaming the id in the
      // layout means changing it here as well.
      id = R.id.list;
      MyRecyclerView recyclerView = rootView.findViewById(id);
      if (recyclerView == null) {
        break missingId;
      }

      // waiting_ind is the root of an included layout. A missing waiting_text inside it raises the
      // error from WaitingIndicatorBinding.bind, naming waiting_text instead.
      id = R.id.waiting_ind;
      View waitingInd = rootView.findViewById(id);
      if (waitingInd == null) {
        break missingId;
      }
      WaitingIndicatorBinding binding_waitingInd = WaitingIndicatorBinding.bind(waitingInd);

      // The root must be a ConstraintLayout. The cast comes after both lookups, so a wrong root
      // type throws ClassCastException even when both children are present.
      return new ScriptListBinding((ConstraintLayout) rootView, recyclerView, binding_waitingInd);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
