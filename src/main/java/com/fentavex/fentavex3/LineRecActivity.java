/*
 * Shows one script's lines in a scrolling list and lets the user record them by character, edit,
 * split, insert, reorder and delete lines, and jump between scenes from a drawer. The activity
 * acts as a passive view. Taps, menu choices, drags and selection changes go to linePresenter. The
 * presenter pushes state back through the ScriptView methods (setItems, updateItem,
 * setButtonStates, setChrButtons, showAmplitude and others), which mostly defer their UI work
 * through postToDecorView. onCreate wires the adapter, selection and listeners. onResume restores
 * text size and calls attach with scriptId. onPause saves the scroll position and text size, then
 * calls detach.
 */
package com.fentavex.fentavex3;

import androidx.recyclerview.selection.ItemDetailsLookup;
import androidx.recyclerview.selection.SelectionTracker;

import android.Manifest;
import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.script.AppPreferences;
import app.script.EditMode;
import app.script.LineRecPresenter;
import app.script.FentavexUtil;
import app.script.ResourceProvider;
import app.script.ScriptDb;
import app.script.ScriptExporter;
import app.script.ScriptTypes;
import app.script.SpeechSynthesizer;
import app.script.UndoStack;
import app.core.MenuHelper;
import app.core.PreferencesAndroid;
import app.core.ResourceResolver;
import app.view.binding.LineRecBinding;
import app.view.binding.LineRecItemBinding;
import app.view.binding.ListFooterBtnNewBinding;

import com.google.android.material.navigation.NavigationView;
import com.fentavex.fentavex3free.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class LineRecActivity extends MultiSelectActivity implements MyRecyclerView.ItemMoveListener, MyRecyclerView.ScaleListener,
		MyRecyclerView.SelectionTouchListener, ScriptTypes.ScriptView {

	/**
	 * Static so the static nested ChrButtonChr can read them in setChrState; all four light images
	 * are reloaded on every onCreate.
	 */
	private static Drawable lightOffDrawable;
	private static Drawable lightStandbyDrawable;
	private static Drawable lightStandbyRecordDrawable;
	private static Drawable lightRecordDrawable;
	/**
	 * Assigned in onCreate from the LineRecPresenter singleton and registered with the base class
	 * through setController.
	 */
	public ScriptTypes.PresenterView linePresenter;
	LineRecBinding binding;
	/**
	 * Read as a required intent extra in onCreate; used for attach, the character list, script
	 * editing and export.
	 */
	private int scriptId;
	public LineAdapter lineAdapter;
	private ChrButtonCtrls ctrlsView;
	/**
	 * Current list text size, kept between 10 and 35 by applyTextSize; bind reads it so rows bound
	 * later pick up the latest size.
	 */
	float textSize;
	/**
	 * Set whenever applyTextSize changes the size, so onPause writes the preference only after a
	 * real change.
	 */
	boolean textSizeChanged;
	/**
	 * Written by setButtonStates; when false, onPrepareOptionsMenu disables every menu item.
	 */
	private boolean menuEnabled;
	/**
	 * Written by setButtonStates and consulted by selectionPredicate; while false, no row can
	 * change its selection state.
	 */
	private boolean selectionEnabled;
	/**
	 * Holds the most recent dialog from showInsertCountDialog; each call replaces it.
	 */
	public AlertDialog insertCountDialog;
	/**
	 * Rebuilt by setChrButtons with one entry per character item; the controls view in the last
	 * row is not included.
	 */
	public final ArrayList<ChrButtonChr> chrButtons = new ArrayList<>();

	/**
	 * When the user starts dragging the closed drawer open, the scene menu is rebuilt so it
	 * reflects the presenter's current items.
	 */
	final DrawerLayout.DrawerListener drawerListener = new DrawerLayout.SimpleDrawerListener() {
		@Override
		public void onDrawerStateChanged(int newState) {
			if (newState == DrawerLayout.STATE_DRAGGING && !binding.drawer.isDrawerOpen(binding.navigation)) {
				FentavexUtil.instance.writeTrace("drawListenerDraggingOpen");
				refreshNavMenu();
			}
		}
	};

	/**
	 * The item id is the index that refreshNavMenu assigned, so it maps straight back to the
	 * presenter's nav item list.
	 */
	public NavigationView.OnNavigationItemSelectedListener navListener = new NavigationView.OnNavigationItemSelectedListener() {
		@Override
		public boolean onNavigationItemSelected(MenuItem menuItem) {
			// close drawer when item is tapped
			binding.drawer.closeDrawers();

			int index = menuItem.getItemId();
			linePresenter.handleNavigationItemActivated(index);
			return true;
		}
	};

	/**
	 * Shows the scene header while the user drags the list and hides it one second after scrolling
	 * goes idle. Any non-idle state cancels a pending hide, so the header stays up during a new
	 * scroll.
	 */
	final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

		// Holds the timer from the latest idle transition so the next non-idle state can cancel
		// its hide task.
		Timer timer = null;

		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
			// With no lines, there is no scene to show in the header.
			if (lineAdapter.lines.size() == 0) {
				return;
			}

			if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
				updateLineLabel();
				binding.sceneNameHeader.setVisibility(View.VISIBLE);
				linePresenter.onScrollStarted();
			}
			if (newState == RecyclerView.SCROLL_STATE_IDLE) {
				timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						// The TimerTask runs on the timer's own thread, so the visibility change
						// is handed back through postToDecorView.
						postToDecorView(() -> binding.sceneNameHeader.setVisibility(View.GONE));
					}
				}, 1000);
			} else {
				if (timer != null) {
					timer.cancel();
					timer.purge();
				}
			}
		}

		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
		}
	};

	SelectionTracker.SelectionObserver<Long> selectionListener = new SelectionTracker.SelectionObserver<Long>() {
		@Override
		public void onSelectionChanged() {
			linePresenter.onSelectionChanged();
		}
	};

	final SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Fires for programmatic changes as well; showRecVolume's setProgress therefore also
			// reaches handleRecVolume with the rounded value.
			linePresenter.handleRecVolume(progress);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) { }

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) { }
	};
	/**
	 * The edited script id passed in is ignored; the presenter re-reads the details of the script
	 * it already holds.
	 */
	ScriptEditFragment.EditListener scriptDetailsListener = new ScriptEditFragment.EditListener() {
		@Override
		public void onScriptEdited(int scriptId) {
			linePresenter.handleScriptDetailsEdited();
		}

		@Override
		public void onTtsUnavailable() {
		}
	};

	/**
	 * The footer row (key NO_ID) can never be selected, and nothing can be selected while
	 * selectionEnabled is false.
	 */
	SelectionTracker.SelectionPredicate<Long> selectionPredicate = new SelectionTracker.SelectionPredicate<Long>() {
		@Override
		public boolean canSetStateAtPosition(int position, boolean selected) {
			return selectionEnabled && !lineAdapter.isFooter(position);
		}

		@Override
		public boolean canSetStateForKey(Long item, boolean selected) {
			return selectionEnabled && item != RecyclerView.NO_ID;
		}

		@Override
		public boolean canSelectMultiple() {
			return true;
		}
	};

	/**
	 * Sends the chosen character and trimmed text to the presenter. A null result means the edit
	 * was saved, and the dialog closes. Otherwise the old errors are cleared first. A non-null
	 * first value marks the spinner with an empty error, and a non-null second value is shown as
	 * the message on the text field. The dialog stays open in that case.
	 */
	private void applyLineEdit(AlertDialog dialog, int lineIndex, boolean editNext) {
		Spinner spinner = dialog.findViewById(R.id.line_rec_edit_dialog_chr);
		int chrId = ((ScriptTypes.IdText) spinner.getSelectedItem()).id;
		LineEditText etLine = dialog.findViewById(R.id.line_rec_edit_dialog_text);
		String line = etLine.getText().toString().trim();
		ScriptTypes.StringPair result = linePresenter.saveLineEdit(lineIndex, chrId, line, editNext);
		if (result == null) {
			dialog.dismiss();
			return;
		}
		TextView chrTextView = (TextView) spinner.getSelectedView();
		chrTextView.setError(null);
		if (result.first != null)
			chrTextView.setError("");
		etLine.setError(null);
		if (result.second != null)
			etLine.setError(result.second);
	}

	/**
	 * Called by the newline watcher after a second consecutive newline is typed; carPos is the
	 * caret just after that newline.
	 */
	private void splitLine(final LineEditText editText) {
		FentavexUtil.instance.writeTrace("lineSplit Entered");
		Spinner spinner = ((ViewGroup) editText.getParent()).findViewById(R.id.line_rec_edit_dialog_chr);
		int chrId = ((ScriptTypes.IdText) spinner.getSelectedItem()).id;
		String line = editText.getText().toString();
		int carPos = editText.getSelectionStart();
		// The presenter gets the raw text, newlines included, plus the caret position, and reports
		// whether it split the line.
		if (linePresenter.handleLineSplit(editText.lineIndex, chrId, line, carPos)) {
			Button btnCancel = editText.dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
			// Closing through the Cancel button gives the dialog its normal dismissal; the line
			// after the split is then opened for editing.
			btnCancel.performClick();
			linePresenter.onItemActivated(editText.lineIndex + 1);
		}
		else {
			// Remove newline character
			editText.setText(line.substring(0, carPos - 1) + line.substring(carPos));
			editText.setSelection(carPos - 1);
		}
	}

	private void updateLineLabel() {
		// The header names the line at the first visible position, which the presenter turns into
		// a tooltip.
		int pos = recyclerView.layoutManager.findFirstVisibleItemPosition();
		binding.sceneNameHeader.setText(linePresenter.getLineTooltip(pos));
	}

	/**
	 * Clamps the size to the range 10 to 35 (for example, 40 becomes 35) and returns early if it
	 * is unchanged. Only rows currently on screen are updated here, found through the holder tag
	 * that bind sets. Rows bound later read textSize themselves.
	 */
	private void applyTextSize(float newSize) {
		float size = Math.max(10, Math.min(newSize, 35));
		if (size == textSize)
			return;
		textSize = size;
		textSizeChanged = true;
		binding.sceneNameHeader.setTextSize(textSize);
		for (int n = 0; n < recyclerView.getChildCount(); n++) {
			ViewGroup vg = (ViewGroup) recyclerView.getChildAt(n);
			if (vg != null && vg.getTag() instanceof LineAdapter.LineHolder) {
				LineAdapter.LineHolder holder = (LineAdapter.LineHolder) vg.getTag();
				holder.binding.sceneName.setTextSize(textSize);
				holder.binding.notes.setTextSize(textSize);
				holder.binding.chrName.setTextSize(textSize);
				holder.binding.line.setTextSize(textSize);
			}
		}
	}

	/**
	 * Inflated without attaching, because setChrButtons adds the button to its row itself.
	 */
	private ChrButtonChr newChrButton(ViewGroup parent, ScriptTypes.LineSetting item) {
		ChrButtonChr chrButtonChr = (ChrButtonChr) getLayoutInflater().inflate(R.layout.line_rec_chr_btn_chr, parent, false);
		chrButtonChr.setItem(item);
		return chrButtonChr;
	}

	/**
	 * Estimates how many character buttons fit across the holder. An unattached sample button is
	 * inflated, and 2.2 times its desired height is taken as one column's width. Example: desired
	 * height 100 gives a column of 220, so a width of 1000 yields 4 columns. Before layout the
	 * width is 0, and it falls back to one column.
	 */
	private int columnCount(ViewGroup parent) {
		ChrButtonChr sampleView = (ChrButtonChr) getLayoutInflater().inflate(R.layout.line_rec_chr_btn_chr, parent, false);
		int buttonHeight = (int)(sampleView.getDesiredHeight() * 2.2);
		int holderWidth = parent.getWidth();
		if (holderWidth == 0)
			holderWidth = buttonHeight;
		return holderWidth / buttonHeight;
	}

	/**
	 * The meter is visible only while recording, and both indicator lights switch between the
	 * record and off images together.
	 */
	private void setRecordLights(Boolean isRecording) {
		binding.meterGroup.setVisibility(isRecording ? View.VISIBLE : View.GONE);
		binding.recInd1.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
				isRecording ? R.drawable.img_rec_light_record : R.drawable.img_rec_light_off, null));
		binding.recInd2.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
				isRecording ? R.drawable.img_rec_light_record : R.drawable.img_rec_light_off, null));
	}

	/**
	 * Rebuilds the spinner from the presenter's current choices and selects the entry whose id
	 * matches. If no entry matches, the first entry is selected; if several match, the last one is
	 * selected.
	 */
	private void fillChrSpinner(int newChrId, final Spinner spinner) {
		ArrayList<ScriptTypes.IdText> items = linePresenter.getChrChoices();
		ScriptTypes.IdText[] sItems = items.toArray(new ScriptTypes.IdText[0]);
		ChrSpinnerAdapter spinnerAdapter = new ChrSpinnerAdapter(
				this, R.layout.line_rec_edit_dialog_chr_item, sItems);
		spinner.setAdapter(spinnerAdapter);
		int selectedItemPos = 0;
		for (int n = 0; n < items.size(); n++) {
			if (items.get(n).id == newChrId)
				selectedItemPos = n;
		}
		spinner.setSelection(selectedItemPos);
	}

	/**
	 * Persisted expand state of the character button area; defaults to collapsed.
	 */
	boolean isChrBtnsVisible() {
		return AppPreferences.instance
		  .getBoolean2(getString(R.string.pref_lineRecChrBtnsVisible_key), false);
	}

	@Override
	public void updateItem(final int position, final ScriptTypes.LineInfo info) {
		// The equals check skips a rebind when the presenter resends identical info; position must
		// lie within lines.
		postToDecorView(() -> {
			if (lineAdapter.lines != null && !info.equals(lineAdapter.lines.get(position))) {
				lineAdapter.lines.set(position, info);
				lineAdapter.notifyItemChanged(position);
			}
		});
	}

	@Override
	public void onPinchScale(float scaleFactor) {
		// Halves the pinch's deviation from 1 for gentler zooming. A factor of 1.2 becomes 1.1, so
		// size 15 becomes 16.5; a factor of 0.8 becomes 0.9.
		float newSize = (scaleFactor - 1) / 2 + 1;
		applyTextSize(textSize * newSize);
	}

	@Override
	public void onItemMoved(int from, int to, int count) {
		FentavexUtil.instance.writeTrace("onItemsMoved from:" + from + " to:" + to + " cnt:" + count);
		// Reports a finished drag; by this point onItemMove has already reordered
		// lineAdapter.lines step by step.
		linePresenter.onItemsMoved(from, to, count);
	}

	@Override
	public void showLineEditDialog(String title, final int index, int initialChrId, String initialText, boolean selectAll) {
		FentavexUtil.instance.writeTrace("lineEdit Entered. pos:" + index);
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		View dialogPromptsView = getLayoutInflater().inflate(R.layout.line_rec_edit_dialog, null);
		LineEditText etLine = dialogPromptsView.findViewById(R.id.line_rec_edit_dialog_text);
		etLine.setText(initialText);
		// The index and the dialog are stored on the field so splitLine, called from the field's
		// watcher, can reach them.
		etLine.lineIndex = index;

		if (selectAll)
			etLine.selectAll();

		final Spinner spinner = dialogPromptsView.findViewById(R.id.line_rec_edit_dialog_chr);
		fillChrSpinner(initialChrId, spinner);
		// Remembered so the spinner can go back here when the add-character entry is picked.
		final int initialPosition = spinner.getSelectedItemPosition();
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				ScriptTypes.IdText item = (ScriptTypes.IdText) spinner.getSelectedItem();
				// The id -2 entry is never kept as a choice. The old selection is restored, and
				// handleChrAdd's callback refills the spinner with the new character selected.
				if (item.id == -2) {
					spinner.setSelection(initialPosition);
					linePresenter.handleChrAdd(newChrId -> fillChrSpinner(newChrId, spinner));
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});

		alertDialogBuilder.setTitle(title)
		  .setView(dialogPromptsView)
		  .setPositiveButton(R.string.btn_ok, null)
		  .setNeutralButton(R.string.btn_edit_next, null)
		  .setNegativeButton(R.string.btn_cancel, null);
		// create alert dialog
		final AlertDialog dialog = alertDialogBuilder.create();
		// The buttons exist only after show, so theming and the click handlers are applied in the
		// show listener.
		etLine.dialog = dialog;

		dialog.setOnShowListener(dialogInterface -> {
			ResourceResolver res = (ResourceResolver) ResourceProvider.instance;
			dialog.getWindow().getDecorView().setBackgroundColor(res.getThemeAttrColor(R.attr.dialog_bg_color));
			int textColor = res.getThemeAttrColor(R.attr.dialog_button_text_color);
			Button btnOk = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			btnOk.setTextColor(textColor);
			btnOk.setOnClickListener(view -> applyLineEdit(dialog, index, false));
			Button btnEditNext = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
			btnEditNext.setTextColor(textColor);
			btnEditNext.setOnClickListener(view -> applyLineEdit(dialog, index, true));
			Button btnCancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
			btnCancel.setTextColor(textColor);
		});

		// show it
		Objects.requireNonNull(dialog.getWindow()).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();
	}

	@Override
	public void showRecVolume(final float value) {
		postToDecorView(() -> {
			int progress = Math.round(value);
			binding.volume.setProgress(progress);
			binding.lineRecVolumeTxt.setText(String.valueOf(progress));
		});
	}


	@Override
	public void showChrAddDialog(final ScriptTypes.IntListener listener) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		View promptsView = getLayoutInflater().inflate(R.layout.line_rec_new_chr_dialog, null);

		alertDialogBuilder.setTitle(getString(R.string.line_rec_new_chr_dialog_title))
		  .setView(promptsView)
		  .setPositiveButton(R.string.btn_ok, (dialog, id) -> {
		  })
		  .setNegativeButton(R.string.btn_cancel, (dialog, id) -> {
		  });

		// create alert dialog
		final AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.setOnShowListener(dialog -> {
			ResourceResolver res = (ResourceResolver) ResourceProvider.instance;
			alertDialog.getWindow().getDecorView().setBackgroundColor(res.getThemeAttrColor(R.attr.dialog_bg_color));
			int textColor = res.getThemeAttrColor(R.attr.dialog_button_text_color);
			Button btnOk = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
			btnOk.setTextColor(textColor);
			btnOk.setOnClickListener(d -> {
				EditText etText = promptsView.findViewById(R.id.line_rec_new_chr_dialog_text);
				String newName = etText.getText().toString().trim();
				String errMsg = linePresenter.validateNewChr(newName, listener);
				if (errMsg == null)
					alertDialog.dismiss();
				else
					etText.setError(errMsg);
			});
			Button btnCancel = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
			btnCancel.setTextColor(textColor);
		});

		// show it
		alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		alertDialog.show();
	}

	/**
	 * Asks how many lines to insert at position. The count starts at 1. Down never goes below 1,
	 * and up has no upper limit. OK parses the shown count and passes it to the presenter.
	 */
	void showInsertCountDialog(final int position) {
		FentavexUtil.instance.writeTrace("linesInsertCntDialog entered");
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		View dlgView = getLayoutInflater().inflate(R.layout.line_rec_insert_cnt_dialog, null);
		final TextView cntView = dlgView.findViewById(R.id.line_rec_insert_cnt_dialog_cnt);
		cntView.setText(String.valueOf(1));

		alertDialogBuilder
		  .setTitle(getString(R.string.line_rec_insert_cnt_dialog_title))
		  .setView(dlgView)
		  .setPositiveButton(R.string.btn_ok, (dialog, id) -> {
			  int lineCount = Integer.parseInt(cntView.getText().toString());
			  linePresenter.handleLinesInsert(position, lineCount);
		  })
		  .setNegativeButton(R.string.btn_cancel, null);

		// create alert dialog
		insertCountDialog = alertDialogBuilder.create();
		dlgView.findViewById(R.id.line_rec_insert_cnt_dialog_up).setOnClickListener(
		  view -> {
			  int cnt = Integer.parseInt(cntView.getText().toString()) + 1;
			  cntView.setText(String.valueOf(cnt));
		  });
		dlgView.findViewById(R.id.line_rec_insert_cnt_dialog_down).setOnClickListener(
		  view -> {
			  int cnt = Integer.parseInt(cntView.getText().toString()) - 1;
			  // Example: pressing down at 1 computes 0, which Math.max raises back to 1.
			  cntView.setText(String.valueOf(Math.max(cnt, 1)));
		  });
		ResourceResolver res = (ResourceResolver)ResourceProvider.instance;
		// Unlike the other dialogs, the background is set right after create rather than in the
		// show listener.
		insertCountDialog.getWindow().getDecorView().setBackgroundColor(
		  res.getThemeAttrColor(R.attr.dialog_bg_color));
		int textColor = res.getThemeAttrColor(R.attr.dialog_button_text_color);
		insertCountDialog.setOnShowListener(
		  dialog -> {
			  Button btnOk = insertCountDialog.getButton(AlertDialog.BUTTON_POSITIVE);
			  btnOk.setTextColor(textColor);
			  Button btnCancel = insertCountDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
			  btnCancel.setTextColor(textColor);
		  });
		// show it
		insertCountDialog.show();
	}

	@Override
	public void setSelectionEnabled(boolean enabled) {
		// The base class switches selection mode first, so the presenter sees the new state.
		super.setSelectionEnabled(enabled);
		linePresenter.handleSelectionModeChanged();
	}

	/**
	 * Rebuilds the drawer as a single scenes submenu; each item's id is its index n in the
	 * presenter's list, which navListener hands back.
	 */
	public void refreshNavMenu() {
		ArrayList<ScriptTypes.NamedValue> items = linePresenter.getNavItems();
		NavigationView nav = binding.navigation;
		Menu menu = nav.getMenu();
		menu.clear();
		SubMenu sceneMenu = menu.addSubMenu(getString(R.string.line_play_nav_scenes_title));
		for (int n = 0; n < items.size(); n++) {
			sceneMenu.add(0, n, 0, items.get(n).name);
		}
	}

	@Override
	public void showScriptDetailsDialog(int scriptId) {
		AppHelper.showScriptEditor(this, scriptId, scriptDetailsListener);
	}

	void openNavDrawer() {
		// Playback is paused before the drawer opens.
		linePresenter.handleBtnPause();
		binding.drawer.openDrawer(binding.navigation);
		refreshNavMenu();
	}

	@Override
	public void setButtonStates(boolean procurementEnabled, boolean playEnabled, boolean stopVisible,
								 boolean chrListEnabled, boolean in_rec, boolean navEnabled,
								 boolean menuEnabled, boolean selectionEnabled, boolean midScrollVisible) {
		// Every change is posted through postToDecorView. ctrlsView stays null until setChrButtons
		// first builds it, so play and list state are skipped until then. menuEnabled is stored
		// before invalidateOptionsMenu so that the later onPrepareOptionsMenu uses the new value.
		postToDecorView(() -> {
			binding.proInclude.button.setVisibility(procurementEnabled ? View.VISIBLE : View.GONE);

			if (ctrlsView != null) {
				ctrlsView.setPlayState(playEnabled, stopVisible);
				ctrlsView.setChrListEnabled(chrListEnabled);
			}
			setRecordLights(in_rec);
			binding.btnRecentre.setVisibility(midScrollVisible ? View.VISIBLE : View.GONE);
			binding.navigationMarker.setVisibility(navEnabled ? View.VISIBLE : View.GONE);
			// With navigation disabled, the drawer is locked closed so it cannot be swiped open.
			binding.drawer.setDrawerLockMode(navEnabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			this.menuEnabled = menuEnabled;
			invalidateOptionsMenu();
			this.selectionEnabled = selectionEnabled;
		});
	}

	@Override
	public void setItems(final ArrayList<ScriptTypes.LineInfo> lines) {
		// The adapter keeps the given list itself, which later updateItem and onItemMove calls
		// modify in place. The empty view is INVISIBLE rather than GONE when lines exist.
		postToDecorView(() -> {
			int visibility = (lines.size() == 0) ? View.VISIBLE : View.INVISIBLE;
			binding.empty.setVisibility(visibility);
			lineAdapter.setLines(lines);
			lineAdapter.notifyDataSetChanged();
		});
	}

	@Override
	public boolean onSelectionTouch(final ItemDetailsLookup.ItemDetails details, final MotionEvent event) {
		FentavexUtil.instance.writeTrace("onItemActivated Entered");
		int position = details.getPosition();
		Long rowId = (Long) details.getSelectionKey();
		// The footer's key is NO_ID (-1), so tapping it adds a line and tapping any other row
		// activates it; the touch is always consumed.
		if (rowId == -1) {
			linePresenter.handleBtnAdd();
		} else {
			linePresenter.onItemActivated(position);
		}
		return true;
	}

	@Override
	public void showAmplitude(final int amplitude) {
		postToDecorView(() -> binding.meter.setAmplitude(amplitude));
	}

	@Override
	int getMenuResId() {
		// If one line is selected, then assume a single line is being operated on
		int menuResId;
		// With exactly one row selected the single-line menu (new and edit) is used; with any
		// other count, the multiple menu is used.
		menuResId = recyclerView.selectionTracker.getSelection().size() == 1 ? R.menu.line_rec_action_bar_single :
		  R.menu.line_rec_action_bar_multiple;
		return menuResId;
	}

	@Override
	int getRowPosition(Long rowId) {
		// Linear search by line id; see findPosition for the not-found case.
		return lineAdapter.findPosition(rowId);
	}

	@Override
	public void setRenumberEnabled(boolean isVisible) {
		// The argument is unused; rebuilding the menu lets onPrepareOptionsMenu recompute the
		// renumber item from hasChanges.
		postToDecorView(this::supportInvalidateOptionsMenu);
	}

	@Override
	public boolean onItemMove(int srcPos, int dstPos) {
		FentavexUtil.instance.writeTrace("onItemMove from:" + srcPos + " to:" + dstPos);
		if (lineAdapter.isFooter(srcPos) || lineAdapter.isFooter(dstPos)) {
			FentavexUtil.instance.writeTrace("onItemMove Move (+) failed");
			return false;
		}

		if(srcPos < dstPos) {
			for (int n = srcPos; n < dstPos; n++) {
				Collections.swap(lineAdapter.lines, n, n + 1);
			}
		}
		else {
			for (int n = srcPos; n > dstPos; n--) {
				Collections.swap(lineAdapter.lines, n, n - 1);
			}
		}
		lineAdapter.notifyItemMoved(srcPos, dstPos);
		return true;
	}

	@Override
	public void showLinesAddDialog(final int position) {
		postToDecorView(() -> showInsertCountDialog(position));
	}

	@Override
	boolean onActionItemSelected(int actionId) {
		// Indexes are captured before the selection is cleared, since clearing would empty them.
		// New and edit act only when exactly one row is selected. Deleting recordings or lines
		// accepts any number of rows. Unhandled ids return false.
		int[] rows = getSelectedIndexes();
		linePresenter.clearSelection();
		if (rows.length == 1) {
			if (actionId == R.id.line_rec_new_line) {
				linePresenter.handleLinesAdd(rows[0]);
				linePresenter.clearSelection();
				return true;
			}
			if (actionId == R.id.line_rec_edit_line) {
				linePresenter.handleLineEdit(rows[0]);
				linePresenter.clearSelection();
				return true;
			}
		}
		if (actionId == R.id.line_rec_rec_delete) {
			linePresenter.handleRecsDelete(rows);
			return true;
		}
		if (actionId == R.id.line_rec_line_delete) {
			linePresenter.handleLinesDelete(rows);
			return true;
		}
		return false;
	}

	@Override
	public void setChrButtons(final ArrayList<ScriptTypes.LineSetting> items) {
		postToDecorView(() -> {
			// Add 1 for the New Character button
			int totalButtons = items.size() + 1;

			LinearLayout btnHolder = findViewById(R.id.chr_btn_holder);
			final int COLS = columnCount(btnHolder);
			// Balances rows and then fills them. Example: 6 characters give 7 slots; with 4
			// columns that is 2 rows of up to 4. Row 0 takes items 0 to 3, and row 1 takes items 4
			// and 5. The extra slot ends up holding ctrlsView in the last row.
			int rowCount = (int)Math.ceil(totalButtons * 1.0F / COLS);
			int btnsPerLine = (int)Math.ceil(totalButtons * 1.0F / rowCount);
			btnHolder.removeAllViews();

			chrButtons.clear();
			LinearLayout lineLast = null;
			for (int idx = 0; idx < rowCount; idx++) {
				LinearLayout line = (LinearLayout)getLayoutInflater().inflate(R.layout.line_rec_chr_btn_line, btnHolder, false);
				btnHolder.addView(line);
				for (int btn = idx * btnsPerLine; btn < Math.min(items.size(), (idx + 1) * btnsPerLine); btn++) {
					ScriptTypes.LineSetting item = items.get(btn);
					ChrButtonChr chrButtonChr = newChrButton(line, item);
					chrButtonChr.setChrState(item.enabled, item.inRec);
					line.addView(chrButtonChr);
					chrButtons.add(chrButtonChr);
				}
				lineLast = line;
			}
			// The row loop leaves lineLast null only if rowCount is 0.
			FentavexUtil.instance.require(lineLast != null, "lineLast is null");
			// Adds weight-1 spacers until one slot is left for the controls. Example: a last row
			// with 2 buttons and btnsPerLine 4 gets one spacer (2+1<4, then 3+1 stops).
			while (lineLast.getChildCount() + 1 < btnsPerLine) {
				View view = new View(this);
				view.setLayoutParams(new LinearLayout.LayoutParams(0, 0, 1));
				lineLast.addView(view);
			}
			// ctrlsView is inflated once and reused. On rebuild it is still a child of the old,
			// removed row and must be detached first, because a View can have only one parent.
			if (ctrlsView == null)
				ctrlsView = (ChrButtonCtrls)getLayoutInflater().inflate(R.layout.line_rec_chr_btn_ctrls, lineLast, false);
			else
				((ViewGroup)ctrlsView.getParent()).removeView(ctrlsView);
			lineLast.addView(ctrlsView);
		});
	}

	@Override
	public void onBackPressed() {
		FentavexUtil.instance.writeTrace("onBackPressed Entered");
		// Resets the speech synthesizer's callbackActive flag before leaving, then plays the
		// reverse slide animation.
		SpeechSynthesizer.callbackActive = 0;

		super.onBackPressed();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	public void onBtnChrClick(final View view) {
		// A tap reaches the presenter only if the microphone was already granted. A fresh grant
		// just shows a message, so the user taps again; denial does nothing.
		requestPermission(Manifest.permission.RECORD_AUDIO, new BaseActivity.PermissionCallback() {
			@Override
			public void onGranted() {
				showMessage(getString(R.string.main_permissions_microphone_success));
			}

			@Override
			public void onAlreadyGranted() {
				ChrButtonChr chrButtonChr = (ChrButtonChr)view;
				linePresenter.handleBtnChr(chrButtonChr.chrItem);
			}

			@Override
			public void onDenied() {
			}
		});
	}

	public void onBtnChrListClick(View view) {
		FentavexUtil.instance.writeTrace("onBtnChrListClick Entered");
		AppHelper.openChrList(this, scriptId, EditMode.Normal);
	}

	/**
	 * Down collapses the character buttons and up expands them; both states are persisted by
	 * setChrBtnsExpanded.
	 */
	public void onBtnExpandDownClick(View view) {
		setChrBtnsExpanded(false);
	}

	public void onBtnExpandUpClick(View view) {
		setChrBtnsExpanded(true);
	}

	public void onBtnPauseClick(View view) {
		linePresenter.handleBtnPause();
	}

	public void onBtnPlayClick(View view) {
		linePresenter.handleBtnPlay();
	}

	public void onBtnProClick(View view) {
		linePresenter.handleBtnPro();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		FentavexUtil.instance.writeTrace("onCreate entered");
		super.onCreate(savedInstanceState);

		MyApp.instance.launch();
		linePresenter = LineRecPresenter.instance;
		super.setController(linePresenter);
		binding = LineRecBinding.inflate(getLayoutInflater());
		Intent intent = getIntent();
		scriptId = AppHelper.instance.getRequiredIntExtra(intent, AppHelper.instance.objectIdKey);
		setContentView(binding.getRoot());
		setTitle(getString(R.string.line_rec_title));

		AppHelper.disablePermanentMenuKey(this);

		Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

		binding.volume.setMax(Math.round(ScriptTypes.MAX_SCALE));
		binding.volume.setSecondaryProgress(Math.round(ScriptTypes.DEFAULT_SCALE));
		binding.volume.setOnSeekBarChangeListener(seekListener);
		binding.meter.setAmplitudeMax(32767);

		lightOffDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.img_rec_light_off, null);
		lightStandbyDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.img_rec_light_standby, null);
		lightStandbyRecordDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.img_rec_light_standby_record, null);
		lightRecordDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.img_rec_light_record, null);

		recyclerView = binding.list;
		lineAdapter = new LineAdapter();
		recyclerView.setAdapter(lineAdapter);
		recyclerView.setSelectionPredicate(selectionPredicate);
		recyclerView.selectionTracker.addObserver(selectionListener);
		this.recyclerView.setInterfaceDelegate(this);
		this.recyclerView.addOnScrollListener(scrollListener);

		// Enables animation of size changes, so collapsing or expanding the character buttons
		// animates.
		binding.screen.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
		binding.drawer.addDrawerListener(drawerListener);
		binding.navigation.setNavigationItemSelectedListener(navListener);

		setChrBtnsExpanded(isChrBtnsVisible());

		MyApp.instance.initTts(this, speech -> {
			if (speech == null)
				finish();
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.line_rec, menu);
		getMenuInflater().inflate(R.menu.share, menu);
		getMenuInflater().inflate(R.menu.help, menu);

		updateExportMenuTitles(menu);

		supportInvalidateOptionsMenu();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		linePresenter.handleBtnPause();

		// Handle item selection
		int id = item.getItemId();

		if (id == R.id.menu_settings) {
			FentavexUtil.instance.writeTrace("onOptionsItemSelected Settings");
			startActivity(new Intent(this, SettingsActivity.class));
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
			return true;
		}
		if (id == R.id.menu_renumber) {
			linePresenter.handleRenumber();
			return true;
		}
		if (id == R.id.menu_chr_list) {
			FentavexUtil.instance.writeTrace("chrList");
			FentavexUtil.instance.logOptionsMenu("chrList");
			AppHelper.openChrList(this, scriptId, EditMode.Normal);
			return true;
		}
		if (id == R.id.menu_script_edit) {
			FentavexUtil.instance.writeTrace("scriptEdit");
			FentavexUtil.instance.logOptionsMenu("scriptEdit");
			linePresenter.handleScriptDetailsEdit(scriptId);
			return true;
		}
		if (id == MenuHelper.undoMenuId) {
			// The presenter receives the item's group id plus one, so group 0 becomes 1.
			int groupId = item.getGroupId() + 1;
			linePresenter.handleUndo(groupId);
			return true;
		}
		if (id == MenuHelper.redoMenuId) {
			int groupId = item.getGroupId() + 1;
			linePresenter.handleRedo(groupId);
			return true;
		}
		if (id == R.id.menu_export_script) {
			return false;  // Header menu item that opens submenu
		}
		if (id == R.id.menu_export_script_txt) {
			linePresenter.exportScript(scriptId, ScriptExporter.Format.txt);
			return true;
		}
		if (id == R.id.menu_export_script_rhr) {
			linePresenter.exportScript(scriptId, ScriptExporter.Format.rhrV2);
			return true;
		}
		if (id == R.id.menu_export_script_rhr_old) {
			linePresenter.exportScript(scriptId, ScriptExporter.Format.rhrV1);
			return true;
		}
		if (id == R.id.menu_export_script_help) {
			AppHelper.showAlertDialog(this, getString(R.string.menu_export_script_help),
			  getString(R.string.export_script_help), getString(R.string.btn_ok), null);
			return true;
		}
		if (id == android.R.id.home) {
			// Up first clears an active selection and leaves the screen only when nothing is
			// selected.
			if (linePresenter.hasSelection())
				linePresenter.clearSelection();
			else
				onBackPressed();
			return true;
		}
		if (HelpDialog.handleMenuItem(this, item))
			return true;

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		FentavexUtil.instance.writeTrace("onPause Entered");
		int currentPos = recyclerView.layoutManager.findFirstVisibleItemPosition();
		int currentPosY = 0;
		View view = recyclerView.layoutManager.getChildAt(0);
		if (view != null)
			currentPosY = view.getTop();

		linePresenter.handlePause(currentPos, currentPosY);

		if (textSizeChanged) {
			AppPreferences.instance.putInt(ResourceProvider.instance.getString3(R.string.pref_linePlayTextSize_key),
			  Math.round(textSize));
			textSizeChanged = false;
		}

		linePresenter.detach();
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		if (!menuEnabled) {
			for (int n = 0; n < menu.size(); n++)
				menu.getItem(n).setEnabled(false);
			return true;
		}
		UndoStack undo = linePresenter.getUndoStack();
		if (undo != null) {
			MenuItem menuItemUndo = menu.findItem(R.id.menu_undo);
			MenuItem menuItemRedo = menu.findItem(R.id.menu_redo);
			MenuHelper.updateUndoRedoMenus(undo, menuItemUndo, menuItemRedo);
		}

		menu.findItem(R.id.menu_renumber).setEnabled(linePresenter.hasChanges());
		return true;
	}

	public void onRecentreOnClick(final View v) {
		linePresenter.handleBtnRecenter();
	}

	@Override
	protected void onResume() {
		FentavexUtil.instance.writeTrace("onResume Entered");
		super.onResume();

		// Set playback text size
		PreferencesAndroid prefs = (PreferencesAndroid)AppPreferences.instance;
		applyTextSize(prefs.getIntOr(ResourceProvider.instance.getString3(
		  R.string.pref_linePlayTextSize_key), 15));
		textSizeChanged = false;

		binding.empty.setVisibility(View.GONE);

		// If requestAudioFocus has failed, then abort
		if (!SpeechSynthesizer.current.requestAudioFocus()) {
			String dialogMsg = getString(R.string.script_player_dialog_init_failed);
			FentavexUtil.instance.writeLog(FentavexUtil.LogLevel.WARNING, "LineRecActivity.onResume Did not obtain audio focus");
			AppHelper.showAlertDialog(this, getString(R.string.line_rec_title),
			  dialogMsg, getString(R.string.btn_ok), (dialog, id) -> finish());
		}

		linePresenter.attach(this, scriptId);
	}

	@Override
	public void onStart() {
		super.onStart();
		AppHelper.trackScreenView(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		AppHelper.logScreenName(this);
	}

	@Override
	public void onRecordingStopped() {
		postToDecorView(() -> setRecordLights(false));
	}

	public void toggleDisplayChrBtns(View view) {
		setChrBtnsExpanded(!isChrBtnsVisible());
	}

	public void vNavMarkerOnClick(View view) {
		FentavexUtil.instance.writeTrace("vNavMarkerOnClick Entered");
		openNavDrawer();
	}

	void setChrBtnsExpanded(boolean show) {
		// A height of 0 collapses the holder, and WRAP_CONTENT restores it; only one of the two
		// expand arrows is visible at a time.
		binding.chrBtnHolder.getLayoutParams().height = show ? LinearLayout.LayoutParams.WRAP_CONTENT : 0;
		binding.expandDown.setVisibility(show ? View.VISIBLE : View.GONE);
		binding.expandUp.setVisibility(show ? View.GONE : View.VISIBLE);
		AppPreferences.instance.putBoolean(getString(R.string.pref_lineRecChrBtnsVisible_key), show);
	}

// region Classes

	public static class LineEditText extends AppCompatEditText {

		public AlertDialog dialog;
		public int lineIndex;
		final LineRecActivity activity;

		/**
		 * The context must be a LineRecActivity, because the cast feeds the watcher's calls to
		 * splitLine.
		 */
		public LineEditText(Context context, AttributeSet attrs) {
			super(context, attrs);
			this.addTextChangedListener(newlineWatcher);
			activity = (LineRecActivity)context;
		}

		/**
		 * Reacts only when exactly one newline character is inserted with the caret past index 1.
		 * A newline after another newline triggers splitLine. Example: typing Enter after "ab"
		 * sees 'b' before it and shows a hint; a second Enter sees '\n' and splits.
		 */
		final TextWatcher newlineWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (count != 1 || s.charAt(start) != '\n' || getSelectionStart() <= 1)
					return;

				if (s.charAt(start - 1) == '\n') {
					activity.splitLine(LineEditText.this);
				} else {
					AppHelper.showHintIfNeeded(activity, activity.getResources().getInteger(R.integer.hint_no_split_line));
				}
			}

			@Override
			public void afterTextChanged(Editable s) { }
		};
	}

	public static class ChrButtonChr extends AutoHeightLayout {

		public ChrButtonChr(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		/**
		 * Chooses one of four lights. Recording and enabled uses standby-record, and recording but
		 * disabled uses record. Not recording and enabled uses standby; otherwise the off light is
		 * used. Disabled buttons also fade their name to half opacity.
		 */
		public void setChrState(boolean enabled, boolean in_rec) {
			ImageView imgView = findViewById(R.id.line_rec_btn_chr_img);
			TextView textView = getTextView();

			this.setEnabled(enabled);
            Drawable drawable = in_rec ?
                    (enabled ? lightStandbyRecordDrawable : lightRecordDrawable) :
                    (enabled ? lightStandbyDrawable : lightOffDrawable);
            imgView.setImageDrawable(drawable);
			textView.setAlpha(this.isEnabled() ? 1f : 0.5f);
		}

		public TextView getTextView() {
			return findViewById(R.id.line_rec_btn_chr_text);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// The base onMeasure has already fixed the height to the desired value, so the image
			// becomes a square half that height on the next layout pass.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			int height = getMeasuredHeight();
			ImageView btnChrImg = findViewById(R.id.line_rec_btn_chr_img);
			btnChrImg.getLayoutParams().height = height / 2;
			btnChrImg.getLayoutParams().width = height / 2;
		}

		/**
		 * Keeps the item so onBtnChrClick can pass it to the presenter.
		 */
		public void setItem(ScriptTypes.LineSetting item) {
			chrItem = item;
			TextView chrTextView = getTextView();
			chrTextView.setText(item.name);
		}

		public ScriptTypes.LineSetting chrItem;
	}

	public static class AutoHeightLayout extends LinearLayout {

		public AutoHeightLayout(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		/**
		 * Returns the smaller of 80dp and 14 percent of the screen's shorter side. Example: a
		 * 1080-pixel-wide screen gives 1080*14/100 = 151, used if 80dp is larger. The context must
		 * be an Activity.
		 */
		int getDesiredHeight() {
			Point screenSize = AppHelper.getDisplaySize((Activity) getContext());
			int minDim = Math.min(screenSize.x, screenSize.y);
			return Math.round(Math.min(AppHelper.dpToPx(80), minDim * 14 / 100));
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Keeps the measured width but forces the height, so every character and control row
			// has the same height.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			int desiredHeight = getDesiredHeight();
			setMeasuredDimension(getMeasuredWidth(), desiredHeight);
		}
	}

	public static class ChrButtonCtrls extends AutoHeightLayout {

		public ChrButtonCtrls(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		/**
		 * Play and stop are never visible together; the enabled flag applies only to play.
		 */
		public void setPlayState(boolean enabled, boolean stopState) {
			ImageButton playBtn = findViewById(R.id.btn_play);
			ImageButton stopBtn = findViewById(R.id.btn_stop);

			playBtn.setVisibility(stopState ? View.GONE : View.VISIBLE);
			playBtn.setEnabled(enabled);
			stopBtn.setVisibility(stopState ? View.VISIBLE : View.GONE);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Play, stop and character-list buttons are sized as squares matching the row's
			// measured height.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			int height = getMeasuredHeight();
			ImageButton playBtn = findViewById(R.id.btn_play);
			playBtn.getLayoutParams().height = height;
			playBtn.getLayoutParams().width = height;
			ImageButton stopBtn = findViewById(R.id.btn_stop);
			stopBtn.getLayoutParams().height = height;
			stopBtn.getLayoutParams().width = height;
			ImageButton chrListBtn = findViewById(R.id.line_rec_btn_chr_list);
			chrListBtn.getLayoutParams().height = height;
			chrListBtn.getLayoutParams().width = height;
		}

		public void setChrListEnabled(boolean enabled) {
			ImageButton chrListBtn = findViewById(R.id.line_rec_btn_chr_list);
			chrListBtn.setEnabled(enabled);
		}
	}

	final class ChrSpinnerAdapter extends ArrayAdapter<ScriptTypes.IdText> {
		ChrSpinnerAdapter(Context context, int resource, ScriptTypes.IdText[] items) {
			super(context, resource, items);
		}

		/**
		 * The dropdown uses the same row view, and each call inflates a fresh view without reusing
		 * convertView.
		 */
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			return getView(position, convertView, parent);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View result = getLayoutInflater()
			  .inflate(R.layout.line_rec_edit_dialog_chr_item, parent, false);
			TextView chrName = result.findViewById(R.id.line_rec_edit_dialog_chr_name);
			ScriptTypes.IdText item = getItem(position);
			// Items with id 997 show ScriptDb.DEFAULT_NAME_997 instead of their own text.
			if (item.id == 997)
				chrName.setText(ScriptDb.DEFAULT_NAME_997);
			else
				chrName.setText(item.text);
			return result;
		}
	}

	/**
	 * Adapter over the presenter's line list with stable ids taken from each line's id. One extra
	 * footer row follows the last line, so the count is the number of lines plus one, or 0 while
	 * lines is still null.
	 */
	public final class LineAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		ArrayList<ScriptTypes.LineInfo> lines;

		LineAdapter() {
			setHasStableIds(true);
		}

		// The footer row follows the last line
		boolean isFooter(int position) {
			// The footer is the position equal to lines.size(), reported as view type 2.
			return this.getItemViewType(position) == 2;
		}

		public void setLines(ArrayList<ScriptTypes.LineInfo> lines) {
			this.lines = lines;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			if (viewType != 2) {
				LineRecItemBinding binding = LineRecItemBinding.inflate(getLayoutInflater(), parent, false);
				return new LineHolder(binding);
			}
			ListFooterBtnNewBinding bindingFtr = ListFooterBtnNewBinding.inflate(getLayoutInflater(), parent, false);
			return new FooterHolder(bindingFtr);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			if (holder instanceof LineHolder)
				((LineHolder)holder).bind(position);
			else if (holder instanceof FooterHolder)
				((FooterHolder)holder).bind();
			else
				FentavexUtil.instance.fail("Unexpected ViewHolder Class");
		}

		@Override
		public long getItemId(int position) {
			// The footer has no stable id, which is what lets selectionPredicate and
			// onSelectionTouch recognise it by key.
			if (isFooter(position))
				return RecyclerView.NO_ID;
			return lines.get(position).id;
		}

		@Override
		public int getItemViewType(int position) {
			return position == lines.size() ? 2 : 1;
		}

		@Override
		public int getItemCount() {
            return lines == null ? 0 : lines.size() + 1;
		}

		/**
		 * Returns the first position whose line id matches; when none matches, fail is called and
		 * 0 is returned.
		 */
		int findPosition(Long itemId) {
			for (int n = 0; n < lines.size(); n++)
				if (lines.get(n).id == itemId)
					return n;
			FentavexUtil.instance.fail("itemId:" + itemId + " not found");
			return 0;
		}

		public class LineHolder extends SwipeMenuCallback.MenuViewHolder {

			LineHolder(LineRecItemBinding binding) {
				super(binding.getRoot());
				this.binding = binding;
				// Pressing the handle starts a drag immediately; returning false lets the touch
				// continue to other handlers.
				binding.dragHandle.setOnTouchListener((view, motionEvent) -> {
					switch (motionEvent.getActionMasked()) {
						case MotionEvent.ACTION_DOWN:
							recyclerView.itemTouchHelper.startDrag(this);
							break;
					}
					return false;
				});
			}

			LineRecItemBinding binding;

			@Override
			int getSwipeMovementFlags(RecyclerView recyclerView) {
				// Dragging up and down is always allowed. A left swipe is allowed only with a
				// right menu, and a right swipe only with a left menu.
				return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN,
				  (rightMenu != null ? ItemTouchHelper.LEFT : 0) | (leftMenu != null ? ItemTouchHelper.RIGHT : 0));
			}

			/**
			 * Holders are recycled, so every text view is hidden and the margins are reset before
			 * the line type reveals one view. Normal lines get an indent. Indented lines are
			 * pushed in from the start; other lines are held back from the end. The tag lets
			 * applyTextSize find this holder.
			 */
			void bind(int position) {
				FentavexUtil.instance.require(position < lines.size(), "position:" + position + " >= lines.size():" + lines.size());
				ScriptTypes.LineInfo lineItem = lines.get(position);
				itemView.setVisibility(View.VISIBLE);
				itemView.setTag(this);

				binding.lineBox.setSelected(recyclerView.selectionTracker.isSelected(getItemId()));
				binding.lineBox.setBackground(new ListItemStateDrawable(LineRecActivity.this, lineItem.fillColor, lineItem.borderColor));
				binding.sceneName.setVisibility(View.GONE);
				binding.notes.setVisibility(View.GONE);
				binding.chrName.setVisibility(View.GONE);
				binding.line.setVisibility(View.GONE);
				binding.recIndicator.setVisibility(lineItem.hasRecording ? View.VISIBLE : View.INVISIBLE);

				ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams)binding.lineBox.getLayoutParams();
				marginParams.setMarginStart(0);
				marginParams.setMarginEnd(10);

				switch (lineItem.type) {
					case SCENE:
						binding.sceneName.setVisibility(View.VISIBLE);
						binding.sceneName.setTextSize(textSize);
						binding.sceneName.setTextColor(lineItem.textColor);
						binding.sceneName.setText(lineItem.text);
						break;
					case NOTES:
						binding.notes.setVisibility(View.VISIBLE);
						binding.notes.setTextSize(textSize);
						binding.notes.setTextColor(lineItem.textColor);
						binding.notes.setText(lineItem.text);
						break;
					case NORMAL:
						binding.chrName.setVisibility(View.VISIBLE);
						binding.chrName.setTextSize(textSize);
						binding.chrName.setTextColor(lineItem.chrColor);
						binding.chrName.setText(lineItem.chrName);

						binding.line.setVisibility(View.VISIBLE);
						binding.line.setTextSize(textSize);
						binding.line.setTextColor(lineItem.textColor);
						binding.line.setText(lineItem.text, TextView.BufferType.SPANNABLE);
						AppHelper appHelper = AppHelper.instance;
						appHelper.highlightEmbeddedNotes(binding.line, lineItem.indented);

						int indent = (int)getResources().getDimension(R.dimen.line_box_indent);
						if (lineItem.indented) {
							marginParams.setMarginStart(indent);
							binding.line.setTypeface(null, Typeface.NORMAL);
						} else {
							marginParams.setMarginEnd(indent);
							binding.line.setTypeface(null, Typeface.NORMAL);
						}
						binding.lineBox.setLayoutParams(marginParams);
						binding.lineBox.requestLayout();
						break;
					default:
						break;
				}
				// The drag handle appears only outside selection mode and only on the row whose
				// position equals selectedRow.
				boolean showDragHandle = !recyclerView.isSelectionActive() && selectedRow != null && selectedRow == getAdapterPosition();
				binding.dragHandle.setVisibility(!showDragHandle ? View.GONE : View.VISIBLE);
			}
		}

		class FooterHolder extends SwipeMenuCallback.MenuViewHolder {

			FooterHolder(ListFooterBtnNewBinding binding) {
				super(binding.getRoot());
			}

			/**
			 * Nothing to bind; a tap on the footer is handled by onSelectionTouch through its
			 * NO_ID key.
			 */
			void bind() {
			}
		}
	}
//endregion
}
