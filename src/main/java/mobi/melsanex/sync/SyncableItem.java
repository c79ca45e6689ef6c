/*
 * Contract for an item that converts to and from JSON and carries a sync identifier and
 * last-update time.
 */
package mobi.melsanex.sync;

import com.google.gson.JsonObject;

public interface SyncableItem {

    public long getLastUpdateTime();

    public void setLastUpdateTime(long lastUpdateTime);

    public String getSyncIdentifier();

    public void setSyncIdentifier(String id);


    JsonObject toJson();

    void fromJson(JsonObject jsonObject);
}
