// Replacement of the outside modules kd.mmc.pom and kd.mmc.sfc (not the host platform): written for
// this project. Their "audit" of a component-list change (pom_xmftstockchange) or a process-plan
// change (sfc_xmanftechchange), named in those entities' metadata "form.operations".
/*
 * Applies the audited change documents to their component lists (pom_mftstock) or process plans
 * (sfc_manftech). Every document is checked against its target before any is applied: a target
 * that is gone, or no longer as the change row found it (row missing, old quantity or work centre
 * changed, a component to add already there), refuses the whole audit.
 */
package kd.mmc.pom.opplugin;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ChangeAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        Map<Long, DynamicObject> targets = new LinkedHashMap<>();
        for (DynamicObject doc : e.getDataEntities()) {
            boolean stock = doc.containsProperty("stock");
            long targetId = doc.getLong(stock ? "stock_id" : "manftech_id");
            DynamicObject target = targets.containsKey(targetId) ? targets.get(targetId)
                : BusinessDataServiceHelper.loadSingle(targetId, stock ? "pom_mftstock" : "sfc_manftech");
            targets.put(targetId, target);
            for (DynamicObject change : doc.getDynamicObjectCollection("entryentity")) {
                if (target == null || !(stock ? fitsStock(target, change) : fitsTech(target, change))) {
                    throw new KDBizException(String.format("变更单“%1$s”对应的%2$s已被修改或删除，请重新计算影响范围。",
                        doc.getString("billno"), stock ? "组件清单" : "工序计划"));
                }
            }
        }
        for (DynamicObject doc : e.getDataEntities()) {
            boolean stock = doc.containsProperty("stock");
            DynamicObject target = targets.get(doc.getLong(stock ? "stock_id" : "manftech_id"));
            for (DynamicObject change : doc.getDynamicObjectCollection("entryentity")) {
                if (stock) {
                    applyStock(target, change);
                } else {
                    applyTech(target, change);
                }
            }
        }
        SaveServiceHelper.save(targets.values().toArray(new DynamicObject[0]));
    }

    private static boolean fitsStock(DynamicObject list, DynamicObject change) {
        String type = change.getString("changetype");
        if ("C".equals(type)) {
            for (DynamicObject row : list.getDynamicObjectCollection("stockentry")) {
                if (row.getLong("parentrowid") == change.getLong("parentrowid")
                    && row.getLong("entrymaterial_id") == change.getLong("material_id")) {
                    return false;
                }
            }
            return true;
        }
        DynamicObject row = rowOf(list, "stockentry", change.getLong("stockentryid"));
        return row != null && ("B".equals(type)
            || row.getBigDecimal("qty").compareTo(change.getBigDecimal("oldqty")) == 0);
    }

    private static void applyStock(DynamicObject list, DynamicObject change) {
        String type = change.getString("changetype");
        DynamicObjectCollection rows = list.getDynamicObjectCollection("stockentry");
        if ("C".equals(type)) {
            DynamicObject row = rows.addNew();
            row.set("entrymaterial", change.getLong("material_id"));
            row.set("qty", change.getBigDecimal("newqty"));
            row.set("parentrowid", change.getLong("parentrowid"));
        } else if ("B".equals(type)) {
            rows.remove(rowOf(list, "stockentry", change.getLong("stockentryid")));
        } else {
            rowOf(list, "stockentry", change.getLong("stockentryid")).set("qty", change.getBigDecimal("newqty"));
        }
    }

    private static boolean fitsTech(DynamicObject plan, DynamicObject change) {
        DynamicObject row = rowOf(plan, "techentry", change.getLong("techentryid"));
        return row != null && ("B".equals(change.getString("changetype"))
            || row.getString("workcenter").equals(change.getString("oldworkcenter")));
    }

    private static void applyTech(DynamicObject plan, DynamicObject change) {
        DynamicObject row = rowOf(plan, "techentry", change.getLong("techentryid"));
        if ("B".equals(change.getString("changetype"))) {
            plan.getDynamicObjectCollection("techentry").remove(row);
        } else {
            row.set("workcenter", change.getString("newworkcenter"));
        }
    }

    private static DynamicObject rowOf(DynamicObject target, String entry, long rowId) {
        for (DynamicObject row : target.getDynamicObjectCollection(entry)) {
            if (row.getLong("id") == rowId) {
                return row;
            }
        }
        return null;
    }
}
