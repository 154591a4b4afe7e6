// Replacement of the outside module kd.mmc.fmm (not the host platform): written for this project.
/*
 * Cost synchronisation of audited BOMs: records, for each BOM it is given, what a cost module would
 * receive.
 */
package kd.mmc.fmm.business.bom;

import kd.bos.dataentity.entity.DynamicObject;

public final class BomSyncCostUtils {

    private BomSyncCostUtils() {
    }

    public static void syncCost(DynamicObject[] boms) {
        throw new UnsupportedOperationException("[batch run] not yet");
    }
}
