// Part of the server stand-in for the app's backend, which can't be had: the JSON replies (errcode, respmsg) and field readers its handlers share.
package stub.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Collection;

/** Small helpers for building replies and reading request fields. */
final class Json {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private Json() {
    }

    /** Every reply carries errcode and respmsg; the app counts only errcode 200 as success. */
    static JsonObject reply(int errcode, String respmsg) {
        JsonObject o = new JsonObject();
        o.addProperty("errcode", errcode);
        o.addProperty("respmsg", respmsg);
        return o;
    }

    static JsonObject ok() {
        return reply(200, "success");
    }

    static JsonObject err(int errcode, String respmsg) {
        return reply(errcode, respmsg);
    }

    static JsonElement get(JsonObject o, String key) {
        if (o == null) return null;
        JsonElement e = o.get(key);
        return (e == null || e.isJsonNull()) ? null : e;
    }

    /** A string field; numbers are given as their text, objects and arrays as JSON. */
    static String str(JsonObject o, String key) {
        JsonElement e = get(o, key);
        if (e == null) return null;
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** An int field, also read from a numeric string; def when missing or not a number. */
    static int integer(JsonObject o, String key, int def) {
        return asInt(get(o, key), def);
    }

    static int asInt(JsonElement e, int def) {
        if (e == null || !e.isJsonPrimitive()) return def;
        try {
            return (int) Double.parseDouble(e.getAsString().trim());
        } catch (NumberFormatException ex) {
            return def;
        }
    }

    static JsonObject obj(JsonObject o, String key) {
        JsonElement e = get(o, key);
        return (e != null && e.isJsonObject()) ? e.getAsJsonObject() : null;
    }

    static JsonArray arr(JsonObject o, String key) {
        JsonElement e = get(o, key);
        return (e != null && e.isJsonArray()) ? e.getAsJsonArray() : null;
    }

    static JsonArray array(Collection<? extends JsonElement> items) {
        JsonArray a = new JsonArray();
        for (JsonElement e : items) a.add(e);
        return a;
    }

    static JsonArray ints(int... values) {
        JsonArray a = new JsonArray();
        for (int v : values) a.add(new JsonPrimitive(v));
        return a;
    }
}
