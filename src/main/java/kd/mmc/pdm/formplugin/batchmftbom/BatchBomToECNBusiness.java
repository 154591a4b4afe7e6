/*
 * Applies the change rows of the batch BOM form to a batch of same-type BOMs through an
 * engineering-change document instead of a direct save (update type B).
 */
package kd.mmc.pdm.formplugin.batchmftbom;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;

public class BatchBomToECNBusiness {

    public static BatchBomToECNBusiness getInstance() {
        throw new UnsupportedOperationException("[batch run] not yet");
    }

    /** The number of BOMs changed; errors are appended to errorMsg. */
    public int doEcnmodify(IDataModel model, Long[] bomPks, DynamicObjectCollection changeRows,
            Map<String, Object> branchParam, StringBuffer errorMsg) {
        throw new UnsupportedOperationException("[batch run] not yet");
    }
}
