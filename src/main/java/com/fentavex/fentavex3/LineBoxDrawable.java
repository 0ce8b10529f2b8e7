package com.fentavex.fentavex3;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;

/**
 * Rounded background of a line box, filled with the fill colour and outlined with the outline
 * colour; the outline equals the fill when the line is not highlighted.
 */
class LineBoxDrawable extends GradientDrawable {
    private final int strokeWidth;

    LineBoxDrawable(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        setCornerRadius(8 * density);
        strokeWidth = Math.round(3 * density);
    }

    void applyColors(int fill, int outline) {
        setColor(fill);
        setStroke(strokeWidth, outline);
    }
}
