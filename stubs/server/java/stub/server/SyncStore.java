// Part of the server stand-in for the app's backend, which can't be had: one user's synced records, reports and raw uploads.
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One user's synced records. Each time-stamped category keeps its records by a key made of the
 * fields that identify a record, so a re-upload replaces the older copy. Downloads return the
 * records whose "timestamp" is later than the one asked for, and check_sync_data_timestamp
 * reports the latest timestamp per category.
 */
final class SyncStore {
    enum Category {
        SYMPTOM("symptom_record", "timestamp"),
        SLEEP_REPORT("sleepreport_record", "slp_start"),
        RELAX_INDEX("relaxindex_record", "starttime"),
        QUESTIONNAIRE("questionnaire", "timestamp", "quest_id"),
        TASK_ECG_INDEX("task_ecgindex_record", "task_id", "rr_timestamp"),
        HWWEAR_INDEX("hwwear_record", "task_id");

        /** The field name in check_sync_data_timestamp's syncstates_timestamp. */
        final String stateName;
        final String[] keyFields;

        Category(String stateName, String... keyFields) {
            this.stateName = stateName;
            this.keyFields = keyFields;
        }

        String keyOf(JsonObject record) {
            StringBuilder sb = new StringBuilder();
            for (String f : keyFields) sb.append(Json.str(record, f)).append('|');
            return sb.toString();
        }
    }

    private final Map<Category, Map<String, JsonObject>> records =
            new EnumMap<Category, Map<String, JsonObject>>(Category.class);
    /** The last temp report pushed per data_type ("sleep_report", "relax_index"). */
    final Map<String, JsonObject> tempReports = new HashMap<String, JsonObject>();
    /** Raw uploads: their fields without the payload, plus the decoded byte count. */
    final List<JsonObject> raw = new ArrayList<JsonObject>();
    private final Set<String> rawKeys = new HashSet<String>();

    SyncStore() {
        for (Category c : Category.values()) records.put(c, new LinkedHashMap<String, JsonObject>());
    }

    /** Stores the records; returns how many were new or changed (0 = all were duplicates). */
    int upsert(Category c, JsonArray items) {
        int changed = 0;
        Map<String, JsonObject> map = records.get(c);
        for (JsonElement e : items) {
            if (!e.isJsonObject()) continue;
            JsonObject rec = e.getAsJsonObject().deepCopy();
            JsonObject old = map.put(c.keyOf(rec), rec);
            if (!rec.equals(old)) changed++;
        }
        return changed;
    }

    /** Removes the records with this timestamp; true if any was there. */
    boolean deleteByTimestamp(Category c, int timestamp) {
        boolean any = false;
        Iterator<JsonObject> it = records.get(c).values().iterator();
        while (it.hasNext()) {
            if (Json.integer(it.next(), "timestamp", Integer.MIN_VALUE) == timestamp) {
                it.remove();
                any = true;
            }
        }
        return any;
    }

    /** Records with timestamp > after, oldest first. */
    JsonArray newerThan(Category c, int after) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject r : records.get(c).values()) {
            if (Json.integer(r, "timestamp", 0) > after) list.add(r);
        }
        Collections.sort(list, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Integer.compare(Json.integer(a, "timestamp", 0), Json.integer(b, "timestamp", 0));
            }
        });
        JsonArray out = new JsonArray();
        for (JsonObject r : list) out.add(r.deepCopy());
        return out;
    }

    List<JsonObject> all(Category c) {
        return new ArrayList<JsonObject>(records.get(c).values());
    }

    int latest(Category c) {
        int max = 0;
        for (JsonObject r : records.get(c).values()) max = Math.max(max, Json.integer(r, "timestamp", 0));
        return max;
    }

    boolean isEmpty() {
        for (Map<String, JsonObject> m : records.values()) if (!m.isEmpty()) return false;
        return raw.isEmpty();
    }

    /** Keeps a raw upload; false if the same record (device, type, time) was already stored. */
    boolean addRaw(JsonObject rawdata, int decodedBytes) {
        String key = Json.str(rawdata, "device_id") + "|" + Json.str(rawdata, "type") + "|"
                + Json.str(rawdata, "starttime") + "|" + Json.str(rawdata, "timestamp") + "|"
                + Json.str(rawdata, "millisec");
        if (!rawKeys.add(key)) return false;
        JsonObject kept = rawdata.deepCopy();
        kept.remove("raw");
        kept.addProperty("raw_bytes", decodedBytes);
        raw.add(kept);
        return true;
    }
}
