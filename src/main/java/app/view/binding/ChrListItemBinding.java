/*
 * Inflates or binds one chr_list_item row: a ConstraintLayout with a name text, a colour text, two
 * check boxes, a drag handle image and a line count text. Only the three-argument inflate is
 * provided, so a parent argument, possibly null, is always passed. bind looks the six children up
 * in order, casts the root for itemLayout, and throws naming the first missing id.
 */
package app.view.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.fentavex.fentavex3free.R;

public final class ChrListItemBinding {
    private final ConstraintLayout rootView;
    public final TextView chr;
    public final TextView chrColor;
    public final CheckBox chrRec;
    public final CheckBox chrSelf;
    public final ImageView dragHandle;
    /**
     * The same object as rootView, because bind passes the cast root for both.
     */
    public final ConstraintLayout itemLayout;
    public final TextView lineCount;

    private ChrListItemBinding(
        ConstraintLayout rootView,
        TextView chr,
        TextView chrColor,
        CheckBox chrRec,
        CheckBox chrSelf,
        ImageView draghandle,
        ConstraintLayout itemLayout,
        TextView lineCount
    ) {
        this.rootView = rootView;
        this.chr = chr;
        this.chrColor = chrColor;
        this.chrRec = chrRec;
        this.chrSelf = chrSelf;
        this.dragHandle = draghandle;
        this.itemLayout = itemLayout;
        this.lineCount = lineCount;
    }

    public ConstraintLayout getRoot() {
        return rootView;
    }

    public static ChrListItemBinding inflate(
        LayoutInflater inflater,
        ViewGroup parent,
        boolean attachToParent
    ) {
        // parent supplies layout params for the row root, and attachment happens only through the
        // addView below.
        View root = inflater.inflate(R.layout.chr_list_item, parent, false);
        if (attachToParent) {
            // attachToParent true requires a non-null parent.
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * The root itself is never looked up by id; it is cast for itemLayout, so it needs no id of
     * its own.
     */
    public static ChrListItemBinding bind(View rootView) {
        int id;
        id = R.id.chr;
        TextView chr = rootView.findViewById(id);
        if (chr != null) {
            id = R.id.chr_color;
            TextView chrColor = rootView.findViewById(id);
            if (chrColor != null) {
                id = R.id.chrRec;
                CheckBox chrRec = rootView.findViewById(id);
                if (chrRec != null) {
                    id = R.id.chrSelf;
                    CheckBox chrSelf = rootView.findViewById(id);
                    if (chrSelf != null) {
                        id = R.id.draghandle;
                        ImageView draghandle = rootView.findViewById(id);
                        if (draghandle != null) {
                            // This cast runs between the draghandle and line_cnt lookups, so a
                            // root that is not a ConstraintLayout throws ClassCastException before
                            // line_cnt is checked.
                            ConstraintLayout itemLayout = (ConstraintLayout) rootView;
                            id = R.id.line_cnt;
                            TextView lineCount = rootView.findViewById(id);
                            if (lineCount != null) {
                                // Every one of the six lookups succeeded, so no field of the new
                                // binding is null.
                                return new ChrListItemBinding(
                                    itemLayout,
                                    chr,
                                    chrColor,
                                    chrRec,
                                    chrSelf,
                                    draghandle,
                                    itemLayout,
                                    lineCount
                                );
                            }
                        }
                    }
                }
            }
        }
        // Resolves the last attempted id to its package:type/entry name; for example, a missing
        // chrSelf gives a name ending in id/chrSelf.
        String missingId =
            rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
