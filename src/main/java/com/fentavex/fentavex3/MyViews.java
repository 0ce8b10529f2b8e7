/*
 * Two custom views that change how they are measured. LinearLayoutBounded caps the width and
 * height it is offered at maximums read from its layout attributes, then measures as a normal
 * LinearLayout. MediaButton lets the ImageButton measure, then overrides the result with a square
 * whose side follows the display's shorter edge.
 */
package com.fentavex.fentavex3;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.fentavex.fentavex3free.R;

/** Custom views referenced from layouts as MyViews$LinearLayoutBounded and MyViews$MediaButton. */
public class MyViews {
    public static class LinearLayoutBounded extends LinearLayout {
        /**
         * Integer.MAX_VALUE means no cap, since no offered size can exceed it.
         */
        private int maxWidth = Integer.MAX_VALUE;
        private int maxHeight = Integer.MAX_VALUE;

        public LinearLayoutBounded(Context context, AttributeSet attrs) {
            super(context, attrs);
            TypedArray attrTypedArray = getContext().obtainStyledAttributes(attrs, R.styleable.LinearLayoutBounded);
            // Styleable index 1 gives the maximum width and index 0 the maximum height; a missing
            // attribute leaves the cap off.
            maxWidth = attrTypedArray.getDimensionPixelSize(1, Integer.MAX_VALUE);
            maxHeight = attrTypedArray.getDimensionPixelSize(0, Integer.MAX_VALUE);
            attrTypedArray.recycle();

        }
        public LinearLayoutBounded(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            {   // width
                int width = (widthMeasureSpec == MeasureSpec.UNSPECIFIED) ? 0 : MeasureSpec.getSize(widthMeasureSpec);
                // Only the size is replaced and the mode is kept, so a parent's 1080 px AT_MOST
                // offer with maxWidth 400 px becomes 400 px AT_MOST.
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

    public static class MediaButton extends ImageButton {
        public MediaButton(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            initAttributes(context, attrs);
        }

        public MediaButton(Context context, AttributeSet attrs) {
            super(context, attrs);
            initAttributes(context, attrs);
        }

        public MediaButton(Context context) {
            super(context);
        }

        /**
         * Percent from the layout divided by 100; it stays 0 with the single-Context constructor,
         * which makes the button 0 px square.
         */
        float sizeFraction = 0;

        /**
         * Walks down the ContextWrapper chain until it reaches an Activity, returning null if the
         * chain has none.
         */
        private Activity getActivity() {
            Context context = getContext();
            while (context instanceof ContextWrapper) {
                if (context instanceof Activity) {
                    return (Activity)context;
                }
                context = ((ContextWrapper)context).getBaseContext();
            }
            return null;
        }
        void initAttributes(Context context, AttributeSet attrs) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MediaButton);
            sizeFraction = (float)a.getInt(0, 0) / 100;
            a.recycle();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            Point size = AppHelper.getDisplaySize(getActivity());     // portrait display size
            int displayWidth = Math.min(size.x, size.y);
            // On a 1080×2340 px display with sizeFraction 0.25, the side would be 270 px, but at
            // density 3 the 80 dp cap is 240 px, so the button measures 240×240.
            float buttonWidth = Math.min(AppHelper.dpToPx(80), displayWidth * sizeFraction);
            int roundedWidth = Math.round(buttonWidth);
            setMeasuredDimension(roundedWidth, roundedWidth);
        }
    }
}
