/*
 * Inflates or binds the line_rec layout, a DrawerLayout root holding an included pro button, a
 * list with an empty text, a MeterView group, a volume SeekBar with texts, expand texts, two
 * indicator images and a NavigationView with a marker. bind delegates the pro button to
 * ButtonBinding, casts the root for the drawer field, and looks the remaining children up in a
 * fixed nested order. The result is either a binding whose public view fields are all non-null or
 * an exception: NullPointerException for an absent id, ClassCastException for a view of another
 * class. rootView and drawer are the same object, so getRoot and drawer return the same view.
 */
package app.view.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.fentavex.fentavex3.MeterView;
import com.fentavex.fentavex3.MyRecyclerView;
import com.fentavex.fentavex3free.R;

public final class LineRecBinding {
    private final DrawerLayout rootView;
    /**
     * Nested binding whose button is the view found under btn_pro_include itself.
     */
    public final ButtonBinding proInclude;
    public final ImageView btnRecentre;
    public final LinearLayout chrBtnHolder;
    public final DrawerLayout drawer;
    public final TextView empty;
    public final TextView expandDown;
    public final TextView expandUp;
    public final TextView lineRecVolumeTxt;
    public final MyRecyclerView list;
    /**
     * Typed as MeterView, so the view under meter must be that class or a subclass, or the
     * assignment in bind throws ClassCastException.
     */
    public final MeterView meter;
    /**
     * Required alongside meter; both ids must resolve for bind to return.
     */
    public final LinearLayout meterGroup;
    public final NavigationView navigation;
    public final ImageView navigationMarker;
    public final ImageView recInd1;
    public final ImageView recInd2;
    public final TextView sceneNameHeader;
    public final LinearLayout screen;
    public final SeekBar volume;

    private LineRecBinding(
        DrawerLayout rootView,
        ButtonBinding proInclude,
        ImageView btnRecentre,
        LinearLayout chrBtnHolder,
        DrawerLayout drawer,
        TextView empty,
        TextView expandDown,
        TextView expandUp,
        TextView lineRecVolumeLbl,
        TextView lineRecVolumeTxt,
        MyRecyclerView list,
        MeterView meter,
        LinearLayout meterGroup,
        NavigationView navigation,
        ImageView navigationMarker,
        ImageView recInd1,
        ImageView recInd2,
        TextView sceneNameHeader,
        LinearLayout screen,
        SeekBar volume
    ) {
        this.rootView = rootView;
        this.proInclude = proInclude;
        this.btnRecentre = btnRecentre;
        this.chrBtnHolder = chrBtnHolder;
        this.drawer = drawer;
        this.empty = empty;
        this.expandDown = expandDown;
        this.expandUp = expandUp;
        this.lineRecVolumeTxt = lineRecVolumeTxt;
        this.list = list;
        this.meter = meter;
        this.meterGroup = meterGroup;
        this.navigation = navigation;
        this.navigationMarker = navigationMarker;
        this.recInd1 = recInd1;
        this.recInd2 = recInd2;
        this.sceneNameHeader = sceneNameHeader;
        this.screen = screen;
        this.volume = volume;
    }

    /**
     * Returns the same DrawerLayout as the drawer field.
     */
    public DrawerLayout getRoot() {
        return rootView;
    }

    /**
     * Passes a null parent, so the layout root's layout_ attributes are dropped and nothing is
     * attached.
     */
    public static LineRecBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static LineRecBinding inflate(
        LayoutInflater inflater,
        ViewGroup parent,
        boolean attachToParent
    ) {
        // With attachToRoot false, the inflater returns the inflated DrawerLayout itself, which
        // bind then casts; parent only shapes the layout params.
        View root = inflater.inflate(R.layout.line_rec, parent, false);
        if (attachToParent) {
            // Requires a non-null parent when attachToParent is true.
            parent.addView(root);
        }
        // bind receives the new root whether or not it was attached, so both inflate paths check
        // the same ids.
        return bind(root);
    }

    /**
     * Eighteen lookups run in order, with each nested inside the previous one's success. Any null
     * stops the chain, and the exception names that id alone. The root itself is never looked up;
     * it is cast directly for drawer.
     */
    public static LineRecBinding bind(View rootView) {
        // Overwritten before each lookup, so once the chain breaks it names the lookup that
        // returned null.
        int id;
        id = R.id.btn_pro_include;
        View btnProInclude = rootView.findViewById(id);
        if (btnProInclude != null) {
            // ButtonBinding.bind casts this view to AppCompatButton, so any other widget here
            // throws ClassCastException before any later id is tried.
            ButtonBinding proInclude = ButtonBinding.bind(btnProInclude);
            id = R.id.btn_recentre;
            ImageView btnRecentre = rootView.findViewById(id);
            if (btnRecentre != null) {
                id = R.id.chr_btn_holder;
                LinearLayout chrBtnHolder = rootView.findViewById(id);
                if (chrBtnHolder != null) {
                    // This cast runs while id still holds chr_btn_holder; a root of another class
                    // throws ClassCastException, not the missing-view exception.
                    DrawerLayout drawer = (DrawerLayout) rootView;
                    id = R.id.empty;
                    TextView empty = rootView.findViewById(id);
                    if (empty != null) {
                        id = R.id.expand_down;
                        TextView expandDown = rootView.findViewById(id);
                        if (expandDown != null) {
                            id = R.id.expand_up;
                            TextView expandUp = rootView.findViewById(id);
                            if (expandUp != null) {
                                id = R.id.line_rec_volume_lbl;
                                TextView lineRecVolumeLbl = rootView.findViewById(id);
                                if (lineRecVolumeLbl != null) {
                                    id = R.id.line_rec_volume_txt;
                                    TextView lineRecVolumeTxt = rootView.findViewById(id);
                                    if (lineRecVolumeTxt != null) {
                                        id = R.id.list;
                                        // A view under list that is not a MyRecyclerView throws
                                        // ClassCastException at this assignment.
                                        MyRecyclerView list = rootView.findViewById(id);
                                        if (list != null) {
                                            id = R.id.meter;
                                            MeterView meter = rootView.findViewById(id);
                                            if (meter != null) {
                                                id = R.id.meter_group;
                                                LinearLayout meterGroup = rootView.findViewById(id);
                                                if (meterGroup != null) {
                                                    id = R.id.navigation;
                                                    NavigationView navigation = rootView.findViewById(id);
                                                    if (navigation != null) {
                                                        id = R.id.navigation_marker;
                                                        ImageView navigationMarker = rootView.findViewById(id);
                                                        if (navigationMarker != null) {
                                                            id = R.id.rec_ind_1;
                                                            // rec_ind_1 and rec_ind_2 are separate required
                                                            // views, and each is checked on its own even though
                                                            // they share a type.
                                                            ImageView recInd1 = rootView.findViewById(id);
                                                            if (recInd1 != null) {
                                                                id = R.id.rec_ind_2;
                                                                ImageView recInd2 = rootView.findViewById(id);
                                                                if (recInd2 != null) {
                                                                    id = R.id.scene_name_header;
                                                                    TextView sceneNameHeader = rootView.findViewById(id);
                                                                    if (sceneNameHeader != null) {
                                                                        id = R.id.screen;
                                                                        LinearLayout screen = rootView.findViewById(id);
                                                                        if (screen != null) {
                                                                            id = R.id.volume;
                                                                            // This is the last id in the chain, so it is checked
                                                                            // only after the other seventeen lookups pass.
                                                                            SeekBar volume = rootView.findViewById(id);
                                                                            if (volume != null) {
                                                                                // drawer fills both the root slot and the drawer
                                                                                // slot of the constructor.
                                                                                return new LineRecBinding(drawer,
                                                                                        proInclude, btnRecentre,
                                                                                        chrBtnHolder, drawer, empty,
                                                                                        expandDown, expandUp,
                                                                                        lineRecVolumeLbl,
                                                                                        lineRecVolumeTxt, list,
                                                                                        meter, meterGroup,
                                                                                        navigation, navigationMarker,
                                                                                        recInd1, recInd2,
                                                                                        sceneNameHeader, screen,
                                                                                        volume);
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // For example, a layout missing only volume passes seventeen lookups, leaves id at
        // R.id.volume, and the message names that entry.
        String missingId = rootView.getResources().getResourceName(id);
        // The fixed prefix is joined to the resolved name; any missing id fails the whole bind or
        // inflate rather than yielding a partial binding.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
