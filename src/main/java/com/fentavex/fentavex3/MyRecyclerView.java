/*
 * Extends RecyclerView with a vertical linear layout, swipe-revealed action menus, pinch scaling,
 * selection keyed by long item ids, and context menus for single rows. One optional delegate
 * object, set through setInterfaceDelegate, gets callbacks only for those nested interfaces it
 * implements. These are checked with instanceof at each event. Selection exists only after
 * setAdapter, because that call builds the SelectionTracker whose key provider and item lookup
 * read the attached adapter. The swipe callback gates selection: while a row is dragged or its
 * menu is in use, activations and selection changes are refused.
 */
package com.fentavex.fentavex3;

import androidx.recyclerview.selection.ItemDetailsLookup;
import androidx.recyclerview.selection.ItemKeyProvider;
import androidx.recyclerview.selection.OnItemActivatedListener;
import androidx.recyclerview.selection.OperationMonitor;
import androidx.recyclerview.selection.SelectionTracker;
import androidx.recyclerview.selection.StorageStrategy;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.AdapterView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fentavex.fentavex3free.R;
import com.google.android.material.color.MaterialColors;

import java.util.Objects;

public class MyRecyclerView extends RecyclerView {

public interface ItemMoveListener {
    public boolean onItemMove(int fromPosition, int toPosition);
    public void onItemMoved(int fromPosition, int toPosition, int count);
}

public interface ContextMenuCallbacks {
    public void onContextActionInfo(AdapterView.AdapterContextMenuInfo menuInfo);
    public boolean onContextActionSelected(MenuItem item);
}

public interface ContextMenuCreator {
    void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo);
}

public interface ContextMenuActions {
    public void onMenuInfoReady(AdapterView.AdapterContextMenuInfo menuInfo);
    public boolean onMenuItemSelected(MenuItem item);
}

/**
 * Row whose context menu is being shown; set by showContextMenu and read by the menu listener to
 * hand that row's view to the delegate.
 */
RecyclerView.ViewHolder contextMenuHolder = null;
public LinearLayoutManager layoutManager;
public SelectionTracker<Long> selectionTracker = null;
/**
 * Reports whether a selection operation is running; the tracker is built with it, and
 * selectionRefresher listens to it.
 */
public OperationMonitor selectionSession = new OperationMonitor();
/**
 * External selection rules; when null, no item may change state, yet multiple selection is still
 * reported as allowed.
 */
private SelectionTracker.SelectionPredicate<Long> selectionPredicate = null;
public boolean itemSwipeEnabled = true;
private OnItemActivatedListener<Long> selectionTouchListener = new OnItemActivatedListener<Long>() {
    @Override
    public boolean onItemActivated(ItemDetailsLookup.ItemDetails<Long> e, MotionEvent motionEvent) {
        // Activation reaches the delegate only when no row is dragged or interacting with its
        // swipe menu; returning false reports the activation as unhandled.
        if (actionRenderer.isDragging() || actionRenderer.isInteracting())
            return false;
        if (interfaceDelegate instanceof SelectionTouchListener)
            return ((SelectionTouchListener)interfaceDelegate).onSelectionTouch(e, motionEvent);
        return false;
    }
};
private SelectionTracker.SelectionPredicate<Long> selectionCallbacks = new SelectionTracker.SelectionPredicate<Long>() {
    @Override
    public boolean canSetStateAtPosition(int position, boolean nextState) {
        // Refuses every state change while a swipe or drag is in progress, so a gesture on a row's
        // menu does not also toggle its selection.
        if (actionRenderer.isDragging() || actionRenderer.isInteracting())
            return false;
        if (selectionPredicate != null)
            return selectionPredicate.canSetStateAtPosition(position, nextState);
        // Without a predicate no position may be selected, so selection stays off until
        // setSelectionPredicate supplies one.
        return false;
    }

    /** Defer to the selection predicate when one is set; otherwise allow */
    @Override
    public boolean canSelectMultiple() {
        if (selectionPredicate != null)
            return selectionPredicate.canSelectMultiple();
        return true;
    }
    @Override
    public boolean canSetStateForKey(Long key, boolean isSelected) {
        if (actionRenderer.isDragging() || actionRenderer.isInteracting())
            return false;
        if (selectionPredicate != null)
            return selectionPredicate.canSetStateForKey(key, isSelected);
        return false;
    }
};
// Refresh the list once the selection operation is no longer running
private OperationMonitor.OnChangeListener selectionRefresher = () -> {
    // Rebinds every row once the monitored operation reports it has stopped, so rows redraw their
    // selection state after the operation ends.
    if (!selectionSession.isStarted())
        this.getAdapter().notifyDataSetChanged();
};
// Notify the containing MultiSelectActivity
private SelectionTracker.SelectionObserver<Long> selectionChangeListener = new SelectionTracker.SelectionObserver<Long>() {
    @Override
    public void onSelectionChanged() {
        super.onSelectionChanged();
        // Only a MultiSelectActivity host is notified; in any other context selection changes are
        // not forwarded.
        if (getContext() instanceof MultiSelectActivity)
            ((MultiSelectActivity) getContext()).controller.onSelectionChanged();
    }
};
private ScaleGestureDetector scaleDetector;
public ItemTouchHelper itemTouchHelper;
public SwipeMenuCallback actionRenderer;
public Object interfaceDelegate;

private void initViews(Context context) {
    layoutManager = new LinearLayoutManager(context);
    setLayoutManager(layoutManager);
     // Sizes given in sp and dp are converted to pixels, and both colors are read from theme
     // attributes with blue as the fallback.
     actionRenderer = new SwipeMenuCallback(this, AppHelper.spToPx(65.0f), AppHelper.dpToPx(6), AppHelper.dpToPx(10), AppHelper.dpToPx(6), MaterialColors.getColor(MyApp.instance.getApplicationContext(), R.attr.button_bg_color, Color.BLUE), AppHelper.spToPx(14.0f), MaterialColors.getColor(MyApp.instance.getApplicationContext(), android.R.attr.textColor, Color.BLUE));
    itemTouchHelper = new ItemTouchHelper(actionRenderer);
    // The same callback object drives swipe and drag through ItemTouchHelper and is queried by the
    // selection callbacks, so both share one view of whether a gesture is active.
    itemTouchHelper.attachToRecyclerView(this);
    addItemDecoration(new RecyclerView.ItemDecoration() {
        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            // Item decorations draw before the row views, so revealed menus are painted beneath
            // the rows on every frame.
            actionRenderer.drawActiveMenus(c);
        }
    });
    // Configure gesture detector
    scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.OnScaleGestureListener() {
        @Override
            public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
            if (!(interfaceDelegate instanceof ScaleListener))
                return false;
            final float scaleFactor = scaleGestureDetector.getScaleFactor();
            // Ignore scale changes between 1/1.04 and 1.04
            if (scaleFactor > 0.9615385f && scaleFactor < 1.04f)
                return false;
            ((ScaleListener)interfaceDelegate).onPinchScale(scaleFactor);
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
            // Accepting the start lets the detector deliver onScale calls for the rest of this
            // gesture.
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
        }
    });
}

public MyRecyclerView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initViews(context);
}

AdapterView.AdapterContextMenuInfo contextMenuInfo;
@Override
protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
    // Returns the info stored by showContextMenu, so the listener registered there receives it as
    // menuInfo while the menu is built.
    return contextMenuInfo;
}

public boolean isSelectionActive() {
    return selectionSession.isStarted();
}

public AdapterView.AdapterContextMenuInfo createContextMenuInfo(RecyclerView.ViewHolder holder) {
    // Position comes from getAdapterPosition, which is NO_POSITION while the row is pending
    // removal or rebinding; the id is the adapter's item id.
    return new AdapterView.AdapterContextMenuInfo(holder.itemView, holder.getAdapterPosition(), holder.getItemId());
}

/**
 * Display a ContextMenu for the given item.
 * <p>
 * Stores the item and its menu info, registers an OnCreateContextMenuListener that
 * forwards menu creation to the interface delegate, then shows the menu for the item's view.
 */
public void showContextMenu(RecyclerView.ViewHolder holder) {
    // Remember the currently selected child view and its menu info
    contextMenuHolder = holder;
    // Stored before the menu is requested, because getContextMenuInfo is read while the menu is
    // being created.
    contextMenuInfo = createContextMenuInfo(holder);

    // Register the listener on this view; menu creation is delegated to the containing Activity
    setOnCreateContextMenuListener((menu, v, menuInfo) -> {
        // A delegate that does not implement ContextMenuCreator adds no items to the menu.
        if (!(interfaceDelegate instanceof ContextMenuCreator))
            return;
        // Generate and populate Context Menu in the containing Activity.
        // The information provided to this delegate is the currently selected child view, menu parameters, etc.
        ((ContextMenuCreator)interfaceDelegate).onCreateContextMenu(menu, contextMenuHolder.itemView, menuInfo);
    });
    // Initiate the Context Menu from the child view
    showContextMenuForChild(holder.itemView);
}

public void setInterfaceDelegate(Object listener) {
    this.interfaceDelegate = listener;
}

@Override
public boolean onTouchEvent(MotionEvent e) {
    // Every event is fed to the pinch detector first; its result is ignored, so scrolling and
    // selection still get the event through super.
    scaleDetector.onTouchEvent(e);
    return super.onTouchEvent(e);
}

@Override
public void setAdapter(Adapter adapter) {
    super.setAdapter(adapter);
    // Runs after super.setAdapter because the key provider and item lookup read the adapter that
    // is now attached.
    initSelection();
    selectionTracker.addObserver(selectionChangeListener);
}

public void setItemViewSwipeEnabled(boolean enabled) {
    // Only stores the flag; nothing in this class reads it.
    itemSwipeEnabled = enabled;
}
public void setSelectionPredicate(SelectionTracker.SelectionPredicate<Long> predicate) {
    selectionPredicate = predicate;
}
private void initSelection() {
    SelectionTracker.Builder<Long> builder = new SelectionTracker.Builder<>(
            "vList-SelectionId", this, new ItemKeyProvider<Long>(ItemKeyProvider.SCOPE_MAPPED) {

                @Override
                public Long getKey(int pos) {
                    // Keys are the adapter's item ids; two rows sharing an id would share one
                    // selection key.
                    return Objects.requireNonNull(MyRecyclerView.this.getAdapter()).getItemId(pos);
                }

                @Override
                public int getPosition(Long id) {
                    // Linear scan over all rows, so cost grows with item count; an id no longer
                    // present maps to NO_POSITION.
                    final RecyclerView.Adapter adapter = MyRecyclerView.this.getAdapter();
                    for (int i = 0; i < Objects.requireNonNull(adapter).getItemCount(); i++) {
                        if (adapter.getItemId(i) == id)
                            return i;
                    }
                    return MyRecyclerView.NO_POSITION;
                }
            },
            new MyRecyclerView.ItemLookup(this),
            StorageStrategy.createLongStorage());
    builder.withSelectionPredicate(selectionCallbacks);

    builder.withOperationMonitor(selectionSession);
    builder.withOnItemActivatedListener(selectionTouchListener);

    // Building the tracker attaches its touch handling to this view; setAdapter adds the selection
    // observer right afterwards.
    selectionTracker = builder.build();

    selectionSession.addListener(selectionRefresher);
}
public class ItemLookup extends ItemDetailsLookup<Long> {
    private RecyclerView recyclerView;
    ItemLookup(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public ItemDetailsLookup.ItemDetails<Long> getItemDetails(MotionEvent e) {
        // Hit-tests the touch point against visible children; a touch outside every row yields
        // null, meaning no item is under it.
        View view = recyclerView.findChildViewUnder(e.getX(), e.getY());
        if (view != null) {
            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
            return new ItemDetailsLookup.ItemDetails<Long>() {
                @Override
                public int getPosition() { return holder.getAdapterPosition(); }

                @Override
                public Long getSelectionKey() { return holder.getItemId(); }
            };
        }
        return null;
    }
}
public interface ScaleListener {
    void onPinchScale(float scaleFactor);
}
public interface SelectionTouchListener {
    boolean onSelectionTouch(ItemDetailsLookup.ItemDetails itemDetails, MotionEvent e);
}

}
