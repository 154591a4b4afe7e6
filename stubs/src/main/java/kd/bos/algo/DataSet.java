// Stand-in for the host platform: a cursor over the rows of a query.
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class DataSet implements Iterator<Row>, AutoCloseable {
    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private int next;
    private boolean closed;

    public DataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public boolean hasNext() {
        return !closed && next < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new Row(rowMeta, rows.get(next++));
    }

    @Override
    public void close() {
        closed = true;
    }
}
