/*
 * Draws a horizontal level meter in three colored zones: green over the first 70% of the width,
 * yellow over the next 20%, and red beyond that. The setters store the amplitude or its maximum
 * and ask for a redraw through postInvalidate, which may be called off the UI thread. onDraw then
 * maps the amplitude to pixels using the maximum. setAmplitudeMax also derives the caution and
 * danger thresholds, so both stay zero until it is called.
 */
package com.fentavex.fentavex3;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.view.View;

public class MeterView extends View {

    int amplitude = 0;
    int amplitudeMax = 100;
    int cautionLevel;
    int dangerLevel;
    final ShapeDrawable barDrawable = new ShapeDrawable(new RectShape());
    final Paint barPaint = new Paint();

    public MeterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    @Override
    public void onDraw(Canvas canvas) {
        final int green = (int)(getWidth() * 0.7);
        final int yellow = (int)(getWidth() * 0.2);
        // Example with width 200 and maximum set to 100: this gives 0.5 units per pixel. Amplitude
        // 95 fills green to 140 and yellow for 40 pixels (25 above caution 70 would be 50, capped
        // at 40). Red fills 10 pixels starting at 180.
        float unitsPerPixel = (float)amplitudeMax / (float)getWidth();

        {
            int width = Math.min(green, (int) ((float) amplitude / unitsPerPixel));
            barDrawable.setBounds(0, getPaddingTop(), width, getHeight() - getPaddingBottom());
            barPaint.setARGB(255, 0, 255, 0);
            barDrawable.getPaint().set(barPaint);
            barDrawable.draw(canvas);
        }
        {
            int width = Math.min(yellow, (int) ((float)Math.max(0,amplitude-cautionLevel) / unitsPerPixel));
            barDrawable.setBounds(green, getPaddingTop(), green + width, getHeight() - getPaddingBottom());
            barPaint.setARGB(255, 255, 255, 0);
            barDrawable.getPaint().set(barPaint);
            barDrawable.draw(canvas);
        }
        {
            int width = Math.min(yellow, (int) ((float)Math.max(0,amplitude-dangerLevel) / unitsPerPixel));
            barDrawable.setBounds(green + yellow, getPaddingTop(), green + yellow + width, getHeight() - getPaddingBottom());
            barPaint.setARGB(255, 255, 0, 0);
            barDrawable.getPaint().set(barPaint);
            barDrawable.draw(canvas);
        }

    }

    public void setAmplitude(int amplitude) {
        this.amplitude = amplitude;
        postInvalidate();
    }
    public void setAmplitudeMax(int amplitudeMax) {
        this.amplitudeMax = amplitudeMax;
        cautionLevel = (int)(0.7 * amplitudeMax);
        dangerLevel = (int)(0.9 * amplitudeMax);
        postInvalidate();
    }
}
