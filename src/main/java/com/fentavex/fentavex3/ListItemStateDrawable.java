package com.fentavex.fentavex3;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

import com.fentavex.fentavex3free.R;
import com.google.android.material.color.MaterialColors;

/**
 * Row background that follows the view's state: the theme's selected colour while the row is
 * selected or pressed, otherwise the row's own fill. The border is drawn in both states.
 */
public class ListItemStateDrawable extends StateListDrawable {
    public ListItemStateDrawable(Context context) {
        this(context, Color.TRANSPARENT, Color.TRANSPARENT);
    }

    public ListItemStateDrawable(Context context, int fill, int border) {
        int selected = MaterialColors.getColor(context, R.attr.list_item_bg_selected_color, Color.LTGRAY);
        addState(new int[]{android.R.attr.state_selected}, box(selected, border));
        addState(new int[]{android.R.attr.state_pressed}, box(selected, border));
        addState(new int[]{}, box(fill, border));
    }

    private static GradientDrawable box(int fill, int border) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setStroke(AppHelper.dpToPx(2), border);
        return drawable;
    }
}
