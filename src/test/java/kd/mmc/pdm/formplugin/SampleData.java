/*
 * Sample data of the tests: objects of any entity (newObj, saved, obj for its pk), the opening of
 * the batch BOM form, and for the engineering-change impact tests the org's default scheme, change
 * bills (pdm_ecobill), component lists (pom_mftstock) and process plans (sfc_manftech). Rows that
 * others point to get their ids at once; call save(...) after building.
 */
package kd.mmc.pdm.formplugin;

import java.math.BigDecimal;
import java.util.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.FormView;
import kd.bos.standin.Host;

public final class SampleData {
    /** The effective date the batch BOM form opens with. */
    public static final String DATE = "2024-01-01 00:00:00";

    private SampleData() {
    }

    public static DynamicObject newObj(String entity, Object... keyValues) {
        DynamicObject obj = ORM.create().newDynamicObject(entity);
        set(obj, keyValues);
        return obj;
    }

    public static DynamicObject saved(String entity, Object... keyValues) {
        return save(newObj(entity, keyValues));
    }

    public static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    /** The pk of a saved object of the entity with these values. */
    public static Object obj(String entity, Object... keyValues) {
        return saved(entity, keyValues).getPkValue();
    }

    /** Opens pdm_batchmftbom on the BOMs for the change type, in the org at DATE; more: other parameters (key, value, ...). */
    public static FormView openBatchForm(Object org, List<?> boms, String changeType, Object... more) {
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

    /** A new row of the collection with its id set. */
    public static DynamicObject row(DynamicObject parent, String entry, Object... keyValues) {
        DynamicObject row = parent.getDynamicObjectCollection(entry).addNew();
        row.set("id", ORM.create().genLongId(entry));
        set(row, keyValues);
        return row;
    }

    /** The org's default, enabled, audited plan scheme. */
    public static DynamicObject defaultScheme(DynamicObject org) {
        DynamicObject scheme = newObj("pdm_planprogram_eco", "number", "PP-" + org.getString("number"),
                "isdefaultscheme", true, "enable", "1", "billstatus", "C");
        row(scheme, "orgentryentity", "org", org);
        return save(scheme);
    }

    /** An audited change bill with act time now; add entryentity/subentryentity/pentryentity rows, then save. */
    public static DynamicObject ecoBill(DynamicObject org, String billno) {
        return newObj("pdm_ecobill", "billno", billno, "org", org, "billstatus", "C", "acttime", new Date());
    }

    /** A component change (A quantity, B delete, C add) of the BOM of parent. */
    public static DynamicObject componentChange(DynamicObject bill, DynamicObject parent, String type,
            DynamicObject material, double qty) {
        return row(bomRow(bill, parent), "subentryentity", "changetype", type, "material", material, "qty",
                BigDecimal.valueOf(qty));
    }

    /** A substitute change (C add, B delete, the codes of component changes) of component main under parent. */
    public static DynamicObject substituteChange(DynamicObject bill, DynamicObject parent, String type,
            DynamicObject main, DynamicObject substitute) {
        return row(bomRow(bill, parent), "copentryentity", "copchangetype", type, "copmainmaterial", main,
                "copmaterial", substitute);
    }

    private static DynamicObject bomRow(DynamicObject bill, DynamicObject parent) {
        for (DynamicObject r : bill.getDynamicObjectCollection("entryentity")) {
            if (r.getLong("bommaterial_id") == (Long) parent.getPkValue()) {
                return r;
            }
        }
        return row(bill, "entryentity", "bommaterial", parent);
    }

    /** A route change of product: A moves operation oprno to workCenter, B deletes it. */
    public static DynamicObject routeChange(DynamicObject bill, DynamicObject product, String oprno, String type,
            String workCenter) {
        return row(bill, "pentryentity", "pmaterial", product, "oprno", oprno, "pchangetype", type, "workcenter", workCenter);
    }

    /** A component list of a production order; add rows with stockRow, then save. */
    public static DynamicObject stockList(DynamicObject org, String billno, DynamicObject product) {
        return newObj("pom_mftstock", "billno", billno, "org", org, "orderno", "MO-" + billno, "ordertype", "A",
                "material", product);
    }

    /** A row of the list; parentRow: the jump-level parent row, or null at top level. */
    public static DynamicObject stockRow(DynamicObject list, DynamicObject material, double qty, DynamicObject parentRow) {
        return row(list, "stockentry", "entrymaterial", material, "qty", BigDecimal.valueOf(qty), "parentrowid",
                parentRow == null ? 0L : parentRow.getPkValue());
    }

    /** A saved process plan of product with operations "oprno", "workcenter", ... */
    public static DynamicObject plan(DynamicObject org, String billno, DynamicObject product, String... operations) {
        DynamicObject plan = newObj("sfc_manftech", "billno", billno, "org", org, "orderno", "MO-" + billno,
                "material", product);
        for (int i = 0; i < operations.length; i += 2) {
            row(plan, "techentry", "oprno", operations[i], "workcenter", operations[i + 1]);
        }
        return save(plan);
    }

    /** Locks the document as another user. */
    public static void lockedElsewhere(String entity, DynamicObject doc) {
        DataMutex.setHolder("other");
        DataMutex.create().require(entity, String.valueOf(doc.getPkValue()));
        DataMutex.setHolder(null);
    }

    /** Launch parameters of the impact form. */
    public static Map<String, Object> params(String changeType, DynamicObject org, Object[] entrys, Object[] pentrys) {
        Map<String, Object> p = new HashMap<String, Object>();
        p.put("entrys", ids(entrys));
        p.put("pentrys", ids(pentrys));
        p.put("copentrys", new JSONArray());
        p.put("orgid", org.getPkValue());
        p.put("changetype", changeType);
        return p;
    }

    /** The pks of the rows as a JSON array. */
    public static JSONArray ids(Object... rows) {
        JSONArray a = new JSONArray();
        for (Object r : rows) {
            a.add(r instanceof DynamicObject ? ((DynamicObject) r).getPkValue() : r);
        }
        return a;
    }

    private static void set(DynamicObject obj, Object... keyValues) {
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
    }
}
