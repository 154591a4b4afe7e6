// Replacement of the outside module kd.mmc.fmm (not the host platform): written for this project.
/*
 * Repeat check of BOM entries by the BOM type's verify dimension and the extension unique fields,
 * and the substitute-part effective mode of an organisation.
 */
package kd.mmc.fmm.common.util;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public final class BOMUniqueUtil {

    private BOMUniqueUtil() {
    }

    /** The earlier entry this one repeats, or null; records the entry in seen. */
    public static DynamicObject repeatEntryValidate(String verifyDimension, Map<String, List<DynamicObject>> seen,
            DynamicObject entry, Map<String, String> extUniqueFields) {
        throw new UnsupportedOperationException("[batch run] not yet");
    }

    /** True when the substitute-part effective mode is on for the organisation. */
    public static boolean getRepValideMode(Long orgId) {
        throw new UnsupportedOperationException("[batch run] not yet");
    }
}
