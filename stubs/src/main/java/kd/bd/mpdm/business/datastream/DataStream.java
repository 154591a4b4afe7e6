// Replacement of the outside module kd.bd.mpdm datastream (not the host platform): a stream of rows with a
// RowMeta; its rows are produced when the environment commits.
package kd.bd.mpdm.business.datastream;

import java.util.List;
import java.util.function.Supplier;

import kd.bos.algo.JoinType;
import kd.bos.algo.RowMeta;

public class DataStream {
    private final RowMeta rowMeta;
    private final Supplier<List<Object[]>> rows;

    DataStream(RowMeta rowMeta, Supplier<List<Object[]>> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public JoinDataStream join(DataStream right, JoinType joinType, boolean unused) {
        return new JoinDataStream(this, right);
    }

    List<Object[]> rows() {
        return rows.get();
    }
}
