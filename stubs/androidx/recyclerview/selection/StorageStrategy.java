// Stand-in for androidx.recyclerview.selection.StorageStrategy (recyclerview-selection is not served
// here): keeps the selected keys in a Bundle across instance state.
package androidx.recyclerview.selection;

import android.os.Bundle;

public abstract class StorageStrategy<K> {
    abstract void save(Bundle state, String key, Selection<K> selection);

    abstract void restore(Bundle state, String key, Selection<K> selection);

    public static StorageStrategy<Long> createLongStorage() {
        return new StorageStrategy<Long>() {
            @Override
            void save(Bundle state, String key, Selection<Long> selection) {
                long[] ids = new long[selection.size()];
                int i = 0;
                for (Long id : selection) ids[i++] = id;
                state.putLongArray(key, ids);
            }

            @Override
            void restore(Bundle state, String key, Selection<Long> selection) {
                // Reads only the array; the library also stores the key type and restores nothing
                // when it differs.
                long[] ids = state.getLongArray(key);
                if (ids != null)
                    for (long id : ids) selection.keys.add(id);
            }
        };
    }
}
