/* Stand-in for the host platform (kd.bos): only what the project's code calls. */
package kd.bos.standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * The data model of a FormView: one DynamicObject of the form's entity. Each entry has a focused
 * row (-1: none); a sub-entry means the rows under the focused row of its parent entry, and an
 * entry field read without a row is read at the focused row. setValue tells the plugins
 * propertyChanged (when the value really changes) and new rows afterAddRow, unless beginInit is in
 * force.
 */
public class FormModel extends AbstractFormDataModel {
    private static final String HEADER = "";
    private final FormView view;
    private final MainEntityType type;
    private DynamicObject data;
    private int initDepth;
    private final Map<String, String> fieldOwner = new HashMap<String, String>();
    private final Map<String, Prop> fieldProps = new HashMap<String, Prop>();
    private final Map<String, String> entryParent = new HashMap<String, String>();
    private final Map<String, Prop> entryProps = new HashMap<String, Prop>();
    private final Map<String, Integer> focus = new HashMap<String, Integer>();

    FormModel(FormView view, DynamicObject data) {
        this.view = view;
        this.data = data;
        this.type = (MainEntityType) data.getDynamicObjectType();
        index(type.getProperties(), HEADER);
    }

    private void index(List<IDataEntityProperty> props, String owner) {
        List<Prop> entries = new ArrayList<Prop>();
        for (IDataEntityProperty ip : props) {
            Prop p = (Prop) ip;
            if ("entry".equals(p.getKind())) {
                entryParent.put(p.getName(), owner);
                entryProps.put(p.getName(), p);
                entries.add(p);
            } else if (!"locale".equals(p.getKind()) && !fieldOwner.containsKey(p.getName())) {
                fieldOwner.put(p.getName(), owner);
                fieldProps.put(p.getName(), p);
            }
        }
        for (Prop e : entries) {
            index(e.getItemType().getProperties(), e.getName());
        }
    }

    // ---- IDataModel ----

    public Object getValue(String key) {
        String owner = ownerOf(key);
        if (HEADER.equals(owner)) {
            return data.get(key);
        }
        return getValue(key, getFocusRow(owner));
    }

    /** A header field ignores the row; an entry field of a row that does not exist reads null. */
    public Object getValue(String key, int row) {
        String owner = ownerOf(key);
        if (HEADER.equals(owner)) {
            return data.get(key);
        }
        DynamicObject r = getEntryRowEntity(owner, row);
        return r == null ? null : r.get(key);
    }

    public void setValue(String key, Object value) {
        String owner = ownerOf(key);
        setValue(key, value, HEADER.equals(owner) ? 0 : getFocusRow(owner));
    }

    /** A reference field takes a DynamicObject or a pk (the object is loaded from the store). */
    public void setValue(String key, Object value, int row) {
        String owner = ownerOf(key);
        DynamicObject target;
        if (HEADER.equals(owner)) {
            target = data;
            row = 0;
        } else {
            DynamicObjectCollection rows = rows(owner, true);
            if (row < 0 || row >= rows.size()) {
                throw new IndexOutOfBoundsException("entry " + owner + " has no row " + row + " (" + rows.size() + " rows)");
            }
            target = rows.get(row);
        }
        Object old = target.get(key);
        boolean rowsField = old instanceof DynamicObjectCollection;
        if (rowsField) {
            DynamicObjectCollection before = (DynamicObjectCollection) old;
            old = new DynamicObjectCollection(before.getDynamicObjectType());
            ((DynamicObjectCollection) old).addAll(before);
        }
        target.set(key, value);
        Object now = target.get(key);
        if (initDepth == 0 && (rowsField || !same(old, now))) {
            PropertyChangedArgs e = new PropertyChangedArgs(property(key), new ChangeData[] {new ChangeData(row, old, now, target)});
            for (AbstractFormPlugin p : view.plugins()) {
                p.propertyChanged(e);
            }
        }
    }

    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = rows(entryKey, true);
        DynamicObject row = rows.addNew();
        int index = rows.size() - 1;
        fireAddRow(entryKey, new RowDataEntity[] {new RowDataEntity(index, row)});
        return index;
    }

    /** Fields the row type does not have are left out. */
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values) {
        DynamicObjectCollection rows = rows(entryKey, true);
        String[] fields = values.getFields();
        int n = values.getRows().size();
        int[] indexes = new int[n];
        RowDataEntity[] added = new RowDataEntity[n];
        for (int i = 0; i < n; i++) {
            Object[] v = values.getRows().get(i);
            DynamicObject row = rows.addNew();
            for (int f = 0; f < fields.length; f++) {
                if (has(row, fields[f])) {
                    row.set(fields[f], v[f]);
                }
            }
            indexes[i] = rows.size() - 1;
            added[i] = new RowDataEntity(indexes[i], row);
        }
        fireAddRow(entryKey, added);
        return indexes;
    }

    public void deleteEntryData(String entryKey) {
        DynamicObjectCollection rows = rows(entryKey, false);
        if (rows != null) {
            rows.clear();
        }
        setFocusRow(entryKey, -1);
        ((EntryGrid) view.getControl(entryKey)).setSelectRows();
    }

    /** The rows of the entry (a sub-entry: of the focused parent row; none focused: no rows). */
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        DynamicObjectCollection rows = rows(entryKey, false);
        return rows != null ? rows : new DynamicObjectCollection(entryProps.get(entryKey).getItemType());
    }

    public int getEntryRowCount(String entryKey) { return getEntryEntity(entryKey).size(); }

    /** The row, or null when the entry has no such row. */
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    public DynamicObject getDataEntity() { return data; }

    public MainEntityType getDataEntityType() { return type; }

    public void beginInit() { initDepth++; }

    public void endInit() { initDepth = Math.max(0, initDepth - 1); }

    /** The stand-in keeps the model in memory, so there is no client cache to write. */
    public void updateCache() {
    }

    // ---- stand-in side ----

    /** The focused row of the entry, -1 if none. */
    public int getFocusRow(String entryKey) {
        Integer r = focus.get(entryKey);
        return r == null ? -1 : r;
    }

    /** Focuses a row; the sub-entries of the entry lose their focus and selection. */
    public void setFocusRow(String entryKey, int row) {
        checkEntry(entryKey);
        focus.put(entryKey, row);
        for (Map.Entry<String, String> e : entryParent.entrySet()) {
            if (entryKey.equals(e.getValue())) {
                setFocusRow(e.getKey(), -1);
                ((EntryGrid) view.getControl(e.getKey())).setSelectRows();
            }
        }
    }

    public boolean isEntry(String key) { return entryParent.containsKey(key); }

    public boolean isSubEntry(String key) { return isEntry(key) && !HEADER.equals(entryParent.get(key)); }

    public boolean isField(String key) { return fieldOwner.containsKey(key); }

    /** The entry holding the field, null for a header field. */
    public String entryOf(String key) {
        String owner = ownerOf(key);
        return HEADER.equals(owner) ? null : owner;
    }

    /** The property of a field or entry, null if the form has none of that name. */
    public Prop property(String key) {
        Prop p = fieldProps.get(key);
        return p != null ? p : entryProps.get(key);
    }

    /** Replaces the data (the bill was read again); focus goes back to none. */
    void setDataEntity(DynamicObject data) {
        this.data = data;
        focus.clear();
    }

    private String ownerOf(String key) {
        String owner = fieldOwner.get(key);
        if (owner == null && key.endsWith("_id")) {
            owner = fieldOwner.get(key.substring(0, key.length() - 3));
        }
        return owner == null ? HEADER : owner;
    }

    private void checkEntry(String entryKey) {
        if (!entryParent.containsKey(entryKey)) {
            throw new IllegalArgumentException(type.getName() + " has no entry '" + entryKey + "'");
        }
    }

    /** The rows, or (sub-entry without a focused parent row) null, or an error when required. */
    private DynamicObjectCollection rows(String entryKey, boolean required) {
        checkEntry(entryKey);
        String parent = entryParent.get(entryKey);
        if (HEADER.equals(parent)) {
            return data.getDynamicObjectCollection(entryKey);
        }
        DynamicObject parentRow = getEntryRowEntity(parent, getFocusRow(parent));
        if (parentRow == null) {
            if (required) {
                throw new IllegalStateException("sub-entry " + entryKey + ": no focused row of " + parent);
            }
            return null;
        }
        return parentRow.getDynamicObjectCollection(entryKey);
    }

    private void fireAddRow(String entryKey, RowDataEntity[] rows) {
        if (initDepth > 0 || rows.length == 0) {
            return;
        }
        AfterAddRowEventArgs e = new AfterAddRowEventArgs(entryProps.get(entryKey), rows);
        for (AbstractFormPlugin p : view.plugins()) {
            p.afterAddRow(e);
        }
    }

    private static boolean has(DynamicObject row, String field) {
        return row.containsProperty(field)
                || field.endsWith("_id") && row.containsProperty(field.substring(0, field.length() - 3));
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            DynamicObject x = (DynamicObject) a;
            DynamicObject y = (DynamicObject) b;
            return x == y || x.getDynamicObjectType() == y.getDynamicObjectType() && x.getPkValue() != null
                    && x.getPkValue().equals(y.getPkValue());
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return a.equals(b);
    }
}
