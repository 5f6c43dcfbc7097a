// Stand-in for the host platform: one property of an entity, typed by the module's metadata.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    /** Field types of the metadata files; ANY holds a query row's values as they are. */
    public enum Kind { ANY, TEXT, INTEGER, LONG, DECIMAL, BOOLEAN, DATE, BASEDATA, MULBASEDATA, ENTRY }

    private final String name;
    private final Kind kind;
    private final String caption;
    private final String refEntity;
    private final DynamicObjectType parent;
    private DynamicObjectType itemType;

    public DynamicProperty(DynamicObjectType parent, String name, Kind kind, String refEntity, String caption) {
        this.parent = parent;
        this.name = name;
        this.kind = kind;
        this.refEntity = refEntity;
        this.caption = caption == null ? name : caption;
    }

    @Override
    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return new LocaleString(caption);
    }

    @Override
    public DynamicObjectType getParent() {
        return parent;
    }

    public Kind getKind() {
        return kind;
    }

    /** The entity a basedata or multi-basedata field refers to. */
    public String getRefEntity() {
        return refEntity;
    }

    /** The row type of an entry or of a multi-basedata field. */
    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }
}
