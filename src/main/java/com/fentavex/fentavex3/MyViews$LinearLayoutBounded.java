package com.fentavex.fentavex3;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import common.ui.res.Styleables;

/**
 * Caps the size offered to children at maxWidth and maxHeight. Integer.MAX_VALUE means no cap.
 */
public class MyViews$LinearLayoutBounded extends LinearLayout {
    private int maxWidth = Integer.MAX_VALUE;
    private int maxHeight = Integer.MAX_VALUE;

    public MyViews$LinearLayoutBounded(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray attrTypedArray = getContext().obtainStyledAttributes(attrs, Styleables.LinearLayoutBounded);
        // Index 1 of the styleable is the width bound and index 0 the height bound. A missing
        // attribute leaves that side unlimited.
        maxWidth = attrTypedArray.getDimensionPixelSize(1, Integer.MAX_VALUE);
        maxHeight = attrTypedArray.getDimensionPixelSize(0, Integer.MAX_VALUE);
        attrTypedArray.recycle();

    }
    public MyViews$LinearLayoutBounded(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        {   // width
            int width = (widthMeasureSpec == MeasureSpec.UNSPECIFIED) ? 0 : MeasureSpec.getSize(widthMeasureSpec);
            // A bound of zero or less is ignored. Only the size is lowered and the mode is kept,
            // e.g. an AT_MOST 1080 spec with maxWidth 600 becomes AT_MOST 600.
            if ((maxWidth > 0) && (maxWidth < width)) {
                int mode = MeasureSpec.getMode(widthMeasureSpec);
                widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) maxWidth, mode);
            }
        }
        {   // height
            int height = (heightMeasureSpec == MeasureSpec.UNSPECIFIED) ? 0 : MeasureSpec.getSize(heightMeasureSpec);
            if ((maxHeight > 0) && (maxHeight < height)) {
                int mode = MeasureSpec.getMode(heightMeasureSpec);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) maxHeight, mode);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
