/* Stand-in for the host platform (kd.bos): only what the project's code calls. */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;

/** The rows selected in a list, by primary key, in the order they were selected. */
public class ListSelectedRowCollection {
    private final List<Object> pks;

    public ListSelectedRowCollection(List<Object> pks) { this.pks = new ArrayList<Object>(pks); }

    public ListSelectedRowCollection getBillListSelectedRowCollection() { return this; }

    public Object[] getPrimaryKeyValues() { return pks.toArray(); }

    public boolean isEmpty() { return pks.isEmpty(); }

    public int size() { return pks.size(); }
}
