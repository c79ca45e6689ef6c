/*
 * Tests SyncableItemCollection, which gathers items keyed by sync identifier together with a
 * version, either from a SyncableItemRepository or from a JSON stream, and the diff between two
 * collections. Place is a minimal SyncableItem whose JSON holds only its name. places() wraps
 * fixed Places in a repository whose write methods do nothing, so only reading is exercised.
 */
package mobi.melsanex.sync;

import com.google.gson.JsonObject;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

import mobi.melsanex.util.Pair;

import static org.junit.Assert.assertEquals;

public class SyncTest {

    /**
     * name is the only field Place writes to JSON. The id travels as the key and the update time
     * as lastUpdated, both added around it by the collection.
     */
    static class Place implements SyncableItem {
        String id;
        String name;
        long updated;

        Place(String id, String name, long updated) {
            this.id = id;
            this.name = name;
            this.updated = updated;
        }

        public long getLastUpdateTime() { return updated; }
        public void setLastUpdateTime(long lastUpdateTime) { updated = lastUpdateTime; }
        public String getSyncIdentifier() { return id; }
        public void setSyncIdentifier(String id) { this.id = id; }

        public JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("name", name);
            return json;
        }

        public void fromJson(JsonObject json) { name = json.get("name").getAsString(); }
    }

    /**
     * Returns the given version and iterates the Places in argument order. Removals and updates
     * are ignored.
     */
    private static SyncableItemRepository places(final int version, final Place... places) {
        return new SyncableItemRepository() {
            public int getSyncVersion() { return version; }
            public Iterator<? extends SyncableItem> getSyncableItems() { return Arrays.asList(places).iterator(); }
            public void removeSyncItems(SyncableItem... removed) { }
            public void putNewAndUpdatedSyncItems(Pair<SyncableItem, JsonObject>... updates) { }
        };
    }

    /**
     * Parses UTF-8 JSON of the form syncVersion plus items keyed by identifier.
     */
    private static SyncableItemCollection fromJson(String json) throws IOException {
        return new SyncableItemCollection(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void collectionFromARepositoryKeysItemsBySyncIdentifier() throws IOException {
        SyncableItemCollection collection = new SyncableItemCollection(places(3, new Place("home", "Home", 10)));
        assertEquals(3, collection.getVersion());
        // The collection appends lastUpdated from getLastUpdateTime after the item's own name
        // field.
        assertEquals("{\"name\":\"Home\",\"lastUpdated\":10}", collection.getItems().get("home").toString());

        SyncableItemCollection empty = fromJson("{}");
        // A JSON object without syncVersion gives version -1 and no items.
        assertEquals(-1, empty.getVersion());
        assertEquals(0, empty.getItems().size());
    }

    @Test
    public void diffTellsAddedRemovedAndChangedItems() throws IOException {
        SyncableItemCollection cache = fromJson("{\"syncVersion\":2,\"items\":{"
                + "\"home\":{\"name\":\"Home\",\"lastUpdated\":10},"
                + "\"work\":{\"name\":\"Work\",\"lastUpdated\":10},"
                + "\"gym\":{\"name\":\"Gym\",\"lastUpdated\":10}}}");
        SyncableItemCollection recent = new SyncableItemCollection(places(3,
                new Place("home", "Home", 10), new Place("work", "Office", 20), new Place("school", "School", 30)));

        // home matches in name and time, work has a new name and time, school is new, and gym
        // exists only in the cache, so each set holds exactly one id.
        SyncableItemCollectionDiff diff = recent.calculateChangesFrom(cache);
        assertEquals(Collections.singleton("school"), diff.getAdded());
        assertEquals(Collections.singleton("gym"), diff.getRemoved());
        assertEquals(Collections.singleton("work"), diff.getChanged());
    }
}
