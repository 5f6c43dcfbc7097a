// Stand-in for the host platform: the data of a form over one record; setValue fires propertyChanged
// on the form's plug-ins unless the value is unchanged or the model is between beginInit and endInit;
// a sub-entry (an entry in an entry row) shows the rows under the current row of its entry, which only
// the user's actions move.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class DataModel implements IBillModel {
    private final FormView view;
    private DynamicObject dataEntity;
    private boolean dataChanged;
    private boolean initializing;
    /** The row the user last worked on, per entry. */
    private final Map<String, Integer> currentRows = new HashMap<>();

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

    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    /** The record or entry row that holds a field; a sub-entry's row lies under the row parentRow of its entry (-1: the current row). */
    private DynamicObject holder(String key, int row, int parentRow) {
        DynamicObjectType type = dataEntity.getDynamicObjectType();
        DynamicProperty entry = type.getProperty(key) == type.getPrimaryKey() ? declaringEntry(key) : null;
        if (entry == null && type.getProperty(key) != null) {
            return dataEntity;
        }
        entry = entry == null ? type.findEntryOf(key) : entry;
        if (entry == null) {
            throw new IllegalArgumentException("The form has no field " + key);
        }
        DynamicObjectCollection rows = rows(entry, parentRow);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    /** The entry whose metadata names a field of the key: a form's "id" there is that field, not the pk. */
    private DynamicProperty declaringEntry(String key) {
        for (DynamicProperty entry : dataEntity.getDynamicObjectType().getEntries()) {
            DynamicProperty field = entry.getItemType().getProperty(key);
            if (field != null && field.getDisplayName().getLocaleValue() != null) {
                return entry;
            }
        }
        return null;
    }

    /** The rows of an entry; those of a sub-entry under the row parentRow of its entry (-1: the current row). */
    private DynamicObjectCollection rows(DynamicProperty entry, int parentRow) {
        DynamicProperty parentEntry = entry.getParent().getParentProperty();
        if (parentEntry == null) {
            return dataEntity.getDynamicObjectCollection(entry.getName());
        }
        return rows(parentEntry, -1).get(parentRow(entry, parentRow)).getDynamicObjectCollection(entry.getName());
    }

    /** The parent row of a sub-entry's row: the one given, else the current row of its entry; -1 for an entry of the form. */
    private int parentRow(DynamicProperty entry, int parentRow) {
        DynamicProperty parentEntry = entry == null ? null : entry.getParent().getParentProperty();
        return parentEntry == null ? -1 : parentRow >= 0 ? parentRow : getEntryCurrentRowIndex(parentEntry.getName());
    }

    /** Whether the user changed the data since it was loaded or the flag was last cleared. */
    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    /** The user focuses a row of an entry; a sub-entry then shows that row's rows. */
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey.toLowerCase(Locale.ROOT), row);
    }

    @Override
    public DynamicProperty getProperty(String key) {
        DynamicObjectType type = dataEntity.getDynamicObjectType();
        DynamicProperty entry = type.getProperty(key) == null ? type.findEntryOf(key) : null;
        return entry == null ? type.getProperty(key) : entry.getItemType().getProperty(key);
    }

    /** A field's value; an entry field of a row the entry does not have reads as null. */
    @Override
    public Object getValue(String key, int row, int parentRow) {
        DynamicObject holder = holder(key, row, parentRow);
        return holder == null ? null : holder.get(key);
    }

    @Override
    public void setValue(String key, Object value, int row, int parentRow) {
        change(holder(key, row, parentRow), key, value, row, parentRow(dataEntity.getDynamicObjectType().findEntryOf(key), parentRow));
    }

    @Override
    public void beginInit() {
        initializing = true;
    }

    @Override
    public void endInit() {
        initializing = false;
    }

    /** The row the user works on in an entry: the row the user last focused, edited or added, else the first; -1 without rows. */
    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey.toLowerCase(Locale.ROOT));
        DynamicProperty entry = dataEntity.getDynamicObjectType().getProperty(entryKey);
        return row != null ? row : entry != null && getEntryRowCount(entryKey) > 0 ? 0 : -1;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, 0);
    }

    @Override
    public Object getValue(String key, int row) {
        return getValue(key, row, -1);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, 0);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        setValue(key, value, row, -1);
    }

    private void change(DynamicObject holder, String key, Object value, int row, int parentRow) {
        Object oldValue = holder.get(key);
        holder.set(key, value);
        Object newValue = holder.get(key);
        boolean same = oldValue instanceof BigDecimal && newValue instanceof BigDecimal
                ? ((BigDecimal) oldValue).compareTo((BigDecimal) newValue) == 0 : Objects.equals(oldValue, newValue);
        if (!same && !initializing) {
            dataChanged = true;
            DynamicProperty prop = holder.getDynamicObjectType().getProperty(key);
            PropertyChangedArgs args = new PropertyChangedArgs(prop, new ChangeData[]{new ChangeData(holder, row, parentRow, oldValue, newValue)});
            view.getPlugIns().forEach(p -> p.propertyChanged(args));
        }
    }

    /** Adds a row at the end of an entry (the user's "add row"); the plug-ins hear afterAddRow. */
    @Override
    public int createNewEntryRow(String entryKey) {
        return batchCreateNewEntryRow(entryKey, 1)[0];
    }

    /** Adds rows at the end of an entry; the plug-ins hear afterAddRow for each. */
    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        return appendEntryRow(entryKey, getEntryRowCount(entryKey) - 1, count);
    }

    /** Inserts rows right after the row given; the plug-ins hear afterAddRow for each. Gives their indexes. */
    @Override
    public int[] appendEntryRow(String entryKey, int row, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] added = new int[count];
        for (int i = 0; i < count; i++) {
            added[i] = row + 1 + i;
            rows.add(added[i], new DynamicObject(rows.getDynamicObjectType()));
        }
        renumber(rows);
        for (int i = 0; i < count; i++) {
            RowDataEntity[] rowData = {new RowDataEntity(added[i])};
            AfterAddRowEventArgs args = new AfterAddRowEventArgs(rows.getDynamicObjectType().getParentProperty(), rowData);
            view.getPlugIns().forEach(p -> p.afterAddRow(args));
        }
        return added;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[]{row});
    }

    /** Deletes rows of an entry unless a plug-in cancels beforeDeleteRow; the plug-ins then hear afterDeleteRow. */
    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexs) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicProperty entry = rows.getDynamicObjectType().getParentProperty();
        BeforeDeleteRowEventArgs args = new BeforeDeleteRowEventArgs(entry, rowIndexs);
        view.getPlugIns().forEach(p -> p.beforeDeleteRow(args));
        if (args.isCancel()) {
            return;
        }
        int[] sorted = rowIndexs.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            rows.remove(sorted[i]);
        }
        renumber(rows);
        dataChanged = true;
        AfterDeleteRowEventArgs after = new AfterDeleteRowEventArgs(entry, rowIndexs);
        view.getPlugIns().forEach(p -> p.afterDeleteRow(after));
    }

    /** Rows are numbered 1..n in their order. */
    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        DynamicProperty entry = getProperty(entryKey);
        return entry == null ? dataEntity.getDynamicObjectCollection(entryKey) : rows(entry, -1);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryEntity(entryKey).get(row);
    }

    @Override
    public MainEntityType getDataEntityType() {
        return (MainEntityType) dataEntity.getDynamicObjectType();
    }

    /** Takes a drawn bill into the form's bill: the rows of its entries are added to the form's. */
    @Override
    public void push(Object dataEntity) {
        DynamicObject drawn = (DynamicObject) dataEntity;
        for (DynamicProperty entry : drawn.getDynamicObjectType().getEntries()) {
            DynamicObjectCollection rows = this.dataEntity.getDynamicObjectCollection(entry.getName());
            for (DynamicObject row : drawn.getDynamicObjectCollection(entry.getName())) {
                rows.add(row);
            }
        }
        dataChanged = true;
    }
}
