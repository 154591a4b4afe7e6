/*
 * Output side of the process-record update stream: runs the given UPDATE once per joined row,
 * binding the row's values in order as the statement's parameters (the stream's RowMeta gives the
 * order: the SET values, then the WHERE key). Rows are sent in batches.
 */
package kd.mmc.pdm.formplugin.ecoplatform;

import java.util.ArrayList;
import java.util.List;

import kd.bd.mpdm.business.datastream.DataStreamOutput;
import kd.bos.algo.RowMeta;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class EffectRangeProcessRecordOutput implements DataStreamOutput {

    private static final DBRoute PDM_ROUTE = new DBRoute("pdm");
    private static final int BATCH_SIZE = 1000;

    private final String sql;
    private final List<Object[]> batch = new ArrayList<Object[]>(16);

    public EffectRangeProcessRecordOutput(String sql, RowMeta rowMeta) {
        this.sql = sql;
    }

    /** Runs the UPDATE with the row's values as its parameters, in order. */
    @Override
    public void write(Object[] row) {
        batch.add(row.clone());
        if (batch.size() >= BATCH_SIZE) {
            finish();
        }
    }

    @Override
    public void finish() {
        if (!batch.isEmpty()) {
            DB.executeBatch(PDM_ROUTE, sql, new ArrayList<Object[]>(batch));
            batch.clear();
        }
    }
}
