// Stand-in for the host platform: the rows of an entry, of a multi-reference field, or of a query.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private final transient DynamicObjectType type;
    private final transient DynamicObject parent;

    public DynamicObjectCollection() {
        this(null, null);
    }

    public DynamicObjectCollection(DynamicObjectType type, DynamicObject parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** The object owning these rows (null for a free collection). */
    public DynamicObject getParent() {
        return parent;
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

    @Override
    public boolean add(DynamicObject d) {
        attach(d);
        return super.add(d);
    }

    @Override
    public void add(int index, DynamicObject d) {
        attach(d);
        super.add(index, d);
    }

    @Override
    public DynamicObject set(int index, DynamicObject d) {
        attach(d);
        return super.set(index, d);
    }

    @Override
    public boolean addAll(Collection<? extends DynamicObject> c) {
        for (DynamicObject d : c) {
            attach(d);
        }
        return super.addAll(c);
    }

    @Override
    public boolean addAll(int index, Collection<? extends DynamicObject> c) {
        for (DynamicObject d : c) {
            attach(d);
        }
        return super.addAll(index, c);
    }

    private void attach(DynamicObject d) {
        if (d != null && parent != null) {
            d.setParent(parent);
        }
    }
}
