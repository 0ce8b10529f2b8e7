/*
 * Binds one row of the script list from script_list_item: a drag handle, a line count label and a
 * script name label inside a ConstraintLayout root. inflate creates the row and passes the root to
 * bind. bind looks up draghandle, line_cnt and script_name in that order and throws naming the
 * first id it cannot find. The root is exposed both through getRoot and through the public
 * container field.
 */
package app.view.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.fentavex.fentavex3free.R;

public final class ScriptListItemBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView dragHandle;

  /**
   * The item's root ConstraintLayout
   */
  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final TextView lineCount;

  @NonNull
  public final TextView scriptName;

  private ScriptListItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView dragHandle, @NonNull ConstraintLayout container,
      @NonNull TextView lineCount, @NonNull TextView scriptName) {
    this.rootView = rootView;
    this.dragHandle = dragHandle;
    this.container = container;
    this.lineCount = lineCount;
    this.scriptName = scriptName;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ScriptListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.script_list_item, parent, false);
    // A true attachToParent requires a non-null parent for addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScriptListItemBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id left in id.
    int id;
    missingId: {
      id = R.id.draghandle;
      ImageView dragHandle = rootView.findViewById(id);
      if (dragHandle == null) {
        break missingId;
      }

      // container is the root itself rather than a looked-up child, so it can never be reported
      // missing. The cast throws ClassCastException if the root is not a ConstraintLayout, and
      // since it runs before line_cnt is checked, a wrong root type is reported ahead of a missing
      // label.
      ConstraintLayout container = (ConstraintLayout) rootView;

      // The lookup id line_cnt differs from the field name lineCount.
      id = R.id.line_cnt;
      TextView lineCount = rootView.findViewById(id);
      if (lineCount == null) {
        break missingId;
      }

      id = R.id.script_name;
      TextView scriptName = rootView.findViewById(id);
      if (scriptName == null) {
        break missingId;
      }

      // container is passed twice, once as rootView and once as the container field, so getRoot()
      // and container return the same view.
      return new ScriptListItemBinding(container, dragHandle, container,
          lineCount, scriptName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
