/*
 * Inflates or binds one line_play_item row, a ConstraintLayout with four text views and a
 * LinearLayout box. bind finds the five children in a fixed order and casts the root. It then
 * returns a fully populated binding or throws, naming the first missing id.
 */
package app.view.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.fentavex.fentavex3free.R;

public final class LinePlayItemBinding {
    /**
     * The same ConstraintLayout that bind casts from the view it receives.
     */
    private final ConstraintLayout rootView;
    public final TextView chrName;
    public final TextView line;
    public final LinearLayout lineBox;
    public final TextView notes;
    public final TextView sceneName;

    private LinePlayItemBinding(
        ConstraintLayout rootView,
        TextView chrName,
        ConstraintLayout layout,
        TextView line,
        LinearLayout lineBox,
        TextView notes,
        TextView sceneName
    ) {
        this.rootView = rootView;
        this.chrName = chrName;
        this.line = line;
        this.lineBox = lineBox;
        this.notes = notes;
        this.sceneName = sceneName;
    }

    public ConstraintLayout getRoot() {
        return rootView;
    }

    public static LinePlayItemBinding inflate(
        LayoutInflater inflater,
        ViewGroup parent,
        boolean attachToParent
    ) {
        // The row root is inflated against parent for layout params and attached only when
        // attachToParent is true.
        View root = inflater.inflate(R.layout.line_play_item, parent, false);
        if (attachToParent) {
            // attachToParent true requires a non-null parent.
            parent.addView(root);
        }
        return bind(root);
    }

    public static LinePlayItemBinding bind(View rootView) {
        int id;
        id = R.id.chrName;
        TextView chrName = rootView.findViewById(id);
        if (chrName != null) {
            // The root cast runs after chrName succeeds and before line is looked up, so a root
            // that is not a ConstraintLayout fails there with ClassCastException.
            ConstraintLayout layout = (ConstraintLayout) rootView;
            id = R.id.line;
            TextView line = rootView.findViewById(id);
            if (line != null) {
                id = R.id.lineBox;
                LinearLayout lineBox = rootView.findViewById(id);
                if (lineBox != null) {
                    id = R.id.notes;
                    TextView notes = rootView.findViewById(id);
                    if (notes != null) {
                        id = R.id.sceneName;
                        TextView sceneName = rootView.findViewById(id);
                        if (sceneName != null) {
                            // All five lookups succeeded, so every public field of the result is
                            // non-null.
                            return new LinePlayItemBinding(layout, chrName, layout, line,
                                    lineBox, notes, sceneName);
                        }
                    }
                }
            }
        }
        // Names the first absent id in the order chrName, line, lineBox, notes, sceneName; for
        // example, if notes and sceneName are both missing, only notes is named.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
