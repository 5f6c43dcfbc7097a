// Stand-in for the host platform: the data of a form over one record; setValue fires propertyChanged
// on the form's plug-ins unless the value is unchanged.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class DataModel implements IDataModel {
    private final FormView view;
    private DynamicObject dataEntity;
    private boolean dataChanged;

    DataModel(MainEntityType type, FormView view) {
        this.view = view;
        this.dataEntity = new DynamicObject(type);
    }

    void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    /** Whether the user changed the data since it was loaded or the flag was last cleared. */
    public boolean isDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    /** The record or entry row that holds a field. */
    private DynamicObject holder(String key, int row) {
        if (dataEntity.getDynamicObjectType().getProperty(key) != null) {
            return dataEntity;
        }
        DynamicProperty entry = dataEntity.getDynamicObjectType().findEntryOf(key);
        if (entry == null) {
            throw new IllegalArgumentException("The form has no field " + key);
        }
        return getEntryRowEntity(entry.getName(), row);
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, 0);
    }

    @Override
    public Object getValue(String key, int row) {
        return holder(key, row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, 0);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject holder = holder(key, row);
        Object oldValue = holder.get(key);
        holder.set(key, value);
        Object newValue = holder.get(key);
        boolean same = oldValue instanceof BigDecimal && newValue instanceof BigDecimal
                ? ((BigDecimal) oldValue).compareTo((BigDecimal) newValue) == 0 : Objects.equals(oldValue, newValue);
        if (!same) {
            dataChanged = true;
            DynamicProperty prop = holder.getDynamicObjectType().getProperty(key);
            PropertyChangedArgs args = new PropertyChangedArgs(prop, new ChangeData[]{new ChangeData(holder, row, oldValue, newValue)});
            view.getPlugIns().forEach(p -> p.propertyChanged(args));
        }
    }

    /** Adds a row at the end of an entry (the user's "add row"); the plug-ins hear afterAddRow. */
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        AfterAddRowEventArgs args = new AfterAddRowEventArgs(rows.getDynamicObjectType().getParentProperty());
        view.getPlugIns().forEach(p -> p.afterAddRow(args));
        return rows.size() - 1;
    }

    /** Deletes rows of an entry unless a plug-in cancels beforeDeleteRow. */
    public void deleteEntryRows(String entryKey, int[] rowIndexs) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        BeforeDeleteRowEventArgs args = new BeforeDeleteRowEventArgs(rows.getDynamicObjectType().getParentProperty(), rowIndexs);
        view.getPlugIns().forEach(p -> p.beforeDeleteRow(args));
        if (args.isCancel()) {
            return;
        }
        int[] sorted = rowIndexs.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            rows.remove(sorted[i]);
        }
        dataChanged = true;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryEntity(entryKey).get(row);
    }
}
