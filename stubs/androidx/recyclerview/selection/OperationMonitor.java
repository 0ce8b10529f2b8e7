// Stand-in for androidx.recyclerview.selection.OperationMonitor (recyclerview-selection is not served
// here): started while a selection gesture is in progress, with listeners told of each change.
package androidx.recyclerview.selection;

import java.util.ArrayList;
import java.util.List;

public final class OperationMonitor {
    private boolean started;
    private final List<OnChangeListener> listeners = new ArrayList<>();

    public interface OnChangeListener {
        void onChanged();
    }

    public boolean isStarted() { return started; }

    public void addListener(OnChangeListener listener) { listeners.add(listener); }

    void setStarted(boolean started) {
        if (this.started == started) return;
        this.started = started;
        for (OnChangeListener l : new ArrayList<>(listeners)) l.onChanged();
    }
}
