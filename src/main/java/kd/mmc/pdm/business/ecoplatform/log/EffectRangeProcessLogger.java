/*
 * Records the process records (pdm_er_processrecord) of an impact query while it runs, so that the
 * results of a later change can be written back to them. get() gives the logger of the running
 * query (one per thread). setEnable starts a query: it drops what an earlier query recorded. While
 * enabled, each affected component list (setBomChange(true)) or process plan (false) reported
 * through record becomes an entry row of the record of its change entry; getProcessRecordIds saves
 * the records and gives their ids.
 */
package kd.mmc.pdm.business.ecoplatform.log;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class EffectRangeProcessLogger {

    private static final ThreadLocal<EffectRangeProcessLogger> CURRENT = new ThreadLocal<EffectRangeProcessLogger>() {
        @Override
        protected EffectRangeProcessLogger initialValue() {
            return new EffectRangeProcessLogger();
        }
    };

    private boolean enable;
    private boolean bomChange = true;
    /** change entry id -> (affected document id -> its record row), not saved yet. */
    private final Map<Long, Map<Long, String>> pending = new LinkedHashMap<Long, Map<Long, String>>();
    private final List<Object> savedIds = new ArrayList<Object>();

    public static EffectRangeProcessLogger get() {
        return CURRENT.get();
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
        pending.clear();
        savedIds.clear();
    }

    /** True for component changes, false for process-plan changes. */
    public void setBomChange(boolean bomChange) {
        this.bomChange = bomChange;
    }

    /** Notes that the change entry affects the document (component list or process plan). */
    public void record(Long changeEntryId, Long affectedId, String changeType) {
        if (!enable) {
            return;
        }
        Map<Long, String> rows = pending.get(changeEntryId);
        if (rows == null) {
            rows = new LinkedHashMap<Long, String>();
            pending.put(changeEntryId, rows);
        }
        rows.put(affectedId, changeType);
    }

    public List<Object> getProcessRecordIds() {
        List<DynamicObject> records = new ArrayList<DynamicObject>();
        for (Map.Entry<Long, Map<Long, String>> e : pending.entrySet()) {
            DynamicObject record = ORM.create().newDynamicObject("pdm_er_processrecord");
            record.set("changeobjectentryid", e.getKey());
            record.set("createtime", new Date());
            for (Map.Entry<Long, String> r : e.getValue().entrySet()) {
                DynamicObject row = record.getDynamicObjectCollection("entryentity").addNew();
                row.set(bomChange ? "componentid" : "processplanid", r.getKey());
                row.set(bomChange ? "component_changetype" : "process_changetype", r.getValue());
            }
            records.add(record);
        }
        pending.clear();
        if (!records.isEmpty()) {
            SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
            for (DynamicObject record : records) {
                savedIds.add(record.getPkValue());
            }
        }
        return new ArrayList<Object>(savedIds);
    }
}
