/*
 * Inflates or binds the line_play layout, whose root is a DrawerLayout holding eight image
 * buttons, a MyRecyclerView list with an empty text, a scene name header, and a NavigationView
 * with a marker image. bind resolves fifteen child ids in a fixed nested order and casts the root
 * itself for the drawer field, so rootView and drawer are one object. A missing child ends in a
 * NullPointerException that names its id, and a child of the wrong class throws ClassCastException
 * at its assignment. Callers therefore get either a binding with all sixteen public fields
 * non-null or an exception.
 */
package app.view.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.fentavex.fentavex3.MyRecyclerView;
import com.fentavex.fentavex3free.R;

public final class LinePlayBinding {
    /**
     * The same DrawerLayout as the public drawer field, so getRoot and drawer return one object.
     */
    private final DrawerLayout rootView;
    public final AppCompatImageButton btnNextTrack;
    public final AppCompatImageButton btnPlay;
    public final AppCompatImageButton btnPlayBig;
    public final AppCompatImageButton btnPrevTrack;
    public final AppCompatImageButton btnPrompt;
    /**
     * Typed as ImageView, unlike the other buttons, so any ImageView subclass under btn_recentre
     * satisfies the lookup.
     */
    public final ImageView btnRecentre;
    public final AppCompatImageButton btnStop;
    public final AppCompatImageButton btnStopBig;
    public final DrawerLayout drawer;
    public final TextView empty;
    public final MyRecyclerView list;
    public final LinearLayout mediaButtons;
    public final NavigationView navigation;
    public final ImageView navigationMarker;
    public final TextView sceneNameHeader;
    public final LinearLayout screen;

    private LinePlayBinding(
        DrawerLayout rootView,
        AppCompatImageButton btnNextTrack,
        AppCompatImageButton btnPlay,
        AppCompatImageButton btnPlayBig,
        AppCompatImageButton btnPrevTrack,
        AppCompatImageButton btnPrompt,
        ImageView btnRecentre,
        AppCompatImageButton btnStop,
        AppCompatImageButton btnStopBig,
        DrawerLayout drawer,
        TextView empty,
        MyRecyclerView list,
        LinearLayout mediaButtons,
        NavigationView navigation,
        ImageView navigationMarker,
        TextView sceneNameHeader,
        LinearLayout screen
    ) {
        this.rootView = rootView;
        this.btnNextTrack = btnNextTrack;
        this.btnPlay = btnPlay;
        this.btnPlayBig = btnPlayBig;
        this.btnPrevTrack = btnPrevTrack;
        this.btnPrompt = btnPrompt;
        this.btnRecentre = btnRecentre;
        this.btnStop = btnStop;
        this.btnStopBig = btnStopBig;
        this.drawer = drawer;
        this.empty = empty;
        this.list = list;
        this.mediaButtons = mediaButtons;
        this.navigation = navigation;
        this.navigationMarker = navigationMarker;
        this.sceneNameHeader = sceneNameHeader;
        this.screen = screen;
    }

    public DrawerLayout getRoot() {
        return rootView;
    }

    /**
     * The single-argument form passes a null parent and no attachment, so layout_ attributes on
     * the layout's root element are not applied.
     */
    public static LinePlayBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static LinePlayBinding inflate(
        LayoutInflater inflater,
        ViewGroup parent,
        boolean attachToParent
    ) {
        // Passing false makes the inflater return the layout's own root; with true it would return
        // parent, which is not the DrawerLayout that bind casts.
        View root = inflater.inflate(R.layout.line_play, parent, false);
        if (attachToParent) {
            // attachToParent true needs a non-null parent; the view is added with the layout
            // params built from parent during inflation.
            parent.addView(root);
        }
        return bind(root);
    }

    public static LinePlayBinding bind(View rootView) {
        // Set before each lookup so that, once the chain breaks, it names the lookup that returned
        // null.
        int id;
        id = R.id.btn_next_track;
        AppCompatImageButton btnNextTrack = rootView.findViewById(id);
        if (btnNextTrack != null) {
            id = R.id.btn_play;
            AppCompatImageButton btnPlay = rootView.findViewById(id);
            if (btnPlay != null) {
                id = R.id.btn_play_big;
                AppCompatImageButton btnPlayBig = rootView.findViewById(id);
                if (btnPlayBig != null) {
                    id = R.id.btn_prev_track;
                    AppCompatImageButton btnPrevTrack = rootView.findViewById(id);
                    if (btnPrevTrack != null) {
                        id = R.id.btn_prompt;
                        AppCompatImageButton btnPrompt = rootView.findViewById(id);
                        if (btnPrompt != null) {
                            id = R.id.btn_recentre;
                            // Because this is typed ImageView, an AppCompatImageButton placed
                            // under btn_recentre also passes.
                            ImageView btnRecentre = rootView.findViewById(id);
                            if (btnRecentre != null) {
                                id = R.id.btn_stop;
                                AppCompatImageButton btnStop = rootView.findViewById(id);
                                if (btnStop != null) {
                                    id = R.id.btn_stop_big;
                                    AppCompatImageButton btnStopBig = rootView.findViewById(id);
                                    if (btnStopBig != null) {
                                        // The root is cast here, between btn_stop_big and empty,
                                        // not looked up; a root that is not a DrawerLayout throws
                                        // ClassCastException, not the missing-view exception.
                                        DrawerLayout drawer = (DrawerLayout) rootView;
                                        id = R.id.empty;
                                        TextView empty = rootView.findViewById(id);
                                        if (empty != null) {
                                            id = R.id.list;
                                            // The assignment casts to MyRecyclerView, so any other
                                            // view class under list throws ClassCastException.
                                            MyRecyclerView list = rootView.findViewById(id);
                                            if (list != null) {
                                                id = R.id.media_buttons;
                                                LinearLayout mediaButtons = rootView.findViewById(id);
                                                if (mediaButtons != null) {
                                                    id = R.id.navigation;
                                                    // navigation and navigation_marker are separate
                                                    // required ids, and both must be present.
                                                    NavigationView navigation = rootView.findViewById(id);
                                                    if (navigation != null) {
                                                        id = R.id.navigation_marker;
                                                        ImageView navigationMarker = rootView.findViewById(id);
                                                        if (navigationMarker != null) {
                                                            id = R.id.scene_name_header;
                                                            TextView sceneNameHeader = rootView.findViewById(id);
                                                            if (sceneNameHeader != null) {
                                                                id = R.id.screen;
                                                                LinearLayout screen = rootView.findViewById(id);
                                                                if (screen != null) {
                                                                    // Reached only when every lookup succeeded.
                                                                    return new LinePlayBinding(drawer,
                                                                            btnNextTrack, btnPlay, btnPlayBig,
                                                                            btnPrevTrack, btnPrompt, btnRecentre,
                                                                            btnStop, btnStopBig, drawer, empty, list,
                                                                            mediaButtons, navigation,
                                                                            navigationMarker, sceneNameHeader,
                                                                            screen);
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
        // Reached only after a null lookup; for example, a layout without navigation_marker yields
        // a message ending in id/navigation_marker.
        String missingId = rootView.getResources().getResourceName(id);
        // Missing views surface as this exception rather than as null fields, so the public fields
        // of a constructed binding never hold null.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
