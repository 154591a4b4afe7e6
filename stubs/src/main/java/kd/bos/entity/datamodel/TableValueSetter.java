/* Stand-in for the host platform (kd.bos): only what the project's code calls. */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Rows of values for batchCreateNewEntryRow, one value per field named in the constructor. */
public class TableValueSetter {
    private final String[] fields;
    private final List<Object[]> rows = new ArrayList<Object[]>();

    public TableValueSetter(String... fields) { this.fields = fields; }

    public void addRow(Object... values) { rows.add(Arrays.copyOf(values, fields.length)); }

    public String[] getFields() { return fields; }

    public List<Object[]> getRows() { return rows; }
}
