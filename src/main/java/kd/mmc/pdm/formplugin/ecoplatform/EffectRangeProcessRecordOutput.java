/*
 * Output side of the process-record update stream: runs the given UPDATE once per joined row,
 * binding the row's values in order as the statement's parameters.
 */
package kd.mmc.pdm.formplugin.ecoplatform;

import kd.bd.mpdm.business.datastream.DataStreamOutput;
import kd.bos.algo.RowMeta;

public class EffectRangeProcessRecordOutput implements DataStreamOutput {

    public EffectRangeProcessRecordOutput(String sql, RowMeta rowMeta) {
        throw new UnsupportedOperationException("[apply] not yet");
    }

    /** Runs the UPDATE with the row's values as its parameters, in order. */
    @Override
    public void write(Object[] row) {
        throw new UnsupportedOperationException("[apply] not yet");
    }
}
