/*
 * Creates the effect-order bills (pdm_ecoeffectorderbill) for chosen impact rows, generates the
 * downstream change documents from them, submits and audits those (an audited change document
 * takes effect on its component list or process plan), and deletes them when the sequence fails.
 *
 * A bill holds one entry row per engineering-change entry and, under it, one sub-entry row per
 * component list (change type A) or process plan (B) that the entry changes; the sub-entry keeps
 * the grid rows it came from (changedata, JSON) and, after genNextBillData, the result: updateresult
 * (A generated, B failed), updatetime, errorreason and the change document's nextbillno/nextbillid.
 */
package kd.mmc.pdm.business.ecoplatform;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.util.ConvertUtils;

public class AddEffectOrderBillBusiness {

    static final String BILL = "pdm_ecoeffectorderbill";
    static final String STOCK_CHANGE = "pom_xmftstockchange";
    static final String TECH_CHANGE = "sfc_xmanftechchange";
    /** Result-map key of the ids of the change documents made by genNextBillData. */
    static final String NEXT_BILL_IDS = "nextbillids";
    static final String RESULT_OK = "A";
    static final String RESULT_FAILED = "B";

    public AddEffectOrderBillBusiness() {
    }

    /** The ids of the bills created; changeType "A" component lists, "B" process plans. */
    public List<Object> addData(List<Map<String, Object>> rows, String changeType) {
        boolean bom = "A".equals(changeType);
        // one bill per batch of component rows, per route change of process-plan rows: one act time each
        Map<Long, Map<Long, Map<Long, List<Map<String, Object>>>>> bills = new LinkedHashMap<>();
        for (Map<String, Object> row : rows) {
            Long entryId = ChangeTarget.of(changeType).changeEntryId(row);
            Long billKey = bom ? PlatformUtils.getLongValue(row, "samebatchid") : entryId;
            Long targetId = ChangeTarget.of(changeType).targetId(row);
            Map<Long, Map<Long, List<Map<String, Object>>>> entries = bills.get(billKey);
            if (entries == null) {
                entries = new LinkedHashMap<>();
                bills.put(billKey, entries);
            }
            Map<Long, List<Map<String, Object>>> targets = entries.get(entryId);
            if (targets == null) {
                targets = new LinkedHashMap<>();
                entries.put(entryId, targets);
            }
            List<Map<String, Object>> list = targets.get(targetId);
            if (list == null) {
                list = new ArrayList<>();
                targets.put(targetId, list);
            }
            list.add(row);
        }
        String prefix = "EOB" + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + "-";
        List<DynamicObject> saved = new ArrayList<>();
        for (Map<Long, Map<Long, List<Map<String, Object>>>> entries : bills.values()) {
            DynamicObject bill = ORM.create().newDynamicObject(BILL);
            bill.set("id", ORM.create().genLongId(BILL));
            bill.set("billno", prefix + (saved.size() + 1));
            bill.set("changetype", changeType);
            DynamicObjectCollection entryRows = bill.getDynamicObjectCollection("entryentity");
            for (Map.Entry<Long, Map<Long, List<Map<String, Object>>>> entry : entries.entrySet()) {
                DynamicObject entryRow = entryRows.addNew();
                entryRow.set(bom ? "ecobomentryid" : "ecorouteentryid", entry.getKey());
                for (Map.Entry<Long, List<Map<String, Object>>> target : entry.getValue().entrySet()) {
                    Map<String, Object> first = target.getValue().get(0);
                    bill.set("acttime", PlatformUtils.getDateValue(first, ChangeTarget.of(changeType).actKey));
                    DynamicObject sub = entryRow.getDynamicObjectCollection("subentryentityafter").addNew();
                    sub.set(bom ? "afterstockid" : "aftertechid", target.getKey());
                    sub.set("afterbillno", ChangeTarget.of(changeType).targetNo(first));
                    sub.set("changedata", JSON.toJSONString(target.getValue()));
                }
            }
            saved.add(bill);
        }
        SaveServiceHelper.save(saved.toArray(new DynamicObject[0]));
        List<Object> ids = new ArrayList<>();
        for (DynamicObject bill : saved) {
            ids.add(bill.getPkValue());
        }
        return ids;
    }

    /**
     * Generates the downstream documents. A row whose target no longer exists, or whose document
     * does not save, is marked failed; the "errormsg" entry of the map holds their error text.
     */
    public Map<String, Object> genNextBillData(List<Object> billIds, String changeType) {
        ChangeTarget target = ChangeTarget.of(changeType);
        StringBuilder errors = new StringBuilder();
        List<Object> nextIds = new ArrayList<>();
        DynamicObject[] bills = loadBills(billIds);
        for (DynamicObject bill : bills) {
            int n = 0;
            for (DynamicObject entryRow : bill.getDynamicObjectCollection("entryentity")) {
                for (DynamicObject sub : entryRow.getDynamicObjectCollection("subentryentityafter")) {
                    sub.set("updatetime", new Date());
                    if (!QueryServiceHelper.exists(target.targetEntity, sub.getLong(target.subTargetKey))) {
                        failed(sub, String.format(ResManager.loadKDString("%1$s已不存在，未生成变更单。",
                            "AddEffectOrderBillBusiness_2", "mmc-pdm-business", new Object[] {}), target.name()), errors);
                        continue;
                    }
                    List<Map<String, Object>> rows = parseRows(sub.getString("changedata"));
                    DynamicObject doc = ORM.create().newDynamicObject(target.changeEntity);
                    doc.set("billno", bill.getString("billno") + "-" + (++n));
                    doc.set("srcbillno", bill.getString("billno"));
                    doc.set("acttime", bill.getDate("acttime"));
                    doc.set("ecoentryid", entryRow.getLong(target.billEntryKey));
                    doc.set(target.targetField, sub.getLong(target.subTargetKey));
                    for (Map<String, Object> row : rows) {
                        target.fill(doc.getDynamicObjectCollection("entryentity").addNew(), row);
                    }
                    OperationResult result = OperationServiceHelper.executeOperate("save", target.changeEntity,
                        new DynamicObject[] {doc}, OperateOption.create());
                    if (result.isSuccess()) {
                        sub.set("updateresult", RESULT_OK);
                        sub.set("errorreason", "");
                        sub.set("nextbillno", doc.getString("billno"));
                        sub.set("nextbillid", doc.getPkValue());
                        nextIds.add(doc.getPkValue());
                    } else {
                        failed(sub, messages(result), errors);
                    }
                }
            }
        }
        SaveServiceHelper.save(bills);
        Map<String, Object> resultMap = new LinkedHashMap<>();
        resultMap.put(NEXT_BILL_IDS, nextIds);
        if (errors.length() > 0) {
            resultMap.put("errormsg", errors.toString().trim());
        }
        return resultMap;
    }

    private static void failed(DynamicObject sub, String reason, StringBuilder errors) {
        sub.set("updateresult", RESULT_FAILED);
        sub.set("errorreason", reason);
        errors.append(sub.getString("afterbillno")).append(": ").append(reason).append('\n');
    }

    /**
     * Deletes the change documents genNextBillData made, marks their bill rows failed and clears the
     * results that the process records already got for them.
     */
    public void deleteNextBillData(List<Object> billIds) {
        String reason = ResManager.loadKDString("执行失败，已删除生成的变更单。", "AddEffectOrderBillBusiness_1",
            "mmc-pdm-business", new Object[] {});
        List<Object[]> undone = new ArrayList<>();
        DynamicObject[] bills = loadBills(billIds);
        for (DynamicObject bill : bills) {
            String entity = ChangeTarget.of(bill.getString("changetype")).changeEntity;
            for (DynamicObject entryRow : bill.getDynamicObjectCollection("entryentity")) {
                for (DynamicObject sub : entryRow.getDynamicObjectCollection("subentryentityafter")) {
                    long nextId = sub.getLong("nextbillid");
                    if (nextId != 0L) {
                        DeleteServiceHelper.delete(entity, new Object[] {nextId});
                        sub.set("nextbillid", 0L);
                        sub.set("nextbillno", "");
                        sub.set("updateresult", RESULT_FAILED);
                        sub.set("errorreason", reason);
                        undone.add(new Object[] {RESULT_FAILED, reason, "", 0L, sub.getPkValue()});
                    }
                }
            }
        }
        SaveServiceHelper.save(bills);
        // the process records that already name the deleted documents
        if (!undone.isEmpty()) {
            DB.executeBatch(new DBRoute("pdm"), "UPDATE t_pdm_er_processrecords SET fupdateresult = ?, "
                + "fupdatefailreason = ?, fupdatedbillno = ?, fupdatedbillid = ? WHERE ferbillsubentryid = ?", undone);
        }
    }

    /**
     * Submits the change documents listed in the result map (changeType A or B), then audits the
     * submitted ones together; submit errors are added to "errormsg". The audit is the owning
     * module's: it applies the documents to their targets, or refuses them all when a target changed
     * since the grid was computed; a refused audit throws with its message.
     */
    static void submitAndAudit(Map<String, Object> resultMap, String changeType) {
        String entity = ChangeTarget.of(changeType).changeEntity;
        List<?> ids = (List<?>) resultMap.get(NEXT_BILL_IDS);
        if (ids == null || ids.isEmpty()) {
            return;
        }
        StringBuilder errors = new StringBuilder();
        if (resultMap.get("errormsg") != null) {
            errors.append(resultMap.get("errormsg"));
        }
        List<DynamicObject> submitted = new ArrayList<>();
        for (DynamicObject doc : BusinessDataServiceHelper.load(entity, "id",
            new QFilter[] {new QFilter("id", "in", ids)})) {
            OperationResult result = OperationServiceHelper.executeOperate("submit", entity,
                new DynamicObject[] {doc}, OperateOption.create());
            if (result.isSuccess()) {
                submitted.add(doc);
            } else {
                errors.append(errors.length() > 0 ? "\n" : "").append(doc.getString("billno")).append(": ")
                    .append(messages(result));
            }
        }
        OperationResult result = OperationServiceHelper.executeOperate("audit", entity,
            submitted.toArray(new DynamicObject[0]), OperateOption.create());
        if (!result.isSuccess()) {
            throw new KDBizException(messages(result));
        }
        if (errors.length() > 0) {
            resultMap.put("errormsg", errors.toString());
        }
    }

    private static DynamicObject[] loadBills(List<Object> billIds) {
        return BusinessDataServiceHelper.load(BILL, "id", new QFilter[] {new QFilter("id", "in", billIds)});
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static List<Map<String, Object>> parseRows(String json) {
        return json == null || json.isEmpty() ? new ArrayList<Map<String, Object>>() : (List) JSONArray.parseArray(json);
    }

    private static String messages(OperationResult result) {
        StringBuilder sb = new StringBuilder();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            sb.append(sb.length() > 0 ? "; " : "").append(info.getMessage());
        }
        return sb.toString();
    }

    static Long toLong(Object value) {
        Long l = ConvertUtils.toLong(value);
        return l == null ? 0L : l;
    }

    /**
     * What differs between component lists (A) and process plans (B): the grid-row keys, the change
     * document and how one of its rows is filled from a grid row.
     */
    abstract static class ChangeTarget {
        static final ChangeTarget STOCK = new ChangeTarget("pom_mftstock", STOCK_CHANGE, "stock",
            "ecobomentryid", "afterstockid", "ecoentryid", "stockid", "stockno", "acttime") {
            @Override
            void fill(DynamicObject change, Map<String, Object> row) {
                change.set("changetype", PlatformUtils.getStringValue(row, "changetype"));
                change.set("stockentryid", toLong(row.get("stockentryid")));
                change.set("parentrowid", toLong(row.get("parentstockentryid")));
                change.set("material", toLong(row.get("material")));
                change.set("oldqty", row.get("oldqty"));
                change.set("newqty", row.get("newqty"));
            }

            @Override
            String name() {
                return ResManager.loadKDString("组件清单", "AddEffectOrderBillBusiness_3", "mmc-pdm-business",
                    new Object[] {});
            }
        };

        static final ChangeTarget TECH = new ChangeTarget("sfc_manftech", TECH_CHANGE, "manftech",
            "ecorouteentryid", "aftertechid", "ecoentryidsfc", "techidsfc", "technosfc", "acttimesfc") {
            @Override
            void fill(DynamicObject change, Map<String, Object> row) {
                change.set("changetype", PlatformUtils.getStringValue(row, "changetypesfc"));
                change.set("techentryid", toLong(row.get("techentryidsfc")));
                change.set("oprno", PlatformUtils.getStringValue(row, "oprnosfc"));
                change.set("oldworkcenter", PlatformUtils.getStringValue(row, "oldworkcentersfc"));
                change.set("newworkcenter", PlatformUtils.getStringValue(row, "newworkcentersfc"));
            }

            @Override
            String name() {
                return ResManager.loadKDString("工序计划", "AddEffectOrderBillBusiness_4", "mmc-pdm-business",
                    new Object[] {});
            }
        };

        final String targetEntity;
        final String changeEntity;
        /** The change document's reference to its target. */
        final String targetField;
        /** Keys of the effect-order bill: its entry's change entry id, its sub-entry's target id. */
        final String billEntryKey;
        final String subTargetKey;
        /** Keys of the grid rows. */
        final String entryKey;
        final String targetKey;
        final String noKey;
        final String actKey;

        ChangeTarget(String targetEntity, String changeEntity, String targetField, String billEntryKey,
            String subTargetKey, String entryKey, String targetKey, String noKey, String actKey) {
            this.targetEntity = targetEntity;
            this.changeEntity = changeEntity;
            this.targetField = targetField;
            this.billEntryKey = billEntryKey;
            this.subTargetKey = subTargetKey;
            this.entryKey = entryKey;
            this.targetKey = targetKey;
            this.noKey = noKey;
            this.actKey = actKey;
        }

        static ChangeTarget of(String changeType) {
            return "A".equals(changeType) ? STOCK : TECH;
        }

        Long changeEntryId(Map<String, Object> row) {
            return toLong(row.get(entryKey));
        }

        Long targetId(Map<String, Object> row) {
            return toLong(row.get(targetKey));
        }

        String targetNo(Map<String, Object> row) {
            return PlatformUtils.getStringValue(row, noKey);
        }

        /** Fills a change-document row from a grid row. */
        abstract void fill(DynamicObject change, Map<String, Object> row);

        /** The user's name of the target document. */
        abstract String name();
    }
}
