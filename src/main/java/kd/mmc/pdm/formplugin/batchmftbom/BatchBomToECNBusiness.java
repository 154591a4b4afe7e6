/*
 * Applies the change rows of the batch BOM form to a batch of same-type BOMs through an
 * engineering-change document instead of a direct save (update type B). One pdm_ecobill is saved per
 * batch: its org is the change org (else the first BOM's creating org), its act time the effective
 * date, one entry row per accepted BOM and one component change per change row and component, in
 * the bill's codes: A sets the quantity (modify), B deletes (delete, invalidate, the old component of
 * a replace), C adds (add, the new component of a replace). Rows keyed by feature type (F, G, H)
 * cannot be expressed as component changes, and a BOM the run refuses is left out with its reason.
 * Each BOM of the batch gets a log entry (writeLogEntry of the batch form) in the list the caller
 * passes under LOG_ENTRIES, from which the run writes its change log.
 */
package kd.mmc.pdm.formplugin.batchmftbom;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mmc.pdm.business.mftbom.batch.BatchBomEditBusiness;
import kd.mmc.pdm.common.bom.batchmftbom.MFTBOMLogEntry;
import kd.mmc.pdm.common.util.MMCUtils;

public class BatchBomToECNBusiness {

    /** Branch parameter: the run's List of MFTBOMLogEntry, one added per BOM (optional). */
    static final String LOG_ENTRIES = "logEntryList";

    private static final BatchBomToECNBusiness INSTANCE = new BatchBomToECNBusiness();

    public static BatchBomToECNBusiness getInstance() {
        return INSTANCE;
    }

    /** The number of BOMs put into the saved change document; errors are appended to errorMsg. */
    @SuppressWarnings("unchecked")
    public int doEcnmodify(IDataModel model, Long[] bomPks, DynamicObjectCollection changeRows,
            Map<String, Object> branchParam, StringBuffer errorMsg) {
        List<MFTBOMLogEntry> logEntries = (List<MFTBOMLogEntry>) branchParam.getOrDefault(LOG_ENTRIES,
                new ArrayList<MFTBOMLogEntry>());
        BatchMFTBomRangeEditPlugin log = new BatchMFTBomRangeEditPlugin();
        List<DynamicObject> accepted = new ArrayList<>();
        DynamicObject bill = ORM.create().newDynamicObject("pdm_ecobill");
        bill.set("billno", "BBECN-" + ORM.create().genLongId("pdm_ecobill"));
        bill.set("bomtype", branchParam.get("typePK"));
        bill.set("acttime", actTime(branchParam.get("effectiveDate")));
        Object changeOrg = branchParam.get("changeOrg");
        if (changeOrg != null) {
            bill.set("org", Long.parseLong(String.valueOf(changeOrg)));
        }
        String changeType = String.valueOf(branchParam.get("changetype"));
        DynamicObjectCollection bomRows = bill.getDynamicObjectCollection("entryentity");
        for (DynamicObject bom : BusinessDataServiceHelper.load("pdm_mftbom",
                "id,number,datasource,createorg,materialid,material,auxproperty,type,"
                        + "entry.entrytype,entry.entrymaterialid",
                new QFilter[] {new QFilter("id", "in", bomPks)})) {
            String reason = refusal(bom, changeRows, changeType);
            if (reason != null) {
                errorMsg.append(bom.getString("number")).append("：").append(reason).append("\n");
                logEntries.add(log.writeLogEntry(bom, null, new StringBuilder(reason), false));
                continue;
            }
            accepted.add(bom);
            if (bill.get("org") == null) {
                bill.set("org", bom.get("createorg"));
            }
            DynamicObject bomRow = bomRows.addNew();
            bomRow.set("bom", bom);
            bomRow.set("bommaterial", bom.get("materialid"));
            for (DynamicObject row : changeRows) {
                String type = row.getString("changetype");
                if ("B".equals(type)) {
                    addChange(bomRow, "A", row.get("entrymaterialid"), row);
                } else if ("C".equals(type)) {
                    addChange(bomRow, "B", row.get("entrymaterialid"), row);
                    addChange(bomRow, "C", row.get("new_entrymaterialid"), row);
                } else {
                    addChange(bomRow, "A".equals(type) ? "C" : "B", row.get("entrymaterialid"), row);
                }
            }
        }
        if (bomRows.isEmpty()) {
            return 0;
        }
        OperationResult result = OperationServiceHelper.executeOperate("save", "pdm_ecobill",
                new DynamicObject[] {bill}, OperateOption.create());
        StringBuilder outcome = new StringBuilder(result.isSuccess() ? "工程变更单" + bill.getString("billno")
                : "工程变更单保存失败：");
        if (!result.isSuccess()) {
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                outcome.append(info.getMessage()).append("；");
            }
            errorMsg.append(outcome).append("\n");
        }
        for (DynamicObject bom : accepted) {
            logEntries.add(log.writeLogEntry(bom, null, new StringBuilder(outcome), result.isSuccess()));
        }
        return result.isSuccess() ? bomRows.size() : 0;
    }

    /** Why the BOM cannot go into the document, or null. */
    private static String refusal(DynamicObject bom, DynamicObjectCollection changeRows, String changeType) {
        if ("2".equals(bom.getString("datasource"))) {
            return "不允许变更产品选配生成的订单BOM。";
        }
        if (new BatchBomEditBusiness().checkBomTypeEntryType(bom, changeType)) {
            return "非特征选配的配置BOM不允许维护选项类。";
        }
        Set<Long> components = new HashSet<>();
        for (DynamicObject entry : bom.getDynamicObjectCollection("entry")) {
            components.add(entry.getLong("entrymaterialid_id"));
        }
        for (DynamicObject row : changeRows) {
            String type = row.getString("changetype");
            if ("F".equals(type) || "G".equals(type) || "H".equals(type)) {
                return String.format("第%s行按特征类型变更，不能通过工程变更单处理。", row.getInt("seq"));
            }
            DynamicObject material = MMCUtils.getDynamicObjectDynamicObjectData(row, "entrymaterialid");
            if (!"A".equals(type) && (material == null || !components.contains(MMCUtils.getDynamicObjectPK(material)))) {
                return String.format("第%1$s行组件[%2$s]在BOM中不存在。", row.getInt("seq"),
                        MMCUtils.getDynamicObjectStringData(material, "number"));
            }
        }
        return null;
    }

    private static void addChange(DynamicObject bomRow, String ecoChangeType, Object material, DynamicObject row) {
        DynamicObject change = bomRow.getDynamicObjectCollection("subentryentity").addNew();
        change.set("changetype", ecoChangeType);
        change.set("material", material);
        change.set("qty", row.getBigDecimal("entryqty"));
        change.set("refno", String.valueOf(row.getInt("seq")));
    }

    /** The effective date parameter ("yyyy-MM-dd HH:mm:ss"); now when absent. */
    private static Date actTime(Object effectiveDate) {
        if (effectiveDate == null) {
            return new Date();
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(String.valueOf(effectiveDate));
        } catch (ParseException e) {
            return new Date();
        }
    }
}
