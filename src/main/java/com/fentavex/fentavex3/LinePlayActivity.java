/*
 * Shows a script's lines in a list and plays them through the shared LinePlayPresenter, which
 * calls back through setItems, setButtonStates, showBigButtonDialog and showScriptDetails to
 * update the screen. onCreate binds the media service, builds the list and buttons, and starts
 * TTS; if TTS comes back null, the screen closes. onResume restores the text size and attaches the
 * presenter. onPause saves the scroll position and any changed text size, then detaches it. Screen
 * buttons, menu items, the scene drawer, row taps and media session callbacks all forward to the
 * presenter, and menu choices, the drawer and back navigation pause playback first.
 */
package com.fentavex.fentavex3;

import androidx.recyclerview.selection.ItemDetailsLookup;

import android.animation.LayoutTransition;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.script.AppPreferences;
import app.script.EditMode;
import app.script.LineItem;
import app.script.LinePlayPresenter;
import app.script.LineView;
import app.script.ListItem;
import app.script.FentavexUtil;
import app.script.ResourceProvider;
import app.script.ScriptExporter;
import app.script.ScriptView;
import app.core.PreferencesAndroid;
import app.view.binding.LinePlayBinding;
import app.view.binding.LinePlayItemBinding;

import com.google.android.material.navigation.NavigationView;
import com.fentavex.fentavex3free.R;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Plays through a script line by line, speaking the lines using TTS.
 */
public class LinePlayActivity extends MultiSelectActivity
        implements MyRecyclerView.ScaleListener, MyRecyclerView.SelectionTouchListener, LineView {

    /**
     * Set in onCreate to LinePlayPresenter.instance and also handed to the base class; every user
     * action and media callback in this class goes through it.
     */
    public ScriptView linePresenter;

    @Override
    int getMenuResId() {
        return 0;
    }

    /**
     * Reports every action item as not handled.
     */
    @Override
    boolean onActionItemSelected(int actionItemId) {
        return false;
    }
    public LineAdapter adapter;
    LinePlayBinding binding;
    /**
     * Read from the launch intent in onCreate, then passed to attach, the character list, the
     * editor, line recording and every export.
     */
    private int scriptId;
    /**
     * Current text size in the TextView default unit (sp), kept within 10..35 by applyTextSize and
     * applied to rows in bind.
     */
    float textSize;
    /**
     * Set when applyTextSize really changes the size. onResume clears it after loading the stored
     * value, so onPause writes the preference only after a pinch.
     */
    boolean textSizeChanged;

    private void showCurrentLine() {
        // Reads the header text for the first visible row; called from onScrolled while the
        // recentre button is showing.
        int position = recyclerView.layoutManager.findFirstVisibleItemPosition();
        String text = linePresenter.getHeaderText(position);
        binding.sceneNameHeader.setText(text);
    }

    private void applyTextSize(float newSize){
        // Clamps the requested size, so 40 becomes 35 and 8 becomes 10. A result equal to the
        // current size returns at once, so pinching further at a limit does no work and sets no
        // flag.
        float size = Math.max(10, Math.min(newSize, 35));
        if (size == textSize) return;

        textSize = size;
        textSizeChanged = true;

        // not really the scene name - it is the current line
        binding.sceneNameHeader.setTextSize(size);

        // Rows already on screen are not rebound, so their text views are resized here directly;
        // rows bound later pick up textSize in bind.
        int childCount = recyclerView.getChildCount();
        for(int i=0;i< childCount; i++){
            ViewGroup vr = (ViewGroup)recyclerView.getChildAt(i);
            // Rows are found through the tag that bind sets to the holder, and children without
            // that tag are skipped.
            if (vr != null && vr.getTag() instanceof LineAdapter.LineViewHolder){
                LineAdapter.LineViewHolder holder = (LineAdapter.LineViewHolder) vr.getTag();
                holder.binding.sceneName.setTextSize(textSize);
                holder.binding.notes.setTextSize(textSize);
                holder.binding.chrName.setTextSize(textSize);
                holder.binding.line.setTextSize(textSize);
            }
        }
    }

    /**
     * Listener for text size change (font size)
     */
    @Override
    public void onPinchScale(float scale) {
        // Halves the pinch's distance from 1, so text grows more slowly than the fingers move: a
        // scale of 1.2 gives 1.1, turning size 20 into 22, and 0.8 gives 0.9, turning 20 into 18.
        float sc = (scale-1)/2 + 1;  // change this number to increase response (steepness of line)
        applyTextSize(textSize*sc);
    }

    @Override
    public void showScriptDetails(int scriptId) {
        // Both callbacks in ignoreEditsListener do nothing, so edits made in the editor are not reported
        // back here.
        AppHelper.showScriptEditor(this, scriptId, ignoreEditsListener);

    }

    @Override
    public void setButtonStates(
                boolean canPlay
                , boolean isPlaying
                , boolean promptVisible
                , boolean canPause
                , boolean canPlayPrev
                , boolean canPlayNext
                , boolean bigButtons
                , boolean canShowNav
                , boolean recentreVisible
    ) {
        // All view changes are posted to the decor view so they run on the UI thread, whatever
        // thread the presenter calls from.
        postToDecorView(() -> {
            // Of the four play and stop buttons, exactly one is visible: isPlaying picks stop over
            // play and bigButtons picks the big version, so playing in big mode shows only
            // btnStopBig.
            binding.btnPlay.setVisibility((!isPlaying && !bigButtons) ? View.VISIBLE : View.GONE);
            binding.btnPlayBig.setVisibility((!isPlaying && bigButtons) ? View.VISIBLE : View.GONE);
            binding.btnPlay.setEnabled(canPlay);
            binding.btnPlayBig.setEnabled(canPlay);
            binding.btnStop.setVisibility((isPlaying && !bigButtons) ? View.VISIBLE : View.GONE);
            binding.btnStopBig.setVisibility((isPlaying && bigButtons) ? View.VISIBLE : View.GONE);
            binding.btnStop.setEnabled(isPlaying);
            binding.btnStopBig.setEnabled(isPlaying);

            // The prompt button has no big version, so it is hidden in big button mode even when
            // promptVisible is true.
            binding.btnPrompt.setVisibility((promptVisible && !bigButtons) ? View.VISIBLE : View.GONE);
            binding.btnPrompt.setEnabled(canPause);
            binding.btnPrevTrack.setEnabled(canPlayPrev);
            binding.btnNextTrack.setEnabled(canPlayNext);

            binding.btnRecentre.setVisibility(recentreVisible ? View.VISIBLE : View.GONE);
            binding.navigationMarker.setVisibility(canShowNav?View.VISIBLE:View.GONE);
            // Without navigation the drawer is locked closed, so it cannot be swiped open either.
            binding.drawer.setDrawerLockMode(canShowNav?DrawerLayout.LOCK_MODE_UNLOCKED:DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            // The service may not be bound yet; onServiceConnected calls updateButtonStates on the
            // presenter once it is.
            if (mediaService != null) {
                // The session always advertises play, pause, stop, next and previous, with
                // position 0 and speed 1; only the playing or paused state changes between calls.
                mediaService.updatePlayback(getTitle().toString(), new PlaybackStateCompat.Builder()
                        .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_STOP
                                | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
                        .setState(isPlaying ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED, 0, 1).build());
                // Foreground is started only while playing; nothing in this method ends it when
                // playback pauses.
                if (isPlaying) mediaService.startPlaybackForeground();
            }
        });
    }

    /**
     * clicked follows the checkbox state. Yes passes true and No passes false to enterBigButtonMode along
     * with that flag; Cancel calls nothing.
     */
    @Override
    public void showBigButtonDialog() {
        postToDecorView(() -> {
            // Holds the checkbox state across the listener lambdas; it starts false, matching the
            // Boolean.FALSE initial state passed to the dialog.
            AtomicBoolean clicked = new AtomicBoolean(false);
            AppHelper.showCheckboxThreeButtonDialog(this,
                    getString(R.string.line_play_big_button_settings_title)
                    , getString(R.string.line_play_big_button_settings_desc)
                    , getString(R.string.line_play_big_button_checkbox)
                    , Boolean.FALSE
                    , (v, b) -> clicked.set(b)
                    , getString(R.string.btn_yes)
                    , (dialogInterface, i) -> linePresenter.enterBigButtonMode(true, clicked.get())
                    , getString(R.string.btn_cancel)
                    , null
                    , getString(R.string.btn_no)
                    , (dialogInterface, i) -> linePresenter.enterBigButtonMode(false, clicked.get())
            );
        });
    }

    @Override
    public void setItems(ArrayList<LineItem> items){
        postToDecorView(() -> {
                // The empty message shows only for a list with no items; otherwise it is made
                // invisible but keeps its place in the layout.
                int visibility = (items.size() == 0) ? View.VISIBLE : View.INVISIBLE;
                binding.empty.setVisibility(visibility);
                // The adapter keeps this list reference itself, and notifyDataSetChanged then
                // rebinds every row.
                adapter.setLines(items);
                adapter.notifyDataSetChanged();
        });
    }

    @Override
    int getRowPosition(Long itemId) {
        // Maps a selection key back to its row through a linear search of the adapter's lines.
        return adapter.findPositionById(itemId);
    }

    @Override
    public boolean onSelectionTouch(ItemDetailsLookup.ItemDetails selectionDetail, MotionEvent e) {
        // The touched row is passed to the presenter by position, and true is returned to report
        // the touch handled.
        linePresenter.onItemActivated(selectionDetail.getPosition());
        return true;
    }

    @Override
    public void onBackPressed(){
        FentavexUtil.instance.writeTrace("onBackPressed Entered");
        // Pauses playback before leaving, then plays the reverse slide animation.
        linePresenter.onPauseClick();
        super.onBackPressed();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        FentavexUtil.instance.writeTrace("onCreate Entered");
        super.onCreate(savedInstanceState);
        // MyApp is launched before LinePlayPresenter.instance is read.
        MyApp.instance.launch();
        linePresenter = LinePlayPresenter.instance;
        super.setController(linePresenter);
        // Binding completes asynchronously: mediaService stays null until onServiceConnected, and
        // onDestroy unbinds it.
        bindService(new Intent(this, MediaBrowserService.class), mediaConnection, BIND_AUTO_CREATE);

        binding = LinePlayBinding.inflate(getLayoutInflater());

        // intents are used to pass objects to this activity
        Intent intent = getIntent();
        // The script id is required and must be in the intent under objectIdKey.
        scriptId = AppHelper.instance.getRequiredIntExtra(intent, AppHelper.instance.objectIdKey);

        setContentView(binding.getRoot());
        this.setTitle(getString(R.string.line_play_title));

        AppHelper.disablePermanentMenuKey(this);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        // recyclerView is inherited; showCurrentLine, applyTextSize and onPause read its layout
        // manager and children.
        recyclerView = binding.list;
        adapter = new LineAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.setInterfaceDelegate(this);
        recyclerView.addOnScrollListener(scrollListener);
        // Animates size changes inside the screen layout, such as buttons swapping or the header
        // appearing.
        binding.screen.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        binding.drawer.addDrawerListener(drawerListener);
        binding.navigation.setNavigationItemSelectedListener(navListener);
        // Button sizes are set from the display size before the first layout.
        resizeButtons();


        // When no TTS engine is available the callback receives null and the screen closes, since
        // lines cannot be spoken.
        MyApp.instance.initTts(this, tts -> {
            if (tts == null) {
                FentavexUtil.instance.writeLog(FentavexUtil.LogLevel.WARNING, "LinePlayActivity TTS Null");
                finish();
            }
        });
    }

    /**
     * Holds the list given by setLines and binds each row according to its LineItem type.
     */
    public final class LineAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        ArrayList<LineItem> lines;

        LineAdapter() {
            super();
            this.setHasStableIds(true);  // rows are identified by their item id
        }

        /**
         * Required to map item to index
         */
        @Override
        public long getItemId(int position) {
            // Stable ids come from each LineItem's id, so rows keep their identity across
            // notifyDataSetChanged.
            return lines.get(position).id;
        }

        /**
         * Linear search by id; when the id is missing, it reports through fail and falls back to
         * row 0.
         */
        int findPositionById(Long itemId) {
            for(int i=0; i< lines.size(); i++){
                if (lines.get(i).id == itemId) {
                    return i;
                }
            }
            FentavexUtil.instance.fail("itemId:" + itemId + " not found");
            return 0;
        }

        /**
         * Returns the same view type for every row
         * @param position index position in this list
         * @return 1 for data view
         */
        @Override
        public int getItemViewType(int position) {
            return 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = getLayoutInflater();
            LinePlayItemBinding binding = LinePlayItemBinding.inflate(layoutInflater, parent, false);
            return new LineViewHolder(binding);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            ((LineViewHolder)holder).bind(position);
        }

        @Override
        public int getItemCount() {
            // Zero rows until setLines has been called.
            return lines==null?0:lines.size();
        }

        public void setLines(ArrayList<LineItem> lines) {
            this.lines = lines;
        }

        /*
        append extra line separators to the line text, depending on the repeat count and the list width
         */
        private void appendLineSeparators(LineViewHolder holder, LineItem note){
            if (note.repeatCount == null) return;

            // Width is measured in units of 600 px. A 1200 px list gives scale 2, so a repeat
            // count of 5 gives ceil(2.5) = 3 lines and two separators are appended.
            float SCALE = 600;

            float scale = (float) recyclerView.getWidth() / SCALE;
            // At least one line, so a repeat count of 0 adds nothing. Before layout the width is
            // 0, the division gives infinity and the cast yields Integer.MAX_VALUE, which the next
            // line cuts to 4.
            int maxRepeat = Math.max(1, (int)Math.ceil(note.repeatCount / scale));
            int max = Math.min(4, maxRepeat);  // never more than 4
            if (max > 1) {
                // Starts at 2 because the text itself is the first line; each pass appends one
                // separator to the text already set.
                for (int i = 2; i <= max; i++) {
                    holder.binding.line.setText(holder.binding.line.getText() + FentavexUtil.lineSeparator);
                }
            }
        }

        /**
         * Each holder owns its own background drawable, recoloured on every bind so recycled rows
         * take the new note's colours.
         */
        class LineViewHolder extends SwipeMenuCallback.MenuViewHolder {

            LinePlayItemBinding binding;
            LineBoxDrawable lineBackground;

            LineViewHolder(LinePlayItemBinding linePlayItemBinding) {
                super(linePlayItemBinding.getRoot());
                lineBackground = new LineBoxDrawable(LinePlayActivity.this);
                this.binding = linePlayItemBinding;
            }

            void bind(int position){
                // Checks that the position is inside the current list before reading it.
                FentavexUtil.instance.require(position < lines.size(), "position:" + position + " >= lines.size():" + lines.size());
                LineItem note = lines.get(position);

                View view = itemView;
                view.setVisibility(View.VISIBLE);
                // The tag lets applyTextSize find this holder from the row view.
                view.setTag(this);

                lineBackground.applyColors(note.fillColor, note.outlineColor);
                binding.lineBox.setBackground(lineBackground);

                // hide all fields and then display the one(s) used for this note type
                binding.sceneName.setVisibility(View.GONE);
                binding.notes.setVisibility(View.GONE);
                binding.chrName.setVisibility(View.GONE);
                binding.line.setVisibility(View.GONE);
                // Margins are reset on every bind because holders are recycled; without this, a
                // row would keep the indent of the note it showed last.
                ViewGroup.MarginLayoutParams lineMargins = (ViewGroup.MarginLayoutParams) binding.lineBox.getLayoutParams();
                lineMargins.setMarginStart(0);
                lineMargins.setMarginEnd(0);
                // Only SCENE, NOTES and NORMAL set a field visible; any other type leaves the row
                // with only its background.
                switch (note.type) {
                    case SCENE:
                        binding.sceneName.setVisibility(View.VISIBLE);
                        binding.sceneName.setTextSize(textSize);
                        binding.sceneName.setTextColor(note.textColor);
                        binding.sceneName.setText(note.text);
                        break;
                    case NOTES:
                        binding.notes.setVisibility(View.VISIBLE);
                        binding.notes.setTextSize(textSize);
                        binding.notes.setTextColor(note.textColor);
                        binding.notes.setText(note.text);
                        break;
                    case NORMAL:
                        binding.chrName.setVisibility(View.VISIBLE);
                        binding.chrName.setTextSize(textSize);
                        binding.chrName.setTextColor(note.chrColor);
                        binding.chrName.setText(note.chrName);

                        binding.line.setVisibility(View.VISIBLE);
                        binding.line.setTextSize(textSize);
                        binding.line.setTextColor(note.textColor);
                        // A SPANNABLE buffer lets the following highlight call style parts of the
                        // text in place.
                        binding.line.setText(note.text, TextView.BufferType.SPANNABLE);
                        AppHelper.instance.highlightEmbeddedNotes(binding.line, note.indented);
                        appendLineSeparators(this, note);
                        int indent = (int) LinePlayActivity.this.getResources().getDimension(R.dimen.line_box_indent);
                        // Indented lines are pushed right by line_box_indent and other lines give
                        // up the same amount on the right, so the two kinds sit on opposite sides.
                        if (note.indented){
                            lineMargins.setMarginStart(indent);
                            binding.line.setTypeface(null, Typeface.NORMAL);
                        }
                        else {
                            lineMargins.setMarginEnd(indent);
                            binding.line.setTypeface(null, Typeface.NORMAL);
                        }
                        // The changed margins are written back and a new layout is requested so
                        // the box moves.
                        binding.lineBox.setLayoutParams(lineMargins);
                        binding.lineBox.requestLayout();
                        break;
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items for use in the action bar
        getMenuInflater().inflate(R.menu.line_play, menu);
        getMenuInflater().inflate(R.menu.share, menu);
        getMenuInflater().inflate(R.menu.help, menu);
        updateExportMenuTitles(menu);
        // Invalidating makes onPrepareOptionsMenu run, which picks which of the big and normal
        // button items to show.
        this.supportInvalidateOptionsMenu();
        return true;
    }

    public void onNextTrackOnClick(View view) {
        linePresenter.onNextClick();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu choice pauses playback first, including ones passed on to the base class.
        linePresenter.onPauseClick();
        int id = item.getItemId();

        if (id == R.id.menu_settings) {
            FentavexUtil.instance.writeTrace( "Settings");
            FentavexUtil.instance.logOptionsMenu( "settings");
            Intent i = new Intent(this, SettingsActivity.class);
            startActivity(i);
            overridePendingTransition(R.anim.right_in, R.anim.left_out);
            return true;
        }
        else if (id == R.id.menu_chr_list) {
            FentavexUtil.instance.writeTrace( "chrList");
            FentavexUtil.instance.logOptionsMenu( "chrList");

            // The character list is opened in normal edit mode for this script.
            AppHelper.openChrList(this, scriptId, EditMode.Normal);
            return true;
        }
        else if (id == R.id.menu_script_edit) {
            FentavexUtil.instance.writeTrace( "scriptEdit");
            FentavexUtil.instance.logOptionsMenu( "scriptEdit");

            // The presenter decides whether to open the editor; it calls showScriptDetails to do
            // so.
            linePresenter.onScriptDetailsEdit(scriptId);
            return true;
        }
        else if (id == R.id.menu_line_rec) {
            FentavexUtil.instance.writeTrace( "lineRec");
            FentavexUtil.instance.logOptionsMenu( "lineRec");
            Intent intent = new Intent(this, LineRecActivity.class);
            // The line recording screen receives the script id under the same key this screen was
            // started with.
            intent.putExtra(AppHelper.instance.objectIdKey, scriptId);
            startActivity(intent);
            overridePendingTransition(R.anim.right_in, R.anim.left_out);
            return true;
        }
        else if (id == R.id.menu_big_button) {

            linePresenter.onBigButtonModeSelected();
            return true;
        }
        else if (id == R.id.menu_normal_button) {

            linePresenter.onNormalButtonModeSelected();
            return true;
        }
        else if (id == R.id.menu_export_script) {
            // The export parent item is reported as not handled, leaving default handling to
            // proceed.
            return false;
        }
        else if (id == R.id.menu_export_script_txt) {
            // The three export items differ only in the format passed: txt, rhrV2, or rhrV1 for
            // the older rhr item.
            linePresenter.exportScript(scriptId, ScriptExporter.Format.txt);
            return true;
        }
        else if (id == R.id.menu_export_script_rhr) {
            linePresenter.exportScript(scriptId, ScriptExporter.Format.rhrV2);
            return true;
        }
        else if (id == R.id.menu_export_script_rhr_old) {
            linePresenter.exportScript(scriptId, ScriptExporter.Format.rhrV1);
            return true;
        }
        else if (id == R.id.menu_export_script_help) {
            String title = getString(R.string.menu_export_script_help);
            String message = getString(R.string.export_script_help);
            String button = getString(R.string.btn_ok);
            AppHelper.showAlertDialog(this, title, message, button, null);
            return true;
        }
        else if (id == android.R.id.home) {
            // The action bar up arrow behaves like back, pausing and animating the same way.
            FentavexUtil.instance.writeTrace( "Home");
            onBackPressed();
            return true;
        }
        else if (HelpDialog.handleMenuItem(this, item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onPauseOnClick(View view) {
        linePresenter.onPauseClick();
    }

    public void onPlayOnClick(View view) {
        linePresenter.onPlayClick();
    }

    public void onPrevTrackOnClick(View view) {
        linePresenter.onPrevClick();
    }

    /**
     * Exactly one of the big and normal button items is shown, depending on isBigButtonMode().
     */
    @Override
    public boolean onPrepareOptionsMenu( Menu menu ) {
        menu.findItem(R.id.menu_big_button).setVisible(!(linePresenter.isBigButtonMode()));
        menu.findItem(R.id.menu_normal_button).setVisible(linePresenter.isBigButtonMode());
        return true;
    }

    /**
     * The scene menu is rebuilt when a drag begins, unless the drawer is already open on the
     * navigation view.
     */
    final DrawerLayout.DrawerListener drawerListener = new DrawerLayout.SimpleDrawerListener() {
        @Override
        public void onDrawerStateChanged(int i) {
            // Opening by swipe pauses and rebuilds the scene list, as openNavDrawer does for the
            // marker tap; a drag on an already open drawer does neither.
            if (i == DrawerLayout.STATE_DRAGGING && !binding.drawer.isDrawerOpen(binding.navigation)) {
                linePresenter.onPauseClick();
                rebuildSceneMenu();
            }
        }
    };

    public void onPromptOnClick(View view) {
        linePresenter.onPromptClick();
    }

    public void onRecentreOnClick(View view) {
        linePresenter.onRecenterClick();
    }

    @Override
    protected void onResume() {
        FentavexUtil.instance.writeTrace("onResume Entered");
        super.onResume();
        // The stored text size defaults to 15 when none has been saved.
        int textSize = ((PreferencesAndroid) AppPreferences.instance).getIntOr(ResourceProvider.instance.getString3(R.string.pref_linePlayTextSize_key), 15);
        applyTextSize(textSize);
        // Loading the stored size is not a user change, so the flag is cleared to avoid rewriting
        // it in onPause.
        textSizeChanged = false;
        // The empty message stays hidden until setItems reports an empty list.
        binding.empty.setVisibility(View.GONE);
        // Attached last, after the text size is restored, so rows bound afterwards use the
        // restored size.
        linePresenter.attach(this, scriptId);
    }

    /**
     * Menu item ids are list indexes 0..n-1. navListener passes the id straight to onNavigationItemActivated, so
     * ids must stay equal to the index. The menu is cleared each time, so old scenes do not pile
     * up.
     */
    public void rebuildSceneMenu(){

        ArrayList<ListItem> items = linePresenter.getNavItems();
        final Menu menu = binding.navigation.getMenu();
        menu.clear();

        // All scenes go into one titled submenu of the drawer's menu.
        SubMenu sceneMenu = menu.addSubMenu(getString(R.string.line_play_nav_scenes_title));
        for(int i=0; i<items.size(); i++) {
            ListItem item = items.get(i);
            sceneMenu.add(Menu.NONE, i, Menu.NONE, item.label);
        }
    }

    public void vNavMarkerOnClick(View view) {
        FentavexUtil.instance.writeTrace("vNavMarkerOnClick Entered");
        // Tapping the navigation marker opens the drawer, which also pauses playback and rebuilds
        // the scene list.
        openNavDrawer();
    }

    public void openNavDrawer(){
        // Pauses, opens the drawer, then fills its menu.
        linePresenter.onPauseClick();
        binding.drawer.openDrawer(binding.navigation);
        rebuildSceneMenu();
    }

    public NavigationView.OnNavigationItemSelectedListener navListener = new NavigationView.OnNavigationItemSelectedListener(){
        @Override
        public boolean onNavigationItemSelected(MenuItem menuItem) {
            // Closes the drawer before jumping; the item id is the scene index set by
            // rebuildSceneMenu.
            binding.drawer.closeDrawers();
            int index = menuItem.getItemId();
            linePresenter.onNavigationItemActivated(index);
            return true;
        }
    };

    /**
     * A null or empty list ignores all scroll state changes. Starting a drag calls onManualScrollStarted(). Any
     * non-idle state cancels a pending header-hide timer.
     */
    final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        // Pending task that hides the header. Each Timer owns a thread, which cancel ends.
        Timer timer = null;

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            ArrayList<LineItem> lines = adapter.lines;
            if (lines == null) return ;
            if (lines.size() == 0) return ;

            if (newState == RecyclerView.SCROLL_STATE_DRAGGING){
                linePresenter.onManualScrollStarted();
            }
            if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                if (timer != null){
                    timer.cancel();
                    timer.purge();
                }
                return;
            }
            // hide the header a second after scrolling stops; an earlier timer's thread is ended
            if (timer != null) timer.cancel();
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on the timer's thread, so hiding the header is posted to the
                    // UI thread.
                    postToDecorView(() -> binding.sceneNameHeader.setVisibility(View.GONE));
                }
            }, 1000);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // The header with the first visible row's text is shown during scrolling only while
            // the recentre button is visible; the timer hides it again after scrolling stops.
            if (binding.btnRecentre.getVisibility() == View.VISIBLE) {
                showCurrentLine();
                binding.sceneNameHeader.setVisibility(View.VISIBLE);
            }
        }
    };

    ScriptEditFragment.EditListener ignoreEditsListener = new ScriptEditFragment.EditListener() {
        @Override
        public void onScriptEdited(int id) {
            // not used
        }

        @Override
        public void onTtsUnavailable() {
            // not used
        }
    };

    /**
     * The media session's buttons (headset, lock screen, notification, media clients) work the
     * same controls as the screen's buttons.
     */
    final MediaSessionCompat.Callback mediaCallback = new MediaSessionCompat.Callback() {
        @Override public void onPlay() { linePresenter.onPlayClick(); }
        @Override public void onPause() { linePresenter.onPauseClick(); }
        // Stop is handled like pause; the presenter gets no separate stop call.
        @Override public void onStop() { linePresenter.onPauseClick(); }
        @Override public void onSkipToNext() { linePresenter.onNextClick(); }
        @Override public void onSkipToPrevious() { linePresenter.onPrevClick(); }
    };

    /**
     * Null until the service connects and after it disconnects; each use in this class checks for
     * null.
     */
    MediaBrowserService mediaService;

    final ServiceConnection mediaConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast needs the service to hand back its LocalBinder.
            mediaService = ((MediaBrowserService.LocalBinder) service).getService();
            // From here on, session buttons reach the presenter through mediaCallback.
            mediaService.setCallback(mediaCallback);
            // Pushes the current button state now that a session exists to receive it.
            LinePlayPresenter.instance.updateButtonStates();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mediaService = null;
        }
    };

    @Override
    protected void onDestroy() {
        // The session is released before unbinding, while the service reference is still held.
        if (mediaService != null) mediaService.releaseSession();
        unbindService(mediaConnection);
        super.onDestroy();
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

    /**
     * Position and the top of view0 (0 when null) go to savePosition before detach(). The text
     * size is stored rounded, so 17.6 is saved as 18, and only when it was changed since onResume.
     */
    @Override
    protected void onPause() {
        FentavexUtil.instance.writeTrace("onPause Entered");
        int position = recyclerView.layoutManager.findFirstVisibleItemPosition();
        View view0 = recyclerView.layoutManager.getChildAt(0);
        int offset = view0==null?0:view0.getTop();
        linePresenter.savePosition(position, offset);

        if (textSizeChanged) {
            // Stored rounded, and only when textSizeChanged is set.
            AppPreferences.instance.putInt(ResourceProvider.instance.getString3(R.string.pref_linePlayTextSize_key), Math.round(textSize));
            textSizeChanged = false;
        }
        linePresenter.detach();
        super.onPause();
    }

    void resizeButtons(){

        // size big buttons - need pixel count for some things; use min dimension as buttons are square
        Point displaySize = AppHelper.getDisplaySize(this);
        // Sizes come from the shorter screen side, so the square buttons fit in either
        // orientation.
        int size = Math.min(displaySize.x, displaySize.y);

        // On a 1080 px short side at density 3, small buttons get min(240, 183.6), rounded to 184
        // px, and big buttons get min(1500, 756) = 756 px.
        int buttonSize = Math.round(Math.min(AppHelper.dpToPx(80), 0.17f * size));  // smaller
        ViewGroup layout = binding.mediaButtons;
        for(int i = 0; i< layout.getChildCount(); i++){
            View child = layout.getChildAt(i);
            // Only ImageButton children of the media bar are resized; other views there keep their
            // size.
            if (child instanceof ImageButton){
                child.getLayoutParams().width = buttonSize;
                child.getLayoutParams().height = buttonSize;
            }
        }

        int bigButtonSize = Math.round(Math.min(AppHelper.dpToPx(500), 0.7f * size));   // larger
        binding.btnPlayBig.getLayoutParams().width = bigButtonSize;
        binding.btnPlayBig.getLayoutParams().height = bigButtonSize;
        binding.btnStopBig.getLayoutParams().width = bigButtonSize;
        binding.btnStopBig.getLayoutParams().height = bigButtonSize;
    }
}
