// Replacement of the outside module kd.mmc.fmm (not the host platform): written for this project.
/*
 * Cost synchronisation of audited BOMs: records, for each BOM it is given, what a cost module would
 * receive: one pdm_bomcostsync record with the BOM, its material, the time and its components
 * (material, quantity numerator/denominator, unit, valid and invalid dates) as JSON.
 */
package kd.mmc.fmm.business.bom;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class BomSyncCostUtils {

    private BomSyncCostUtils() {
    }

    public static void syncCost(DynamicObject[] boms) {
        List<DynamicObject> records = new ArrayList<>();
        Date now = new Date();
        for (DynamicObject bom : boms) {
            if (bom == null) {
                continue;
            }
            List<Map<String, Object>> entries = new ArrayList<>();
            for (DynamicObject entry : bom.getDynamicObjectCollection("entry")) {
                Map<String, Object> e = new LinkedHashMap<>();
                e.put("seq", entry.getInt("seq"));
                e.put("material", pk(entry.get("entrymaterialid")));
                e.put("numerator", entry.getBigDecimal("entryqtynumerator"));
                e.put("denominator", entry.getBigDecimal("entryqtydenominator"));
                e.put("unit", entry.containsProperty("entryunit") ? pk(entry.get("entryunit")) : null);
                e.put("validdate", entry.getDate("entryvaliddate"));
                e.put("invaliddate", entry.getDate("entryinvaliddate"));
                entries.add(e);
            }
            DynamicObject record = ORM.create().newDynamicObject("pdm_bomcostsync");
            record.set("bomid", bom.getPkValue());
            record.set("bomnumber", bom.getString("number"));
            record.set("materialid", pk(bom.get("materialid")));
            record.set("synctime", now);
            record.set("entrycount", entries.size());
            record.set("content", JSON.toJSONStringWithDateFormat(entries, "yyyy-MM-dd HH:mm:ss"));
            records.add(record);
        }
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
    }

    private static Object pk(Object ref) {
        return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : null;
    }
}
