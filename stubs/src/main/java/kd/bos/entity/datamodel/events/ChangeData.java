/* Stand-in for the host platform (kd.bos): only what the project's code calls. */
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;

/** One changed value: row index (0 for a header field), old and new value, and the changed object. */
public class ChangeData {
    private final int rowIndex;
    private final Object oldValue;
    private final Object newValue;
    private final DynamicObject dataEntity;

    public ChangeData(int rowIndex, Object oldValue, Object newValue, DynamicObject dataEntity) {
        this.rowIndex = rowIndex;
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.dataEntity = dataEntity;
    }

    public int getRowIndex() { return rowIndex; }

    public Object getOldValue() { return oldValue; }

    public Object getNewValue() { return newValue; }

    public DynamicObject getDataEntity() { return dataEntity; }
}
