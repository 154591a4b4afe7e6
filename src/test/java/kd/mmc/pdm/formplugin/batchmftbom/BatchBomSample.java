package kd.mmc.pdm.formplugin.batchmftbom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.FormView;
import kd.bos.standin.Host;

/** Sample data and the opening of the batch BOM form, shared by the batch tests. */
final class BatchBomSample {
    static final String DATE = "2024-01-01 00:00:00";

    private BatchBomSample() {
    }

    /** Saves an object of the entity with these values (key, value, ...); its pk. */
    static Object obj(String entity, Object... kv) {
        DynamicObject o = ORM.create().newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o.getPkValue();
    }

    /** Opens pdm_batchmftbom on the BOMs for the change type, in the org at DATE; more: other parameters (key, value, ...). */
    static FormView open(Object org, List<?> boms, String changeType, Object... more) {
        Map<String, Object> p = new HashMap<String, Object>();
        p.put("bomList", new ArrayList<Object>(boms));
        p.put("changetype", changeType);
        p.put("changeOrg", org);
        p.put("effectiveDate", DATE);
        for (int i = 0; i < more.length; i += 2) {
            p.put((String) more[i], more[i + 1]);
        }
        return Host.openForm("pdm_batchmftbom", p);
    }
}
