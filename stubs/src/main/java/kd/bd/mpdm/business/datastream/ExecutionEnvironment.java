// Replacement of the outside module kd.bd.mpdm datastream (not the host platform): builds streams from inputs,
// registers outputs, and on commit runs every registered output over its stream's rows.
package kd.bd.mpdm.business.datastream;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.input.OrmInput;

public class ExecutionEnvironment {
    private final List<Object[]> outputs = new ArrayList<>();

    public DataStream fromInputs(DataStreamInput input) {
        return fromDataSet(input.getDataSet());
    }

    public DataStream fromInputs(OrmInput input) {
        return fromDataSet(input.open());
    }

    private static DataStream fromDataSet(DataSet ds) {
        final List<Object[]> rows = new ArrayList<>();
        return new DataStream(ds.getRowMeta(), () -> {
            while (ds.hasNext()) {
                rows.add(ds.next().values());
            }
            return rows;
        });
    }

    public void output(DataStream stream, DataStreamOutput out) {
        outputs.add(new Object[] {stream, out});
    }

    /** Runs the registered outputs (the time limit is not needed in memory). */
    public void commit(int timeout, TimeUnit unit) {
        for (Object[] o : outputs) {
            DataStreamOutput out = (DataStreamOutput) o[1];
            for (Object[] row : ((DataStream) o[0]).rows()) {
                out.write(row);
            }
            out.finish();
        }
        outputs.clear();
    }
}
