// Stand-in for the host platform: one row of a data set.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Arrays;

import kd.bos.standin.Prop;

public class Row {
    private final RowMeta rowMeta;
    private final Object[] values;

    public Row(RowMeta rowMeta, Object[] values) {
        this.rowMeta = rowMeta;
        this.values = values;
    }

    public Object get(String field) {
        return values[rowMeta.getFieldIndex(field)];
    }

    public String getString(String field) {
        Object v = get(field);
        return v == null ? null : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    public BigDecimal getBigDecimal(String field) {
        Object v = get(field);
        return v == null ? null : Prop.toNumber(v);
    }

    /** The raw values, in field order (stand-in internal). */
    public Object[] values() {
        return values.clone();
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
