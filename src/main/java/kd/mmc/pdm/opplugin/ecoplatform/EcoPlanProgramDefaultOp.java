/*
 * Operation plugin of the plan schemes (pdm_planprogram_eco) for "setdefault" and "canceldefault".
 * setdefault makes each scheme the default and clears the flag on the other enabled default schemes
 * of the same estimate type that share an organisation; canceldefault clears the flag. Both change and
 * save the stored schemes only, so that unsaved edits of an open bill are not stored with the flag.
 */
package kd.mmc.pdm.opplugin.ecoplatform;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pdm.common.bom.ecoplatform.EcoDefaultSchemeHelper;

public class EcoPlanProgramDefaultOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        boolean setDefault = "setdefault".equals(e.getOperationKey());
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject entity : e.getDataEntities()) {
            DynamicObject scheme = BusinessDataServiceHelper.loadSingle(entity.getPkValue(), "pdm_planprogram_eco");
            if (setDefault) {
                Map<Long, String> conflicts = EcoDefaultSchemeHelper.queryConflictSchemes(scheme.getPkValue(),
                        scheme.getString("estimatetype"), EcoDefaultSchemeHelper.collectOrgIds(scheme));
                for (Long id : conflicts.keySet()) {
                    DynamicObject other = BusinessDataServiceHelper.loadSingle(id, "pdm_planprogram_eco");
                    other.set("isdefaultscheme", Boolean.FALSE);
                    changed.add(other);
                }
            }
            scheme.set("isdefaultscheme", setDefault);
            changed.add(scheme);
        }
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
    }
}
