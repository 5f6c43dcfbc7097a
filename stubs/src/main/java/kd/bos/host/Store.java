// Stand-in for the host platform: the database of business records, in memory. Records are kept per
// entity as plain maps (basedata as pks, entries as row lists) and loaded from JSON data
// ({"entity": [ {record}, ... ]}); ids are longs from one counter.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public final class Store {
    /**
     * Unlike the platform's database, this store holds records only in static in-memory maps,
     * keyed by table name and then by id, so every form in the JVM shares them and they are lost
     * when it ends.
     */
    private static Map<String, LinkedHashMap<Long, Map<String, Object>>> tables = new HashMap<>();
    private static long nextId = 1_000_000L;

    private Store() {
    }

    public static synchronized void clear() {
        tables = new HashMap<>();
    }

    /** Adds the records of a JSON data resource on the class path. */
    public static void loadResource(String resource) {
        try (InputStream in = Store.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalArgumentException("No data resource " + resource);
            }
            loadJson(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void loadJson(String json) {
        JSONObject data = JSON.parseObject(json, Feature.OrderedField);
        for (String entity : data.keySet()) {
            String table = Metadata.type(entity).getTable();
            for (Object record : data.getJSONArray(entity)) {
                Map<String, Object> raw = normalize((JSONObject) record);
                table(table).put((Long) raw.get("id"), raw);
            }
        }
    }

    private static Map<String, Object> normalize(JSONObject record) {
        Map<String, Object> raw = new HashMap<>();
        for (Map.Entry<String, Object> field : record.entrySet()) {
            Object value = field.getValue();
            if (value instanceof JSONArray && !((JSONArray) value).isEmpty() && ((JSONArray) value).get(0) instanceof JSONObject) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (Object row : (JSONArray) value) {
                    Map<String, Object> rawRow = normalize((JSONObject) row);
                    rawRow.putIfAbsent("seq", rows.size() + 1);
                    rows.add(rawRow);
                }
                value = rows;
            }
            raw.put(field.getKey().toLowerCase(Locale.ROOT), value);
        }
        Long id = toLong(raw.get("id"));
        if (id == null || id == 0L) {
            id = newId();
        }
        nextId = Math.max(nextId, id + 1);
        raw.put("id", id);
        return raw;
    }

    public static synchronized long newId() {
        return nextId++;
    }

    static LinkedHashMap<Long, Map<String, Object>> table(String table) {
        return tables.computeIfAbsent(table, key -> new LinkedHashMap<>());
    }

    /** Every record of an entity, whole, with basedata resolved. */
    public static synchronized List<DynamicObject> records(DynamicObjectType type) {
        List<DynamicObject> records = new ArrayList<>();
        for (Map<String, Object> raw : table(type.getTable()).values()) {
            records.add(toObject(type, raw, new HashMap<>()));
        }
        return records;
    }

    /** One record, whole, or null. */
    public static synchronized DynamicObject record(DynamicObjectType type, Object pk) {
        Map<String, Object> raw = table(type.getTable()).get(toLong(pk));
        return raw == null ? null : toObject(type, raw, new HashMap<>());
    }

    /** The record a basedata field refers to, or null. */
    public static synchronized DynamicObject loadRef(String entity, Object pk) {
        return ref(entity, pk, new HashMap<>());
    }

    private static DynamicObject ref(String entity, Object pk, Map<String, DynamicObject> memo) {
        Long id = toLong(pk);
        if (id == null || id == 0L) {
            return null;
        }
        DynamicObject known = memo.get(entity + ":" + id);
        if (known != null) {
            return known;
        }
        DynamicObjectType type = Metadata.type(entity);
        Map<String, Object> raw = table(type.getTable()).get(id);
        return raw == null ? null : toObject(type, raw, memo);
    }

    @SuppressWarnings("unchecked")
    private static DynamicObject toObject(DynamicObjectType type, Map<String, Object> raw, Map<String, DynamicObject> memo) {
        DynamicObject obj = new DynamicObject(type);
        obj.setPkValue(toLong(raw.get("id")));
        if (type.getParentProperty() == null) {
            memo.put(type.getName() + ":" + obj.getPkValue(), obj);
        }
        for (DynamicProperty prop : type.getProperties()) {
            Object value = raw.get(prop.getName().toLowerCase(Locale.ROOT));
            if (value == null || "id".equals(prop.getName())) {
                continue;
            }
            switch (prop.getKind()) {
                case BASEDATA:
                    obj.set(prop.getName(), ref(prop.getRefEntity(), value, memo));
                    break;
                case MULBASEDATA:
                    DynamicObjectCollection refs = obj.getDynamicObjectCollection(prop.getName());
                    for (Object pk : (List<Object>) value) {
                        DynamicObject ref = ref(prop.getRefEntity(), pk, memo);
                        if (ref != null) {
                            refs.addNew().set("fbasedataid", ref);
                        }
                    }
                    break;
                case ENTRY:
                    DynamicObjectCollection rows = obj.getDynamicObjectCollection(prop.getName());
                    for (Map<String, Object> row : (List<Map<String, Object>>) value) {
                        rows.add(toObject(prop.getItemType(), row, memo));
                    }
                    break;
                default:
                    obj.set(prop.getName(), value);
            }
        }
        return obj;
    }

    private static Map<String, Object> toRaw(DynamicObject obj) {
        Map<String, Object> raw = new HashMap<>();
        raw.put("id", obj.getPkValue());
        for (DynamicProperty prop : obj.getDynamicObjectType().getProperties()) {
            Object value = obj.get(prop.getName());
            String key = prop.getName().toLowerCase(Locale.ROOT);
            if (prop.getKind() == DynamicProperty.Kind.BASEDATA) {
                raw.put(key, value == null ? null : ((DynamicObject) value).getPkValue());
            } else if (prop.getKind() == DynamicProperty.Kind.MULBASEDATA) {
                List<Object> pks = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    DynamicObject ref = row.getDynamicObject("fbasedataid");
                    if (ref != null) {
                        pks.add(ref.getPkValue());
                    }
                }
                raw.put(key, pks);
            } else if (prop.getKind() == DynamicProperty.Kind.ENTRY) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(toRaw(row));
                }
                raw.put(key, rows);
            } else if (!"id".equals(prop.getName())) {
                raw.put(key, value);
            }
        }
        return raw;
    }

    /** Writes a data entity: new bills and rows get ids, entry rows get seq 1..n. */
    public static synchronized void save(DynamicObject obj) {
        assignIds(obj);
        Map<String, Object> raw = toRaw(obj);
        LinkedHashMap<Long, Map<String, Object>> table = table(obj.getDynamicObjectType().getTable());
        Map<String, Object> merged = new HashMap<>(table.getOrDefault((Long) obj.getPkValue(), Map.of()));
        merged.putAll(raw);
        table.put((Long) obj.getPkValue(), merged);
    }

    private static void assignIds(DynamicObject obj) {
        Long id = toLong(obj.getPkValue());
        obj.setPkValue(id == null || id == 0L ? newId() : id);
        for (DynamicProperty entry : obj.getDynamicObjectType().getEntries()) {
            int seq = 1;
            for (DynamicObject row : obj.getDynamicObjectCollection(entry.getName())) {
                row.set("seq", seq++);
                assignIds(row);
            }
        }
    }

    /** A copy of the store to put back when a transaction fails. */
    public static synchronized Object snapshot() {
        Map<String, LinkedHashMap<Long, Map<String, Object>>> copy = new HashMap<>();
        tables.forEach((name, rows) -> copy.put(name, new LinkedHashMap<>(rows)));
        return copy;
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        tables = (Map<String, LinkedHashMap<Long, Map<String, Object>>>) snapshot;
    }

    /** A date from a Date or from "yyyy-MM-dd[ HH:mm:ss]". */
    public static Date toDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        String text = value.toString();
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date: " + text, e);
        }
    }

    /** A flag from a Boolean, "true" or "1". */
    public static boolean isTrue(Object value) {
        return value instanceof Boolean ? (Boolean) value : value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }

    public static Long toLong(Object pk) {
        if (pk == null || "".equals(pk)) {
            return null;
        }
        if (pk instanceof DynamicObject) {
            return toLong(((DynamicObject) pk).getPkValue());
        }
        return pk instanceof Number ? ((Number) pk).longValue() : Long.valueOf(pk.toString());
    }
}
