/*
 * Holds a sync snapshot as one JSON object with a version number and an items object mapping each
 * sync identifier to that item's JSON. A snapshot is built from a repository or parsed from a
 * stream. calculateChangesFrom compares this snapshot, as the recent side, against another one.
 */
package mobi.melsanex.sync;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;

public class SyncableItemCollection {

    private static final JsonParser parser = new JsonParser();

    //name the properties that are here
    static final String ITEMS_KEY = "items";
    static final String LAST_UPDATED_KEY = "lastUpdated";
    static final String VERSION_KEY = "syncVersion";

    private final JsonObject rootObject;

    public SyncableItemCollection() {
        rootObject = new JsonObject();
    }

    /**
     * Each item's JSON gets its last-update time under lastUpdated, so a timestamp change alone
     * makes an item differ in a diff; an item reusing an identifier replaces the earlier entry.
     */
    public SyncableItemCollection(SyncableItemRepository repo) {
        this();
        setVersion(repo.getSyncVersion());
        JsonObject items = new JsonObject();
        Iterator<? extends SyncableItem> it = repo.getSyncableItems();
        while (it.hasNext()) {
            SyncableItem item = it.next();
            JsonObject json = item.toJson();
            json.addProperty(LAST_UPDATED_KEY, item.getLastUpdateTime());
            items.add(item.getSyncIdentifier(), json);
        }
        setItems(items);
    }

    /**
     * The stream's root must be a JSON object or getAsJsonObject throws; closing the reader in
     * finally also closes the given stream.
     */
    public SyncableItemCollection(InputStream inputStream) throws IOException {
        InputStreamReader isr = new InputStreamReader(inputStream);
        try {
            JsonElement element = parser.parse(isr);
            rootObject = element.getAsJsonObject();
        } finally {
            isr.close();
        }
    }

    public int getVersion() {
        JsonElement elem = rootObject.get(VERSION_KEY);
        int version = -1;
        // A missing version is written back as -1, so this getter can also add the key.
        if (elem == null) {
            setVersion(-1);
        } else {
            version = elem.getAsInt();
        }
        return version;
    }

    public void setVersion(int version) {
        rootObject.addProperty(VERSION_KEY, version);
    }

    public JsonObject getItems() {
        JsonElement itemsObj = rootObject.get(ITEMS_KEY);
        JsonObject items;
        if (itemsObj == null) {
            items = new JsonObject();
            setItems(items);
        } else {
            items = itemsObj.getAsJsonObject();
        }
        return items;
    }

    public void setItems(JsonObject itemsObject) {
        rootObject.add(ITEMS_KEY, itemsObject);
    }

    public SyncableItemCollectionDiff calculateChangesFrom( SyncableItemCollection db){
        return new SyncableItemCollectionDiff(this,db);
    }
}
