// Stand-in for the host platform: the data of a form.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    void setDataChanged(boolean dataChanged);

    boolean getDataChanged();

    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    int getEntryRowCount(String entryKey);

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    IDataEntityProperty getProperty(String key);

    Object getValue(String key, int row, int parentRow);

    void setValue(String key, Object value, int row, int parentRow);

    void beginInit();

    void endInit();

    int getEntryCurrentRowIndex(String entryKey);

    int[] appendEntryRow(String entryKey, int row, int count);

    void deleteEntryRow(String entryKey, int row);

    void deleteEntryRows(String entryKey, int[] rowIndexs);

    MainEntityType getDataEntityType();

    int createNewEntryRow(String entryKey);

    int[] batchCreateNewEntryRow(String entryKey, int rowCount);
}
