// Stand-in for the host platform: a data entity (bill, basedata record, entry row or query row),
// typed by its entity's metadata. Property names match ignoring case.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.host.Store;

/**
 * Keeps every value in one map keyed by the lower-cased property name, and passes each value set,
 * or read while still unset, through convert by the property's kind, so numbers, flags and entries
 * never read as null. get tries a name in this order: own property, a dotted path through a
 * basedata value, a basedata pk by the "_id" suffix, then the pk; any other name throws.
 */
public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private Object parent;
    private final DataEntityState dataEntityState = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        values.put("id", 0L);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public void setPkValue(Object pk) {
        values.put("id", pk);
    }

    public Object get(String name) {
        DynamicProperty prop = type.getProperty(name);
        if (prop != null) {
            String key = prop.getName().toLowerCase(Locale.ROOT);
            Object value = values.get(key);
            if (value == null) {
                // numbers, flags and entries have a default; text, dates and basedata stay null
                value = convert(prop, null);
                values.put(key, value);
            }
            return value;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        DynamicProperty ref = idOwner(name);
        if (ref != null) {
            Object value = get(ref.getName());
            return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : 0L;
        }
        if ("id".equalsIgnoreCase(name)) {
            return getPkValue();
        }
        throw new IllegalArgumentException("The entity " + type.getName() + " has no property " + name);
    }

    public void set(String name, Object value) {
        DynamicProperty prop = type.getProperty(name);
        if (prop == null) {
            DynamicProperty ref = idOwner(name);
            if (ref == null && "id".equalsIgnoreCase(name)) {
                setPkValue(Store.toLong(value));
                return;
            }
            if (ref == null) {
                throw new IllegalArgumentException("The entity " + type.getName() + " has no property " + name);
            }
            prop = ref;
        }
        values.put(prop.getName().toLowerCase(Locale.ROOT), convert(prop, value));
    }

    private DynamicProperty idOwner(String name) {
        if (name.length() > 3 && name.toLowerCase(Locale.ROOT).endsWith("_id")) {
            DynamicProperty ref = type.getProperty(name.substring(0, name.length() - 3));
            if (ref != null && ref.getKind() == DynamicProperty.Kind.BASEDATA) {
                return ref;
            }
        }
        return null;
    }

    private Object convert(DynamicProperty prop, Object value) {
        switch (prop.getKind()) {
            case ANY:
                return value;
            case TEXT:
                return value == null ? null : String.valueOf(value);
            case INTEGER:
                // An empty string counts as unset and gives 0; any other text is parsed, so "abc"
                // throws NumberFormatException.
                return value == null || "".equals(value) ? 0 : value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString());
            case LONG:
                return value == null || "".equals(value) ? 0L : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
            case DECIMAL:
                return value == null || "".equals(value) ? BigDecimal.ZERO : value instanceof BigDecimal ? value : new BigDecimal(value.toString());
            case BOOLEAN:
                return Store.isTrue(value);
            case DATE:
                return Store.toDate(value);
            case BASEDATA:
                if (value == null || value instanceof DynamicObject) {
                    return value;
                }
                return Store.loadRef(prop.getRefEntity(), value);
            default:
                DynamicObjectCollection rows = prop.getKind() == DynamicProperty.Kind.MULBASEDATA
                        ? new MulBasedataDynamicObjectCollection(prop.getItemType(), this) : new DynamicObjectCollection(prop.getItemType(), this);
                if (value instanceof Iterable) {
                    for (Object row : (Iterable<?>) value) {
                        if (prop.getKind() == DynamicProperty.Kind.MULBASEDATA && !(row instanceof DynamicObject
                                && ((DynamicObject) row).getDynamicObjectType() == prop.getItemType())) {
                            // records, pks or the rows of another multi-basedata field
                            boolean refRow = row instanceof DynamicObject && ((DynamicObject) row).getDynamicObjectType().getProperty("fbasedataid") != null;
                            rows.addNew().set("fbasedataid", refRow ? ((DynamicObject) row).get("fbasedataid") : row);
                        } else {
                            rows.add((DynamicObject) row);
                        }
                    }
                }
                return rows;
        }
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : String.valueOf(value);
    }

    public boolean getBoolean(String name) {
        return Store.isTrue(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public Date getDate(String name) {
        return Store.toDate(get(name));
    }

    public int getInt(String name) {
        Object value = get(name);
        return value == null ? 0 : value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString());
    }

    public long getLong(String name) {
        Object value = get(name);
        return value == null ? 0L : value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /**
     * A record of an entity (as a basedata value) stands for that record, however it was loaded or
     * set; entry rows, query rows and new records (pk 0) are only equal to themselves.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DynamicObject) || !(type instanceof MainEntityType)) {
            return false;
        }
        Object pk = getPkValue();
        return ((DynamicObject) other).type == type && pk != null && !Long.valueOf(0L).equals(pk) && pk.equals(((DynamicObject) other).getPkValue());
    }

    @Override
    public int hashCode() {
        // Every record of a main entity type hashes to its type name, whatever its pk, which keeps
        // hashCode consistent with equals; other rows hash by identity.
        return type instanceof MainEntityType ? type.getName().hashCode() : System.identityHashCode(this);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }

    /** A text field in the user's language. */
    public ILocaleString getLocaleString(String name) {
        return new LocaleString(getString(name));
    }
}
