/* Stand-in for the host platform (kd.bos): only what the project's code calls. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

/**
 * The data of a form. Entry fields without a row, and sub-entries, work relative to the focused
 * row of their entry (of the parent entry for sub-entries). setValue, createNewEntryRow and
 * batchCreateNewEntryRow tell the plugins (propertyChanged, afterAddRow) unless beginInit is in force.
 */
public interface IDataModel {
    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    int createNewEntryRow(String entryKey);

    int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values);

    void deleteEntryData(String entryKey);

    DynamicObjectCollection getEntryEntity(String entryKey);

    int getEntryRowCount(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    DynamicObject getDataEntity();

    MainEntityType getDataEntityType();

    void beginInit();

    void endInit();

    void updateCache();
}
