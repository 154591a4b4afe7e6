// Stand-in for the host platform: the rows of an entry, of a multi-reference field, or of a query.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private final transient DynamicObjectType type;

    public DynamicObjectCollection() {
        this(null);
    }

    public DynamicObjectCollection(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** Appends a new row with default values; its "seq" (if any) is its 1-based position. */
    public DynamicObject addNew() {
        if (type == null) {
            throw new IllegalStateException("collection without a row type");
        }
        DynamicObject row = new DynamicObject(type);
        add(row);
        if (type.getProperty("seq") != null) {
            row.set("seq", size());
        }
        return row;
    }
}
