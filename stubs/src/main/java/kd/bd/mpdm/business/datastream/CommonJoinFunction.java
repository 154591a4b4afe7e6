// Replacement of the outside module kd.bd.mpdm datastream (not the host platform): builds the output row of
// each matched left/right pair of a join.
package kd.bd.mpdm.business.datastream;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class CommonJoinFunction implements Serializable {
    private static final long serialVersionUID = 1L;

    protected abstract Object[] join(Object[] left, Object[] right);

    public abstract RowMeta getResultRowMeta();
}
