/*
 * Source and sink for syncable items: supplies a version and items for a snapshot, and applies
 * removals and updates.
 */
package mobi.melsanex.sync;

import com.google.gson.JsonObject;

import java.util.Iterator;

import mobi.melsanex.util.Pair;

public interface SyncableItemRepository {

    int getSyncVersion();

    Iterator<? extends SyncableItem> getSyncableItems();

    void removeSyncItems(SyncableItem... removed);

    void putNewAndUpdatedSyncItems(Pair<SyncableItem, JsonObject>... updates);

}
