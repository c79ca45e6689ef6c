/*
 * Compares two snapshots' items by sync identifier. Added are keys only in the recent snapshot,
 * and removed are keys only in the cached one. Changed are shared keys whose JSON differs.
 */
package mobi.melsanex.sync;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SyncableItemCollectionDiff {

    private Set<String> added;
    private Set<String> removed;
    private Set<String> changed;

    /**
     * Reading through getItems adds an empty items object to either snapshot that lacks one.
     */
    SyncableItemCollectionDiff(SyncableItemCollection recent, SyncableItemCollection cache) {
        JsonObject recentItems = recent.getItems();
        JsonObject oldItems = cache.getItems();
        Set<String> recentKeys = getKeys(recentItems.entrySet());
        Set<String> oldKeys = getKeys(oldItems.entrySet());

        added = new HashSet<String>(recentKeys);
        added.removeAll(oldKeys);

        removed = new HashSet<String>(oldKeys);
        removed.removeAll(recentKeys);

        changed = new HashSet<String>(oldKeys);
        changed.retainAll(recentKeys);//intersection

        for (String key : recentKeys) {
            // JsonElement equality compares the whole structure, lastUpdated included, so items
            // with equal fields but different timestamps still count as changed.
            if (changed.contains(key) && recentItems.get(key).equals(oldItems.get(key))) {
                changed.remove(key);
            }
        }
    }

    public Set<String> getAdded() {
        return added;
    }

    public Set<String> getRemoved() {
        return removed;
    }

    public Set<String> getChanged() {
        return changed;
    }

    private Set<String> getKeys(Set<Map.Entry<String, JsonElement>> entrySet) {
        Set<String> ret = new HashSet<String>();
        for (Map.Entry<String, JsonElement> entry : entrySet) {
            ret.add(entry.getKey());
        }
        return ret;
    }
}
