/* Stand-in for the host platform (kd.bos): only what the project's code calls. */
package kd.bos.list;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Query;
import kd.bos.standin.Store;

/**
 * A list of the stored objects of one entity that pass its filter and its filter parameter. The
 * rows are read from the store when first needed and again on refresh / refreshData.
 */
public class BillList extends Control {
    private final String entity;
    private QFilter filter;
    private FilterParameter filterParameter = new FilterParameter();
    private List<DynamicObject> rows;
    private final List<Object> selected = new ArrayList<Object>();
    private Object focusRowPkId;
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<HyperLinkClickListener>();

    public BillList(String key, IFormView view, String entity) {
        super(key, view);
        this.entity = entity;
    }

    /** The entity listed. */
    public String getEntityId() { return entity; }

    public void setFilter(QFilter filter) { this.filter = filter; }

    public FilterParameter getFilterParameter() { return filterParameter; }

    public void setFilterParameter(FilterParameter filterParameter) {
        this.filterParameter = filterParameter == null ? new FilterParameter() : filterParameter;
    }

    public void refresh() { read(); }

    public void refreshData() { read(); }

    public ListSelectedRowCollection getSelectedRows() { return new ListSelectedRowCollection(selected); }

    public Object getFocusRowPkId() { return focusRowPkId; }

    public void addHyperClickListener(HyperLinkClickListener listener) { hyperListeners.add(listener); }

    /** Host side: every filter in force (filter, the parameter's filter and its filters). */
    public List<QFilter> getAllFilters() {
        List<QFilter> all = new ArrayList<QFilter>();
        if (filter != null) {
            all.add(filter);
        }
        if (filterParameter.getFilter() != null) {
            all.add(filterParameter.getFilter());
        }
        all.addAll(filterParameter.getQFilters());
        return all;
    }

    /** Host side: the rows shown (read from the store if not read yet). */
    public List<DynamicObject> getRows() {
        if (rows == null) {
            read();
        }
        return Collections.unmodifiableList(rows);
    }

    /** Host side: forget the rows read, so they are read again when next needed. */
    public void clearRows() { rows = null; }

    /** Host side: the user selects these rows (by pk; each must be shown); the last one is focused. */
    public void select(Object... pks) {
        List<Object> chosen = new ArrayList<Object>();
        for (Object pk : pks) {
            DynamicObject row = rowOf(pk);
            if (row == null) {
                throw new IllegalArgumentException("list " + getKey() + " shows no row with pk " + pk);
            }
            chosen.add(row.getPkValue());
        }
        selected.clear();
        selected.addAll(chosen);
        focusRowPkId = chosen.isEmpty() ? null : chosen.get(chosen.size() - 1);
    }

    /** Host side: the user clicks the hyperlink of a field in a row; that row gets the focus. */
    public void clickHyperlink(String fieldName, int row) {
        List<DynamicObject> shown = getRows();
        focusRowPkId = row >= 0 && row < shown.size() ? shown.get(row).getPkValue() : null;
        HyperLinkClickEvent e = new HyperLinkClickEvent(this, fieldName, row);
        for (HyperLinkClickListener l : new ArrayList<HyperLinkClickListener>(hyperListeners)) {
            l.hyperLinkClick(e);
        }
    }

    private void read() {
        rows = Query.objects(entity, getAllFilters().toArray(new QFilter[0]));
        List<Object> still = new ArrayList<Object>();
        for (Object pk : selected) {
            if (rowOf(pk) != null) {
                still.add(pk);
            }
        }
        selected.retainAll(still);
        if (focusRowPkId != null && rowOf(focusRowPkId) == null) {
            focusRowPkId = null;
        }
    }

    private DynamicObject rowOf(Object pk) {
        Long id = Store.toId(pk);
        for (DynamicObject row : getRows()) {
            if (id != null && id.equals(Store.toId(row.getPkValue()))) {
                return row;
            }
        }
        return null;
    }
}
