// Stand-in for androidx.recyclerview.selection.SelectionTracker (recyclerview-selection is not served
// here): it listens to the RecyclerView's touches; a long press on an item
// selects it, then taps toggle items; a tap while nothing is selected activates the item. The
// predicate decides what may change, observers hear of each change, the keys survive in a Bundle.
// The monitor is started from a long press until the finger lifts (the selection gesture).
package androidx.recyclerview.selection;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class SelectionTracker<K> {
    // One touch listener per RecyclerView: a tracker built again replaces the previous one's.
    private static final Map<RecyclerView, RecyclerView.OnItemTouchListener> attached = new WeakHashMap<>();
    private final Selection<K> selection = new Selection<>();
    private final List<SelectionObserver<K>> observers = new ArrayList<>();
    private final Builder<K> b;

    private SelectionTracker(Builder<K> b) {
        this.b = b;
    }

    public abstract static class SelectionObserver<K> {
        /**
         * This stub's observer has only this callback, while the library's SelectionObserver also
         * has onItemStateChanged, called for each key, and onSelectionRestored.
         */
        public void onSelectionChanged() { }
    }

    public abstract static class SelectionPredicate<K> {
        public abstract boolean canSetStateForKey(K key, boolean nextState);
        public abstract boolean canSetStateAtPosition(int position, boolean nextState);
        public abstract boolean canSelectMultiple();
    }

    public void addObserver(SelectionObserver<K> observer) { observers.add(observer); }

    public Selection<K> getSelection() { return selection; }

    public boolean hasSelection() { return !selection.isEmpty(); }

    public boolean isSelected(K key) { return key != null && selection.contains(key); }

    public boolean select(K key) {
        if (key == null || selection.contains(key) || !b.predicate.canSetStateForKey(key, true))
            return false;
        List<K> changed = new ArrayList<>();
        if (!b.predicate.canSelectMultiple()) {
            changed.addAll(selection.keys);
            selection.keys.clear();
        }
        selection.keys.add(key);
        changed.add(key);
        notifyChanged(changed);
        return true;
    }

    public boolean deselect(K key) {
        if (!selection.contains(key) || !b.predicate.canSetStateForKey(key, false))
            return false;
        selection.keys.remove(key);
        notifyChanged(java.util.Collections.singletonList(key));
        return true;
    }

    public boolean clearSelection() {
        if (!hasSelection()) return false;
        List<K> changed = new ArrayList<>(selection.keys);
        selection.keys.clear();
        notifyChanged(changed);
        return true;
    }

    public void onSaveInstanceState(Bundle state) {
        b.storage.save(state, "androidx.recyclerview.selection:" + b.id, selection);
    }

    public void onRestoreInstanceState(Bundle state) {
        if (state == null) return;
        b.storage.restore(state, "androidx.recyclerview.selection:" + b.id, selection);
        if (hasSelection()) notifyChanged(new ArrayList<>(selection.keys));
    }

    private void notifyChanged(List<K> keys) {
        RecyclerView.Adapter<?> adapter = b.recyclerView.getAdapter();
        for (K key : keys) {
            int pos = b.keyProvider.getPosition(key);
            // Items are redrawn here with a plain notifyItemChanged(pos), while the library passes
            // SelectionTracker.SELECTION_CHANGED_MARKER as the payload, so adapters that bind only
            // on that payload see a full rebind in this stub.
            if (adapter != null && pos != RecyclerView.NO_POSITION) adapter.notifyItemChanged(pos);
        }
        for (SelectionObserver<K> o : new ArrayList<>(observers)) o.onSelectionChanged();
    }

    private boolean onTap(MotionEvent e) {
        ItemDetailsLookup.ItemDetails<K> item = b.lookup.getItemDetails(e);
        if (item == null) return false;
        if (!hasSelection())
            return b.activatedListener != null && b.activatedListener.onItemActivated(item, e);
        K key = item.getSelectionKey();
        if (!b.predicate.canSetStateAtPosition(item.getPosition(), !isSelected(key))) return false;
        return isSelected(key) ? deselect(key) : select(key);
    }

    private void onLongPress(MotionEvent e) {
        ItemDetailsLookup.ItemDetails<K> item = b.lookup.getItemDetails(e);
        b.monitor.setStarted(true);
        if (item != null && b.predicate.canSetStateAtPosition(item.getPosition(), true))
            select(item.getSelectionKey());
    }

    public static final class Builder<K> {
        final String id;
        final RecyclerView recyclerView;
        final ItemKeyProvider<K> keyProvider;
        final ItemDetailsLookup<K> lookup;
        final StorageStrategy<K> storage;
        SelectionPredicate<K> predicate = new SelectionPredicate<K>() {
            @Override public boolean canSetStateForKey(K key, boolean nextState) { return true; }
            @Override public boolean canSetStateAtPosition(int position, boolean nextState) { return true; }
            @Override public boolean canSelectMultiple() { return true; }
        };
        OperationMonitor monitor = new OperationMonitor();
        OnItemActivatedListener<K> activatedListener;

        public Builder(String selectionId, RecyclerView recyclerView, ItemKeyProvider<K> keyProvider,
                       ItemDetailsLookup<K> detailsLookup, StorageStrategy<K> storage) {
            this.id = selectionId;
            this.recyclerView = recyclerView;
            this.keyProvider = keyProvider;
            this.lookup = detailsLookup;
            this.storage = storage;
        }

        public Builder<K> withSelectionPredicate(SelectionPredicate<K> predicate) {
            this.predicate = predicate;
            return this;
        }

        public Builder<K> withOperationMonitor(OperationMonitor monitor) {
            this.monitor = monitor;
            return this;
        }

        public Builder<K> withOnItemActivatedListener(OnItemActivatedListener<K> listener) {
            this.activatedListener = listener;
            return this;
        }

        public SelectionTracker<K> build() {
            final SelectionTracker<K> tracker = new SelectionTracker<>(this);
            final GestureDetector detector = new GestureDetector(recyclerView.getContext(),
                    new GestureDetector.SimpleOnGestureListener() {
                        @Override
                        public boolean onSingleTapUp(MotionEvent e) { return tracker.onTap(e); }

                        @Override
                        public void onLongPress(MotionEvent e) { tracker.onLongPress(e); }
                    });
            RecyclerView.OnItemTouchListener listener = new RecyclerView.OnItemTouchListener() {
                @Override
                public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                    detector.onTouchEvent(e);
                    if (e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL)
                        tracker.b.monitor.setStarted(false);
                    return false;
                }

                @Override
                public void onTouchEvent(RecyclerView rv, MotionEvent e) { }

                @Override
                public void onRequestDisallowInterceptTouchEvent(boolean disallow) { }
            };
            // On each build the library adds its touch handling to the RecyclerView and removes
            // none, while this stub detaches the listener that an earlier build put on the same
            // RecyclerView, so only the newest tracker reacts to touches.
            RecyclerView.OnItemTouchListener old = attached.put(recyclerView, listener);
            if (old != null) recyclerView.removeOnItemTouchListener(old);
            recyclerView.addOnItemTouchListener(listener);
            return tracker;
        }
    }
}
