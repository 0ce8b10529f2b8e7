/*
 * Holds typed references to the views of the line_rec_item layout so callers can reach them
 * without repeated lookups. Callers either inflate the layout through inflate, which always ends
 * in bind, or pass an already inflated view to bind directly. bind looks up each required child by
 * id in a fixed order and throws on the first one it cannot find, so any binding it returns has
 * every public field set. The root ConstraintLayout is exposed through getRoot.
 */
package app.view.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.fentavex.fentavex3free.R;

public final class LineRecItemBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView chrName;

  @NonNull
  public final ImageView dragHandle;

  @NonNull
  public final TextView line;

  @NonNull
  public final LinearLayout lineBox;

  @NonNull
  public final TextView notes;

  @NonNull
  public final ImageView recIndicator;

  @NonNull
  public final TextView sceneName;

  /**
   * bind passes the same root view as both rootView and rootLayout, so the two arguments are
   * always one object.
   */
  private LineRecItemBinding(@NonNull ConstraintLayout rootView, @NonNull TextView chrName,
      @NonNull ImageView dragHandle, @NonNull ConstraintLayout rootLayout, @NonNull TextView line,
      @NonNull LinearLayout lineBox, @NonNull TextView notes, @NonNull ImageView recIndicator,
      @NonNull TextView sceneName) {
    this.rootView = rootView;
    this.chrName = chrName;
    this.dragHandle = dragHandle;
    this.line = line;
    this.lineBox = lineBox;
    this.notes = notes;
    this.recIndicator = recIndicator;
    this.sceneName = sceneName;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LineRecItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated without attaching so that the parent can still supply layout
    // parameters. Attaching happens afterwards through addView, so bind always receives the
    // layout's own root and never the parent.
    View root = inflater.inflate(R.layout.line_rec_item, parent, false);
    // When attachToParent is true, parent must be non-null because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LineRecItemBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id left in id.
    int id;
    // Ids are checked in the order chrName, draghandle, line, lineBox, notes, rec_ind, sceneName.
    // If several are absent, the error names the first of them in this order.
    missingId: {
      id = R.id.chrName;
      TextView chrName = rootView.findViewById(id);
      if (chrName == null) {
        break missingId;
      }

      id = R.id.draghandle;
      ImageView dragHandle = rootView.findViewById(id);
      if (dragHandle == null) {
        break missingId;
      }

      // The root itself must be a ConstraintLayout. Any other root type makes this cast throw
      // ClassCastException instead of the missing-view error below, and only once chrName and
      // draghandle have been found.
      ConstraintLayout rootLayout = (ConstraintLayout) rootView;

      id = R.id.line;
      TextView line = rootView.findViewById(id);
      if (line == null) {
        break missingId;
      }

      id = R.id.lineBox;
      LinearLayout lineBox = rootView.findViewById(id);
      if (lineBox == null) {
        break missingId;
      }

      id = R.id.notes;
      TextView notes = rootView.findViewById(id);
      if (notes == null) {
        break missingId;
      }

      id = R.id.rec_ind;
      ImageView recIndicator = rootView.findViewById(id);
      if (recIndicator == null) {
        break missingId;
      }

      id = R.id.sceneName;
      TextView sceneName = rootView.findViewById(id);
      if (sceneName == null) {
        break missingId;
      }

      return new LineRecItemBinding(rootLayout, chrName, dragHandle, rootLayout,
          line, lineBox, notes, recIndicator, sceneName);
    }
    // getResourceName turns the numeric id into its full resource name of the form
    // package:type/entry, so the message names the view rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
