// Stand-in for androidx.recyclerview.selection.Selection (recyclerview-selection is not served here):
// the set of selected keys, in the order they were selected.
package androidx.recyclerview.selection;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public class Selection<K> implements Iterable<K> {
    final Set<K> keys = new LinkedHashSet<>();

    @Override
    public Iterator<K> iterator() { return keys.iterator(); }

    public int size() { return keys.size(); }

    public boolean isEmpty() { return keys.isEmpty(); }

    public boolean contains(K key) { return keys.contains(key); }
}
