/*
 * Saves and restores the workspace layout as one JSON array string under a single key in private
 * SharedPreferences. saveItems turns each non-null item into a JSON object through toJson and
 * replaces the whole stored string, and loadItems parses that string back through fromJson. The
 * two helpers must use the same key names, so a field added to one needs the same key in the
 * other. Reading is all or nothing: one unreadable entry gives an empty list.
 */
package workspace;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the workspace layout across restarts: apps by component, widgets by widget id, each with
 * its page and cells. Stored as one JSON list in the app's preferences.
 */
public class ItemStore {

    private static final String PREFS_NAME = "workspace_items";
    private static final String KEY_ITEMS = "items";

    private final SharedPreferences prefs;

    public ItemStore(Context context) {
        // Going through the application context keeps the store from holding on to a passed-in
        // activity, and any context of the app reaches the same preferences file.
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Empty when nothing was saved or the saved text cannot be read.
     */
    public List<WorkspaceItem> loadItems() {
        List<WorkspaceItem> items = new ArrayList<>();
        String json = prefs.getString(KEY_ITEMS, null);
        if (json == null) {
            return items;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                // An unknown type name makes ItemType.valueOf throw IllegalArgumentException, and
                // a missing required key makes a getter throw JSONException; both land in the
                // catch below.
                items.add(fromJson(array.getJSONObject(i)));
            }
        } catch (JSONException | IllegalArgumentException e) {
            // Drops the entries already parsed, so a partly corrupt list loads as empty rather
            // than as half a layout.
            items.clear();
        }
        return items;
    }

    public void saveItems(List<WorkspaceItem> items) {
        JSONArray array = new JSONArray();
        try {
            for (WorkspaceItem item : items) {
                // Null entries are skipped, so they never reach the stored list.
                if (item != null) {
                    array.put(toJson(item));
                }
            }
        } catch (JSONException e) {
            // On a serialisation error nothing is written, so the list saved before stays as it
            // was.
            return;
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        // The stored list is replaced whole, never merged with what was there.
        prefs.edit().putString(KEY_ITEMS, array.toString()).apply();
    }

    private static JSONObject toJson(WorkspaceItem item) throws JSONException {
        // putOpt leaves out keys whose value is null. The intent field is not stored at all.
        JSONObject json = new JSONObject()
                .put("id", item.id)
                .put("type", item.type.name())
                .put("screenId", item.screenId)
                .put("cellX", item.cellX)
                .put("cellY", item.cellY)
                .put("spanX", item.spanX)
                .put("spanY", item.spanY)
                .put("appWidgetId", item.appWidgetId)
                .putOpt("providerPackage", item.providerPackage)
                .putOpt("providerClass", item.providerClass)
                .putOpt("title", item.title != null ? item.title.toString() : null);
        if (item.component != null) {
            json.put("component", item.component.flattenToString());
        }
        return json;
    }

    private static WorkspaceItem fromJson(JSONObject json) throws JSONException {
        // Id, type, page, cells and spans are required, and a missing one throws. appWidgetId
        // defaults to 0 and the provider and title fields default to null.
        WorkspaceItem item = new WorkspaceItem()
                .setId(json.getLong("id"))
                .setType(WorkspaceItem.ItemType.valueOf(json.getString("type")))
                .setScreenId(json.getInt("screenId"))
                .setCellX(json.getInt("cellX"))
                .setCellY(json.getInt("cellY"))
                .setSpanX(json.getInt("spanX"))
                .setSpanY(json.getInt("spanY"))
                .setAppWidgetId(json.optInt("appWidgetId"))
                .setProviderPackage(json.optString("providerPackage", null))
                .setProviderClass(json.optString("providerClass", null))
                .setTitle(json.optString("title", null));
        // An absent component falls back to "", which has no slash, so unflattenFromString gives
        // null and the item ends with no component, as it had when saved.
        return item.setComponent(ComponentName.unflattenFromString(json.optString("component", "")));
    }
}
