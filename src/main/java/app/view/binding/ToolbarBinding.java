/*
 * Binds an existing toolbar view by looking up its close button and its title text, and throws
 * when either is absent. There is no inflate method, so the view must already exist in the
 * hierarchy.
 */
package app.view.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.fentavex.fentavex3free.R;

public final class ToolbarBinding {
    public final ImageView closeButton;
    public final TextView title;

    private ToolbarBinding(
        ConstraintLayout rootView,
        ImageView closeButton,
        TextView title
    ) {
        this.closeButton = closeButton;
        this.title = title;
    }

    public static ToolbarBinding bind(View rootView) {
        int id;
        id = R.id.btnClose;
        ImageView closeButton = rootView.findViewById(id);
        if (closeButton != null) {
            id = R.id.title;
            TextView title = rootView.findViewById(id);
            if (title != null) {
                // The root is cast to ConstraintLayout only after both lookups succeed, so a wrong
                // root type throws ClassCastException.
                return new ToolbarBinding((ConstraintLayout) rootView, closeButton, title);
            }
        }
        // Names btnClose when both views are missing, because that lookup runs first.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
