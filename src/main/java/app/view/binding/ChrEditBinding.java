/*
 * Inflates or binds the chr_edit layout and holds typed references to its eleven required child
 * views, with the included pro button wrapped in a ButtonBinding. Both inflate overloads end in
 * bind, which looks every view up under the root and either returns a fully populated binding or
 * throws. Callers reach the views through the final fields, and getRoot returns the RelativeLayout
 * root.
 */
package app.view.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.slider.Slider;
import com.google.android.material.textfield.TextInputEditText;
import com.fentavex.fentavex3free.R;

public final class ChrEditBinding {
    /**
     * The same object as the view passed to bind, cast to RelativeLayout.
     */
    private final RelativeLayout rootView;
    /**
     * Nested binding whose button field is the view found under btn_pro_include itself, not a
     * child of it.
     */
    public final ButtonBinding proInclude;
    public final TextView chrColor;
    public final LinearLayout chrColorGroup;
    public final ImageButton itemPlay;
    public final MaterialCheckBox chrSelf;
    public final LinearLayout chrSelfGroup;
    public final TextInputEditText chrShortName;
    public final MaterialCheckBox showRecBtn;
    public final TextInputEditText voiceName;
    public final Slider voicePitch;
    public final Slider voiceSpeed;

    private ChrEditBinding(
        RelativeLayout rootView,
        ButtonBinding proInclude,
        TextView chrColor,
        LinearLayout chrColorGroup,
        ImageButton itemPlay,
        MaterialCheckBox chrSelf,
        LinearLayout chrSelfGroup,
        TextInputEditText chrShortName,
        MaterialCheckBox showRecBtn,
        TextInputEditText voiceName,
        Slider voicePitch,
        Slider voiceSpeed
    ) {
        this.rootView = rootView;
        this.proInclude = proInclude;
        this.chrColor = chrColor;
        this.chrColorGroup = chrColorGroup;
        this.itemPlay = itemPlay;
        this.chrSelf = chrSelf;
        this.chrSelfGroup = chrSelfGroup;
        this.chrShortName = chrShortName;
        this.showRecBtn = showRecBtn;
        this.voiceName = voiceName;
        this.voicePitch = voicePitch;
        this.voiceSpeed = voiceSpeed;
    }

    public RelativeLayout getRoot() {
        return rootView;
    }

    /**
     * A null parent means layout_ attributes on the layout's root element are not applied and
     * nothing is attached.
     */
    public static ChrEditBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ChrEditBinding inflate(
        LayoutInflater inflater,
        ViewGroup parent,
        boolean attachToParent
    ) {
        // Passing false makes the inflater return the layout's own root; parent serves only to
        // build matching layout params.
        View root = inflater.inflate(R.layout.chr_edit, parent, false);
        if (attachToParent) {
            // attachToParent true requires a non-null parent.
            parent.addView(root);
        }
        // bind receives the layout's root, not parent, whether or not it was attached.
        return bind(root);
    }

    public static ChrEditBinding bind(View rootView) {
        // Overwritten before each lookup, so after a failed lookup it still holds the id that came
        // back null, for the exception message.
        int id;
        id = R.id.btn_pro_include;
        // findViewById searches the root and its descendants and returns null when no view carries
        // the id.
        View btnProInclude = rootView.findViewById(id);
        if (btnProInclude != null) {
            // ButtonBinding.bind casts the found view to AppCompatButton, so any other widget
            // under this id throws ClassCastException.
            ButtonBinding proInclude = ButtonBinding.bind(btnProInclude);
            id = R.id.chr_color;
            // The typed assignment casts the result, so a view of another class throws
            // ClassCastException instead of reaching the missing-view message.
            TextView chrColor = rootView.findViewById(id);
            if (chrColor != null) {
                id = R.id.chr_edit_chr_color_group;
                LinearLayout chrEditChrColorGroup = rootView.findViewById(id);
                if (chrEditChrColorGroup != null) {
                    id = R.id.chr_edit_item_play;
                    ImageButton chrEditItemPlay = rootView.findViewById(id);
                    if (chrEditItemPlay != null) {
                        id = R.id.chr_self;
                        MaterialCheckBox chrSelf = rootView.findViewById(id);
                        if (chrSelf != null) {
                            id = R.id.chr_self_group;
                            LinearLayout chrSelfGroup = rootView.findViewById(id);
                            if (chrSelfGroup != null) {
                                id = R.id.chr_short_name;
                                TextInputEditText chrShortName = rootView.findViewById(id);
                                if (chrShortName != null) {
                                    id = R.id.show_rec_btn;
                                    MaterialCheckBox showRecBtn = rootView.findViewById(id);
                                    if (showRecBtn != null) {
                                        id = R.id.voice_name;
                                        TextInputEditText voiceName = rootView.findViewById(id);
                                        if (voiceName != null) {
                                            id = R.id.voice_pitch;
                                            Slider voicePitch = rootView.findViewById(id);
                                            if (voicePitch != null) {
                                                id = R.id.voice_speed;
                                                Slider voiceSpeed = rootView.findViewById(id);
                                                if (voiceSpeed != null) {
                                                    // Reached only after all eleven lookups succeed; the
                                                    // cast requires the chr_edit layout's top element to
                                                    // be a RelativeLayout.
                                                    return new ChrEditBinding((RelativeLayout) rootView, proInclude,
                                                            chrColor, chrEditChrColorGroup, chrEditItemPlay,
                                                            chrSelf, chrSelfGroup, chrShortName, showRecBtn,
                                                            voiceName, voicePitch, voiceSpeed);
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
        // getResourceName returns the full package:type/entry name; for example, a missing
        // voice_pitch leaves id at R.id.voice_pitch, and the message ends in id/voice_pitch.
        String missingId = rootView.getResources().getResourceName(id);
        // Any single missing view fails the whole bind, so a partly filled binding is never
        // returned.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
