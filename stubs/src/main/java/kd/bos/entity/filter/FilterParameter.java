/* Stand-in for the host platform (kd.bos): only what the project's code calls. */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** Filters of a list: one main filter plus a list of filters, all of which must hold. */
public class FilterParameter {
    private QFilter filter;
    private List<QFilter> qFilters = new ArrayList<QFilter>();

    public QFilter getFilter() { return filter; }

    public void setFilter(QFilter filter) { this.filter = filter; }

    public List<QFilter> getQFilters() { return qFilters; }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters == null ? new ArrayList<QFilter>() : qFilters;
    }
}
