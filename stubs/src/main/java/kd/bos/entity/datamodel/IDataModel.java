// Stand-in for the host platform: the data model of a view (one data object of the form's entity, current rows of its entries).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    Object getValue(String prop);

    Object getValue(String prop, int row);

    Object getValue(String prop, int row, int parentRow);

    void setValue(String prop, Object value);

    void setValue(String prop, Object value, int row);

    void setValue(String prop, Object value, int row, int parentRow);

    int getEntryCurrentRowIndex(String entryKey);

    DynamicObjectCollection getEntryEntity(String entryKey);

    int getEntryRowCount(String entryKey);

    int createNewEntryRow(String entryKey);

    int[] batchCreateNewEntryRow(String entryKey, int count);

    void deleteEntryData(String entryKey);

    void deleteEntryRow(String entryKey, int row);

    DynamicObject getDataEntity();

    MainEntityType getDataEntityType();

    void setDataChanged(boolean changed);
}
