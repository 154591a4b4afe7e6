// Replacement of the outside module kd.bd.mpdm datastream (not the host platform): an inner join of two
// streams on equal key fields (on(leftField, rightField), repeatable; numbers compare by value).
package kd.bd.mpdm.business.datastream;

import java.util.ArrayList;
import java.util.List;

public class JoinDataStream {
    private final DataStream left;
    private final DataStream right;
    private final List<int[]> keys = new ArrayList<>();

    JoinDataStream(DataStream left, DataStream right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataStream on(String leftField, String rightField) {
        keys.add(new int[] {left.getRowMeta().getFieldIndex(leftField), right.getRowMeta().getFieldIndex(rightField)});
        return this;
    }

    public DataStream with(final CommonJoinFunction function) {
        return new DataStream(function.getResultRowMeta(), () -> {
            List<Object[]> out = new ArrayList<>();
            List<Object[]> rights = right.rows();
            for (Object[] l : left.rows()) {
                for (Object[] r : rights) {
                    if (matches(l, r)) {
                        out.add(function.join(l, r));
                    }
                }
            }
            return out;
        });
    }

    private boolean matches(Object[] l, Object[] r) {
        for (int[] k : keys) {
            if (l[k[0]] == null || r[k[1]] == null || !same(l[k[0]], r[k[1]])) {
                return false;
            }
        }
        return true;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return new java.math.BigDecimal(a.toString()).compareTo(new java.math.BigDecimal(b.toString())) == 0;
        }
        return a.equals(b) || a.toString().equals(b.toString());
    }
}
