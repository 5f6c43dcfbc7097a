// Stand-in for the host platform: the type of a data entity or of an entry row, built from metadata.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;

public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();
    private String table;
    private DynamicProperty parentProperty;

    public DynamicObjectType(String name) {
        this.name = name;
        this.table = name;
        addProperty("id", DynamicProperty.Kind.LONG, null, null);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DynamicObjectType getParent() {
        return parentProperty == null ? null : parentProperty.getParent();
    }

    /** The store table whose records this type reads and writes (a form may extend an entity). */
    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public DynamicProperty addProperty(String propName, DynamicProperty.Kind kind, String ref, String caption) {
        DynamicProperty prop = kind == DynamicProperty.Kind.ENTRY ? new EntryProp(this, propName, caption)
                : kind == DynamicProperty.Kind.BASEDATA ? new BasedataProp(this, propName, ref, caption)
                : new FieldProp(this, propName, kind, ref, caption);
        properties.put(propName.toLowerCase(Locale.ROOT), prop);
        return prop;
    }

    /** The property of that name, ignoring case, or null. */
    public DynamicProperty getProperty(String propName) {
        return propName == null ? null : properties.get(propName.toLowerCase(Locale.ROOT));
    }

    public DataEntityPropertyCollection getProperties() {
        return new DataEntityPropertyCollection(this, properties.values());
    }

    public DynamicProperty getPrimaryKey() {
        return getProperty("id");
    }

    /** The entry or multi-basedata property whose rows have this type, or null for a main entity. */
    public DynamicProperty getParentProperty() {
        return parentProperty;
    }

    public void setParentProperty(DynamicProperty parentProperty) {
        this.parentProperty = parentProperty;
    }

    /** The entry of this type, or of an entry below it, that holds the named field. */
    public DynamicProperty findEntryOf(String field) {
        for (DynamicProperty prop : getEntries()) {
            if (prop.getItemType().getProperty(field) != null) {
                return prop;
            }
            DynamicProperty inner = prop.getItemType().findEntryOf(field);
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    /** Every field of this type and of its entries, by name. */
    public Map<String, DynamicProperty> collectFields(Map<String, DynamicProperty> into) {
        for (DynamicProperty prop : properties.values()) {
            into.put(prop.getName(), prop);
            if (prop.getKind() == DynamicProperty.Kind.ENTRY) {
                prop.getItemType().collectFields(into);
            }
        }
        return into;
    }

    public List<DynamicProperty> getEntries() {
        List<DynamicProperty> entries = new ArrayList<>();
        for (DynamicProperty prop : properties.values()) {
            if (prop.getKind() == DynamicProperty.Kind.ENTRY) {
                entries.add(prop);
            }
        }
        return entries;
    }
}
