// Stand-in for the host platform: reads the module's metadata (entities, fields, entries, form
// plug-ins, operations with their plug-ins and validators) from metadata/<name>.json on the class path.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;

/**
 * Parses each metadata/<name>.json on the class path once and caches it; type() builds and caches
 * an entity type, a bill type when it or an entity it extends has a billno field, adding the
 * extended entity's fields and table first, then its own. A field whose value is an object becomes
 * an entry with a seq column plus its own fields; a string value gives kind, referred entity for
 * basedata kinds, then caption, and a multi-basedata field gets rows of one fbasedataid column.
 */
public final class Metadata {
    private static final Map<String, JSONObject> FILES = new ConcurrentHashMap<>();
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private Metadata() {
    }

    /** The metadata file of an entity or form; fails when the module ships none. */
    public static JSONObject file(String name) {
        return FILES.computeIfAbsent(name, key -> {
            try (InputStream in = Metadata.class.getClassLoader().getResourceAsStream("metadata/" + key + ".json")) {
                if (in == null) {
                    throw new IllegalArgumentException("No metadata for entity " + key);
                }
                return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    public static MainEntityType type(String name) {
        MainEntityType type = TYPES.get(name);
        if (type == null) {
            type = isBill(name) ? new BillEntityType(name) : new MainEntityType(name);
            addFields(type, name);
            TYPES.put(name, type);
        }
        return type;
    }

    /** A bill has a number, of its own or of the entity it extends. */
    private static boolean isBill(String name) {
        JSONObject fields = file(name).getJSONObject("fields");
        String base = file(name).getString("extends");
        return fields != null && fields.containsKey("billno") || base != null && isBill(base);
    }

    private static void addFields(MainEntityType type, String name) {
        JSONObject meta = file(name);
        String base = meta.getString("extends");
        if (base != null) {
            addFields(type, base);
            type.setTable(type(base).getTable());
        }
        addFields(type, meta.getJSONObject("fields"));
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            String key = field.getKey();
            if (field.getValue() instanceof JSONObject) {
                JSONObject entry = (JSONObject) field.getValue();
                DynamicProperty prop = type.addProperty(key, DynamicProperty.Kind.ENTRY, null, entry.getString("caption"));
                DynamicObjectType rowType = new DynamicObjectType(key);
                rowType.addProperty("seq", DynamicProperty.Kind.INTEGER, null, null);
                addFields(rowType, entry.getJSONObject("fields"));
                rowType.setParentProperty(prop);
                prop.setItemType(rowType);
                continue;
            }
            // "<type>[ <entity referred to>][ <caption>]"
            String[] spec = field.getValue().toString().split(" ", 2);
            DynamicProperty.Kind kind = DynamicProperty.Kind.valueOf(spec[0].toUpperCase(Locale.ROOT));
            String ref = null;
            String caption = spec.length > 1 ? spec[1] : null;
            if (kind == DynamicProperty.Kind.BASEDATA || kind == DynamicProperty.Kind.MULBASEDATA) {
                String[] refAndCaption = caption.split(" ", 2);
                ref = refAndCaption[0];
                caption = refAndCaption.length > 1 ? refAndCaption[1] : null;
            }
            DynamicProperty prop = type.addProperty(key, kind, ref, caption);
            if (kind == DynamicProperty.Kind.MULBASEDATA) {
                DynamicObjectType rowType = new DynamicObjectType(key);
                rowType.addProperty("fbasedataid", DynamicProperty.Kind.BASEDATA, ref, null);
                rowType.setParentProperty(prop);
                prop.setItemType(rowType);
            }
        }
    }

    /** An operation of an entity: its type, plug-ins and validators; null when the entity has none of that key. */
    public static JSONObject operation(String entity, String opKey) {
        JSONObject ops = file(entity).getJSONObject("operations");
        return ops == null ? null : ops.getJSONObject(opKey);
    }

    /** Creates a plug-in or validator that the metadata names (it may be package-private). */
    public static Object create(String className) {
        try {
            Constructor<?> constructor = Class.forName(className).getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + className, e);
        }
    }
}
