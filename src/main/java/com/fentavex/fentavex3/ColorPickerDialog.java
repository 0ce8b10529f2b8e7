/*
 * Shows a dialog with a 4x4 grid of color swatches and reports the tapped color to the hosting
 * context, which must implement ColorSelectedListener. The constructor casts the context to the
 * listener, inflates the layout, finds the palette index matching the incoming color so that
 * swatch gets a highlighted border, and then builds the grid. Each swatch stores its palette index
 * as its tag, so one shared click handler can look up the color, notify the listener and dismiss.
 */
package com.fentavex.fentavex3;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.script.FentavexUtil;

import com.fentavex.fentavex3free.R;

class ColorPickerDialog extends Dialog
{
	private final ColorSelectedListener listener;
	/**
	 * Stays 0 when no palette entry equals the incoming color, so the first swatch is then drawn
	 * as selected.
	 */
	private int selectedIndex = 0;

	public interface ColorSelectedListener
	{
		void onColorSelected(int color);
	}

	ColorPickerDialog(Context context, final int color)
	{
		super(context);

		try
		{
			listener = (ColorSelectedListener) context;
		}
		catch (ClassCastException e)
		{
			// Rethrown with a message naming the context so a host that lacks the interface fails
			// with a clear reason.
			throw new ClassCastException(context.toString() + " must implement Listener");
		}

		setContentView(R.layout.color_picker);

		TextView title = findViewById(R.id.title);
		title.setText(R.string.color_picker_title);

		// If the palette holds the same color twice, the last matching index wins.
		for (int ii = 0; ii < FentavexUtil.highlightCount; ++ii)
		{
			if (color == FentavexUtil.highlightColors[ii])
				selectedIndex = ii;
		}

		buildSwatches();
	}

	private void buildSwatches()
	{
		final int size = AppHelper.dpToPx(48);
		final int margin = AppHelper.dpToPx(4);
		final int rowsCount = 4;
		final int colsCount = 4;

		ViewGroup layout = findViewById(R.id.color_picker_holder);

		ViewGroup.LayoutParams rowLayParm = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams colLayParm = new LinearLayout.LayoutParams(size, size);
		colLayParm.setMargins(margin, margin, margin, margin);

		for (int rowOn = 0; rowOn < rowsCount; ++rowOn)
		{
			LinearLayout rowLayout = new LinearLayout(getContext());
			rowLayout.setLayoutParams(rowLayParm);
			layout.addView(rowLayout);

			for (int colOn = 0; colOn < colsCount; ++colOn)
			{
				// Row-major palette index, for example row 2, column 1 gives 2 * 4 + 1 = 9, so the
				// grid covers indexes 0 through 15.
				int colorIndex = rowOn * colsCount + colOn;

				View swatch = new View(getContext());
				GradientDrawable dr = new GradientDrawable();
				// The drawable must be attached first because styleSwatch reads it back through
				// getBackground and casts it.
				swatch.setBackgroundDrawable(dr);
				styleSwatch(swatch, colorIndex, colorIndex == selectedIndex);
				swatch.setTag(colorIndex);
				swatch.setLayoutParams(colLayParm);
				swatch.setOnClickListener(view ->
				{
					int index = (int) view.getTag();
					listener.onColorSelected(FentavexUtil.highlightColors[index]);
					dismiss();
				});

				rowLayout.addView(swatch);
			}
		}
	}

	private void styleSwatch(View swatch, int colorIndex, Boolean selected)
	{
		GradientDrawable drawable = ((GradientDrawable) swatch.getBackground());
		drawable.setColor(FentavexUtil.highlightColor(colorIndex));
		drawable.setCornerRadius(AppHelper.dpToPx(5));
		// A 2dp white border marks the selected swatch, and black outlines the others.
		drawable.setStroke(AppHelper.dpToPx(2), selected ? Color.WHITE : Color.BLACK);
	}
}
