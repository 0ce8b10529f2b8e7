package com.fentavex.fentavex3;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.ImageButton;

import common.ui.res.Styleables;

/**
 * Square button sized as a fraction of the shorter display side, but never wider than 80 dp.
 */
public class MyViews$MediaButton extends ImageButton {
    public MyViews$MediaButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    public MyViews$MediaButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public MyViews$MediaButton(Context context) {
        // initAttributes is skipped here, so sizeFraction stays 0 and the button measures 0 by 0.
        super(context);
    }

    float sizeFraction = 0;

    private Activity getActivity() {
        Context context = getContext();
        // Unwraps ContextWrapper layers until an Activity is found. Returns null if none is
        // reached.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity)context;
            }
            context = ((ContextWrapper)context).getBaseContext();
        }
        return null;
    }
    void initAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, Styleables.MediaButton);
        // The attribute is a percentage, e.g. 25 gives 0.25. If it is absent the fraction is 0.
        sizeFraction = (float)a.getInt(0, 0) / 100;
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Point size = Screen.getDisplaySize(getActivity());     // portrait display size
        // Using the shorter side keeps the size the same in both orientations, e.g. 1080x1920 at
        // 25% gives 270 px before the 80 dp cap.
        int displayWidth = Math.min(size.x, size.y);
        float buttonWidth = Math.min(Screen.dpToPx(80), displayWidth * sizeFraction);
        int roundedWidth = Math.round(buttonWidth);
        setMeasuredDimension(roundedWidth, roundedWidth);
    }
}
