/*
 * Binds the script_edit layout, giving typed access to its two TextInputEditText fields, for the
 * language and the script name, under a RelativeLayout root. The one-argument inflate uses no
 * parent. Both inflate forms end in bind, which looks up language and then script_name and throws
 * naming the first id it cannot find.
 */
package app.view.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.textfield.TextInputEditText;
import com.fentavex.fentavex3free.R;

public final class ScriptEditBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextInputEditText language;

  /**
   * The name of the script
   */
  @NonNull
  public final TextInputEditText scriptName;

  private ScriptEditBinding(@NonNull RelativeLayout rootView,
      @NonNull TextInputEditText language, @NonNull TextInputEditText scriptName) {
    this.rootView = rootView;
    this.language = language;
    this.scriptName = scriptName;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ScriptEditBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root is neither attached nor given layout parameters by a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ScriptEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.script_edit, parent, false);
    // A true attachToParent requires a non-null parent, because the view is added to it after
    // inflating.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScriptEditBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id left in id.
    int id;
    missingId: {
      id = R.id.language;
      TextInputEditText language = rootView.findViewById(id);
      if (language == null) {
        break missingId;
      }

      // The field scriptName is looked up under the id script_name, so a search of the layout for
      // the field name finds nothing.
      id = R.id.script_name;
      TextInputEditText scriptName = rootView.findViewById(id);
      if (scriptName == null) {
        break missingId;
      }

      // The root must be a RelativeLayout. The cast runs only after both text fields were found,
      // so a wrong root type throws ClassCastException instead of the missing-view error.
      return new ScriptEditBinding((RelativeLayout) rootView, language, scriptName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
