/*
 * Stand-in for the app's backend (part of Backend): the entities it keeps in memory, one list per
 * kind ("account", "mission", "missionInfo", ...), loaded from the seed file, and the matching rules
 * every endpoint shares. Entities are kept as the JSON objects the app sends and reads.
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Store {

    /** Kinds whose entities are keyed by one number the backend gives out; all others by their "id" object. */
    private static final Map<String, String> NUMBERED = Map.of(
            "account", "serialNo",
            "achievements", "achievementNo",
            "mission", "missionNo",
            "vendor", "vendorNo",
            "product", "productNo",
            "news", "serialNo",
            "notification", "serialNo");

    private final Map<String, List<JsonObject>> kinds = new HashMap<>();

    Store(JsonObject seed) {
        for (Map.Entry<String, JsonElement> e : seed.entrySet()) {
            if (!e.getValue().isJsonArray()) continue;
            for (JsonElement item : e.getValue().getAsJsonArray()) {
                if (item.isJsonObject()) all(e.getKey()).add(item.getAsJsonObject().deepCopy());
            }
        }
    }

    List<JsonObject> all(String kind) {
        return kinds.computeIfAbsent(kind, k -> new ArrayList<>());
    }

    /** An entity's field, at its top level or inside its composite key "id"; JSON null when absent. */
    static JsonElement field(JsonObject o, String name) {
        JsonElement v = o.get(name);
        if ((v == null || v.isJsonNull()) && o.get("id") != null && o.get("id").isJsonObject()) {
            v = o.getAsJsonObject("id").get(name);
        }
        return v == null ? JsonNull.INSTANCE : v;
    }

    /** Same text, or the same number ("004" is 4, 12 is 12.0); null matches nothing. */
    static boolean same(JsonElement a, JsonElement b) {
        if (a == null || b == null || a.isJsonNull() || b.isJsonNull()) return false;
        if (!a.isJsonPrimitive() || !b.isJsonPrimitive()) return a.equals(b);
        String x = a.getAsString(), y = b.getAsString();
        if (x.equals(y)) return true;
        try {
            return new BigDecimal(x.trim()).compareTo(new BigDecimal(y.trim())) == 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    static double number(JsonElement v) {
        try {
            return v == null || v.isJsonNull() ? 0 : v.getAsDouble();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static String text(JsonElement v) {
        return v == null || v.isJsonNull() ? "" : v.getAsString();
    }

    /** Dates arrive as "yyyy-MM-dd HH:mm:ss" or with a 'T'; this text sorts in time order. */
    static String time(JsonElement v) {
        return text(v).replace('T', ' ');
    }

    /** The entities of a kind whose fields equal every given value. */
    List<JsonObject> find(String kind, Map<String, JsonElement> where) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject o : all(kind)) {
            boolean ok = true;
            for (Map.Entry<String, JsonElement> w : where.entrySet()) {
                if (!same(field(o, w.getKey()), w.getValue())) { ok = false; break; }
            }
            if (ok) found.add(o);
        }
        return found;
    }

    JsonObject first(String kind, Map<String, JsonElement> where) {
        List<JsonObject> found = find(kind, where);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The latest entity by a date field, or null. */
    JsonObject latest(String kind, Map<String, JsonElement> where, String dateField) {
        return find(kind, where).stream()
                .max(Comparator.comparing((JsonObject o) -> time(field(o, dateField))))
                .orElse(null);
    }

    /** The stored entity with the same key as the given one, or null. */
    JsonObject stored(String kind, JsonObject entity) {
        String key = NUMBERED.get(kind);
        for (JsonObject o : all(kind)) {
            if (key != null ? same(field(o, key), field(entity, key)) : sameId(o, entity)) return o;
        }
        return null;
    }

    private static boolean sameId(JsonObject a, JsonObject b) {
        if (!(a.get("id") instanceof JsonObject) || !(b.get("id") instanceof JsonObject)) return false;
        JsonObject x = a.getAsJsonObject("id"), y = b.getAsJsonObject("id");
        java.util.Set<String> names = new java.util.HashSet<>(x.keySet());
        names.addAll(y.keySet());
        for (String n : names) {
            JsonElement u = x.get(n) == null ? JsonNull.INSTANCE : x.get(n);
            JsonElement v = y.get(n) == null ? JsonNull.INSTANCE : y.get(n);
            boolean date = n.equals("times") || n.endsWith("Time") || n.endsWith("Date");
            boolean eq = u.isJsonNull() || v.isJsonNull() ? u.isJsonNull() && v.isJsonNull()
                    : date ? time(u).equals(time(v)) : same(u, v);
            if (!eq) return false;
        }
        return true;
    }

    /**
     * Adds a new entity and returns it. A kind keyed by a number gets the next one when the entity
     * has none; an "id" with a sequenceNo of 0 gets the next sequence within the rest of its id.
     * Returns null, adding nothing, when an entity with that key is already stored.
     */
    JsonObject insert(String kind, JsonObject entity) {
        JsonObject e = entity.deepCopy();
        String key = NUMBERED.get(kind);
        if (key != null) {
            if (number(e.get(key)) == 0) e.addProperty(key, next(all(kind), key));
        } else if (e.get("id") instanceof JsonObject && e.getAsJsonObject("id").has("sequenceNo")
                && number(e.getAsJsonObject("id").get("sequenceNo")) == 0) {
            JsonObject id = e.getAsJsonObject("id");
            Map<String, JsonElement> scope = new HashMap<>();
            for (Map.Entry<String, JsonElement> f : id.entrySet()) {
                if (!f.getKey().equals("sequenceNo")) scope.put(f.getKey(), f.getValue());
            }
            id.addProperty("sequenceNo", next(find(kind, scope), "sequenceNo"));
        }
        if (stored(kind, e) != null) return null;
        all(kind).add(e);
        return e;
    }

    /** Writes the given fields over the stored entity with the same key; false when there is none. */
    boolean update(String kind, JsonObject entity) {
        JsonObject stored = stored(kind, entity);
        if (stored == null) return false;
        for (Map.Entry<String, JsonElement> f : entity.entrySet()) stored.add(f.getKey(), f.getValue().deepCopy());
        return true;
    }

    boolean delete(String kind, JsonObject entity) {
        JsonObject stored = stored(kind, entity);
        return stored != null && all(kind).remove(stored);
    }

    private static long next(List<JsonObject> in, String field) {
        long max = 0;
        for (JsonObject o : in) max = Math.max(max, (long) number(field(o, field)));
        return max + 1;
    }

    static Map<String, JsonElement> where(Object... pairs) {
        Map<String, JsonElement> m = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            m.put((String) pairs[i], v == null ? JsonNull.INSTANCE : v instanceof JsonElement ? (JsonElement) v
                    : v instanceof Number ? new JsonPrimitive((Number) v) : new JsonPrimitive(String.valueOf(v)));
        }
        return m;
    }
}
