/*
 * Inflates or binds the chr_list layout, a ConstraintLayout root with a column header, an
 * instruction text, a MyRecyclerView list and a nested waiting indicator. bind performs six
 * lookups in a fixed nested order. It either returns a binding with every public field set or
 * throws a NullPointerException that names the first id it could not find. The waiting indicator
 * view is passed on to WaitingIndicatorBinding.bind.
 */
package app.view.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.fentavex.fentavex3.MyRecyclerView;
import com.fentavex.fentavex3free.R;

public final class ChrListBinding {
    private final ConstraintLayout rootView;
    public final LinearLayout columnHeader;
    public final TextView columnHeaderRec;
    public final TextView instruction;
    public final MyRecyclerView list;
    public final WaitingIndicatorBinding waitingInd;

    private ChrListBinding(
        ConstraintLayout rootView,
        Barrier barrier,
        LinearLayout columnHeader,
        TextView columnHeaderRec,
        TextView instruction,
        MyRecyclerView list,
        WaitingIndicatorBinding waitingInd
    ) {
        this.rootView = rootView;
        this.columnHeader = columnHeader;
        this.columnHeaderRec = columnHeaderRec;
        this.instruction = instruction;
        this.list = list;
        this.waitingInd = waitingInd;
    }

    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with a null parent, so the root is neither attached nor given layout params from a
     * container.
     */
    public static ChrListBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ChrListBinding inflate(
        LayoutInflater inflater,
        ViewGroup parent,
        boolean attachToParent
    ) {
        // With attachToRoot false, the inflater returns the layout's own root, which bind needs;
        // parent only supplies layout params.
        View root = inflater.inflate(R.layout.chr_list, parent, false);
        if (attachToParent) {
            // Needs a non-null parent whenever attachToParent is true.
            parent.addView(root);
        }
        return bind(root);
    }

    public static ChrListBinding bind(View rootView) {
        int id;
        // Each lookup runs only if the one before it found a view, so the first null ends the
        // chain.
        id = R.id.barrier;
        Barrier barrier = rootView.findViewById(id);
        if (barrier != null) {
            id = R.id.columnHeader;
            LinearLayout columnHeader = rootView.findViewById(id);
            if (columnHeader != null) {
                id = R.id.columnHeaderRec;
                TextView columnHeaderRec = rootView.findViewById(id);
                if (columnHeaderRec != null) {
                    id = R.id.instruction;
                    TextView instruction = rootView.findViewById(id);
                    if (instruction != null) {
                        id = R.id.list;
                        MyRecyclerView list = rootView.findViewById(id);
                        if (list != null) {
                            id = R.id.waiting_ind;
                            View waitingInd = rootView.findViewById(id);
                            if (waitingInd != null) {
                                // The raw view found under waiting_ind is handed to
                                // WaitingIndicatorBinding.bind, which builds the nested binding
                                // from it.
                                WaitingIndicatorBinding binding_waitingInd = WaitingIndicatorBinding.bind(waitingInd);
                                // The cast requires the chr_list layout's top element to be a
                                // ConstraintLayout, or it throws ClassCastException.
                                return new ChrListBinding((ConstraintLayout) rootView, barrier, columnHeader,
                                        columnHeaderRec, instruction, list, binding_waitingInd);
                            }
                        }
                    }
                }
            }
        }
        // id still holds the last id tried, so the message names exactly the first absent view;
        // for example, if columnHeaderRec is missing, the name ends in id/columnHeaderRec.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
