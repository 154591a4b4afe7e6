/*
 * Applies the change rows of the batch BOM form to a batch of same-type BOMs through an
 * engineering-change document instead of a direct save (update type B). One pdm_ecobill is saved per
 * batch: its org is the change org (else the first BOM's creating org), its act time the effective
 * date, one entry row per accepted BOM and one component change per change row and component, in
 * the bill's codes: A modifies, B deletes (delete, invalidate, the old component of a replace), C
 * adds (add, the new component of a replace). Each component change carries the component as it is
 * after the change ("material" and "qty" hold its material and quantity, ENTRY_FIELDS the rest under
 * the BOM entry's keys): a modify keeps the BOM component's values but for the fields named in
 * modifyFileds, which take the change row's; an add, and the new component of a replace, take the
 * change row's values; a deleted component keeps its own. Rows keyed by feature type (F, G, H)
 * cannot be expressed as component changes, and a BOM the run refuses is left out with its reason.
 * Each BOM of the batch gets a log entry (writeLogEntry of the batch form) in the list the caller
 * passes under LOG_ENTRIES, from which the run writes its change log.
 */
package kd.mmc.pdm.formplugin.batchmftbom;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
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
import kd.mmc.pdm.common.util.batchbom.BatchBOMUtils;

public class BatchBomToECNBusiness {

    /** Branch parameter: the run's List of MFTBOMLogEntry, one added per BOM (optional). */
    static final String LOG_ENTRIES = "logEntryList";

    /** The fields of a BOM entry that a change row can change, besides its material and quantity. */
    private static final String[] ENTRY_FIELDS = {"entrymaterial", "entryversion", "entryauxproperty", "featuretype",
        "entrytype", "entryconfiguredcode", "entryvaliddate", "entryinvaliddate", "entryqtytype", "entryqtynumerator",
        "entryqtydenominator", "entryunit", "entrymaterialattr", "entryisjumplevel", "entryissuemode",
        "entryisbackflush", "entryownertype", "entryowner", "entrysupplyorg", "entrywarehouse", "entrylocation",
        "entryoutorg", "entryoutwarehouse", "entryoutlocation", "entryisstockalloc", "entryisbulkmaterial",
        "entryoperationnumber", "entryreplacegroup", "entryreplaceplan", "entryisreplaceplanmm", "entryisreplace"};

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
        BatchMFTBomRangeEditPlugin batchForm = new BatchMFTBomRangeEditPlugin();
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
        List<String> modifyField = (List<String>) branchParam.get("modifyFileds");
        DynamicObjectCollection bomRows = bill.getDynamicObjectCollection("entryentity");
        for (DynamicObject bom : BusinessDataServiceHelper.load("pdm_mftbom",
                "id,number,datasource,createorg,materialid,material,auxproperty,type,entry.entrymaterialid,entry.entryqty,"
                        + "entry." + String.join(",entry.", ENTRY_FIELDS),
                new QFilter[] {new QFilter("id", "in", bomPks)})) {
            String reason = refusal(bom, changeRows, changeType);
            if (reason != null) {
                errorMsg.append(bom.getString("number")).append("：").append(reason).append("\n");
                logEntries.add(batchForm.writeLogEntry(bom, null, new StringBuilder(reason), false));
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
                DynamicObject component = component(bom, row);
                if ("A".equals(type)) {
                    addChange(bomRow, "C", row, row::get);
                } else if ("B".equals(type)) {
                    List<String> fields = BatchBOMUtils.getModifyFieldList(modifyField,
                            component.getDynamicObjectType().getProperties(), bom);
                    addChange(bomRow, "A", row, field -> (fields.contains(field) ? row : component).get(field));
                } else {
                    addChange(bomRow, "B", row, component::get);
                    if ("C".equals(type)) {
                        addChange(bomRow, "C", row,
                                field -> row.get(row.containsProperty("new_" + field) ? "new_" + field : field));
                    }
                }
            }
        }
        if (bomRows.isEmpty()) {
            return 0;
        }
        OperationResult result = OperationServiceHelper.executeOperate("save", "pdm_ecobill",
                new DynamicObject[] {bill}, OperateOption.create());
        StringBuilder outcome = new StringBuilder(result.isSuccess()
                ? String.format(ResManager.loadKDString("工程变更单%s",
                        "BatchBomToECNBusiness_0", "mmc-pdm-formplugin", new Object[0]), bill.getString("billno"))
                : ResManager.loadKDString("工程变更单保存失败：",
                        "BatchBomToECNBusiness_1", "mmc-pdm-formplugin", new Object[0]));
        if (!result.isSuccess()) {
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                outcome.append(info.getMessage()).append("；");
            }
            errorMsg.append(outcome).append("\n");
        }
        for (DynamicObject bom : accepted) {
            logEntries.add(batchForm.writeLogEntry(bom, null, new StringBuilder(outcome), result.isSuccess()));
        }
        return result.isSuccess() ? bomRows.size() : 0;
    }

    /** Why the BOM cannot go into the document, or null. */
    private static String refusal(DynamicObject bom, DynamicObjectCollection changeRows, String changeType) {
        if ("2".equals(bom.getString("datasource"))) {
            return ResManager.loadKDString("不允许变更产品选配生成的订单BOM。",
                    "BatchBomToECNBusiness_2", "mmc-pdm-formplugin", new Object[0]);
        }
        if (new BatchBomEditBusiness().checkBomTypeEntryType(bom, changeType)) {
            return ResManager.loadKDString("非特征选配的配置BOM不允许维护选项类。",
                    "BatchBomToECNBusiness_3", "mmc-pdm-formplugin", new Object[0]);
        }
        for (DynamicObject row : changeRows) {
            String type = row.getString("changetype");
            if ("F".equals(type) || "G".equals(type) || "H".equals(type)) {
                return String.format(ResManager.loadKDString("第%s行按特征类型变更，不能通过工程变更单处理。",
                        "BatchBomToECNBusiness_4", "mmc-pdm-formplugin", new Object[0]), row.getInt("seq"));
            }
            DynamicObject material = MMCUtils.getDynamicObjectDynamicObjectData(row, "entrymaterialid");
            if (!"A".equals(type) && (material == null || component(bom, row) == null)) {
                return String.format(ResManager.loadKDString("第%1$s行组件[%2$s]在BOM中不存在。",
                        "BatchBomToECNBusiness_5", "mmc-pdm-formplugin", new Object[0]), row.getInt("seq"),
                        MMCUtils.getDynamicObjectStringData(material, "number"));
            }
        }
        return null;
    }

    /** The BOM's entry of the change row's component; null for a component the BOM does not hold. */
    private static DynamicObject component(DynamicObject bom, DynamicObject row) {
        long material = MMCUtils.getDynamicObjectPK(MMCUtils.getDynamicObjectDynamicObjectData(row, "entrymaterialid"));
        for (DynamicObject entry : bom.getDynamicObjectCollection("entry")) {
            if (entry.getLong("entrymaterialid_id") == material) {
                return entry;
            }
        }
        return null;
    }

    /** A component change of the change row; valueOf gives the component's value of a BOM entry field. */
    private static void addChange(DynamicObject bomRow, String ecoChangeType, DynamicObject row,
            Function<String, Object> valueOf) {
        DynamicObject change = bomRow.getDynamicObjectCollection("subentryentity").addNew();
        change.set("changetype", ecoChangeType);
        change.set("material", valueOf.apply("entrymaterialid"));
        change.set("qty", valueOf.apply("entryqty"));
        for (String field : ENTRY_FIELDS) {
            change.set(field, valueOf.apply(field));
        }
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
