/* Stand-in for the host platform (kd.bos): only what the project's code calls. */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {
    private final List<QFilter> qFilters = new ArrayList<QFilter>();

    public List<QFilter> getQFilters() { return qFilters; }
}
