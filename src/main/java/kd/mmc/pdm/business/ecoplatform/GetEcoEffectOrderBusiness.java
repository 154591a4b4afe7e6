/*
 * The production-order component lists an engineering change affects: the expanded change ids,
 * one grid row per affected component-list row, the analysis text, and the submit and audit of the
 * downstream component-list changes.
 *
 * A component change (pdm_ecobill entryentity.subentryentity) changes component "material" of the
 * BOM of "bommaterial" (its entryentity row): changetype A sets the quantity to "qty", B deletes the
 * component, C adds it with "qty". It affects the component lists (pom_mftstock) of the bill's org
 * where that parent occurs: as the list's product (top-level rows, parentrowid 0) or as a row of the
 * list whose jump-level children carry that row's id in parentrowid. A and B give one row per list
 * row of the component under such a parent; C gives one row per parent that lacks the component.
 */
package kd.mmc.pdm.business.ecoplatform;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.business.ecoplatform.log.EffectRangeProcessLogger;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

public class GetEcoEffectOrderBusiness {

    private static final GetEcoEffectOrderBusiness INSTANCE = new GetEcoEffectOrderBusiness();

    public static GetEcoEffectOrderBusiness getInstance() {
        return INSTANCE;
    }

    /**
     * The expanded ids under "ecoBillIdSet", "childBomIdSet" (the parent materials whose BOM the
     * changes edit) and "allEcoBomEntryIdSet" (the component changes found). With withGroup the
     * changes sharing a group number with a given one under the same BOM change are added (a
     * replacement is a delete and an add of one group). Versions are not kept apart, so
     * isQueryRefData changes nothing.
     */
    public Map<String, Set<Long>> getEffectAllData(Set<Long> ecoEntryIds, boolean isQueryRefData, boolean withGroup) {
        Set<Long> bills = new LinkedHashSet<Long>();
        Set<Long> parents = new LinkedHashSet<Long>();
        Set<Long> entries = new LinkedHashSet<Long>();
        Set<String> groups = new HashSet<String>();
        String select = "id, entryentity.id pentryid, entryentity.bommaterial parent, "
                + "entryentity.subentryentity.id entryid, entryentity.subentryentity.groupno groupno";
        if (!PlatformUtils.isNullSet(ecoEntryIds)) {
            for (DynamicObject row : QueryServiceHelper.query("pdm_ecobill", select,
                    new QFilter[] {new QFilter("entryentity.subentryentity.id", "in", ecoEntryIds)})) {
                bills.add(row.getLong("id"));
                parents.add(row.getLong("parent"));
                entries.add(row.getLong("entryid"));
                if (withGroup && !PlatformUtils.isNullString(row.getString("groupno"))) {
                    groups.add(PlatformUtils.getUnionString(row.getLong("pentryid"), row.getString("groupno")));
                }
            }
        }
        if (!groups.isEmpty()) {
            for (DynamicObject row : QueryServiceHelper.query("pdm_ecobill", select,
                    new QFilter[] {new QFilter("id", "in", bills)})) {
                if (groups.contains(PlatformUtils.getUnionString(row.getLong("pentryid"), row.getString("groupno")))) {
                    entries.add(row.getLong("entryid"));
                }
            }
        }
        Map<String, Set<Long>> all = new LinkedHashMap<String, Set<Long>>();
        all.put("ecoBillIdSet", bills);
        all.put("childBomIdSet", parents);
        all.put("allEcoBomEntryIdSet", entries);
        return all;
    }

    /** One map per component-list grid row (keys: the fields of the impact form's entryentity). */
    public List<Map<String, Object>> genDiffStockData(Set<Long> ids, Set<Long> ecoBillIds, Set<Long> allEcoEntryIds,
            Object option) {
        List<Map<String, Object>> grid = new ArrayList<Map<String, Object>>();
        EffectRangeProcessLogger logger = EffectRangeProcessLogger.get();
        for (Object[] change : changes(ids, ecoBillIds, allEcoEntryIds)) {
            for (Map<String, Object> row : affectedRows((DynamicObject) change[0], (DynamicObject) change[1],
                    (DynamicObject) change[2])) {
                row.put("seq", grid.size() + 1);
                grid.add(row);
                logger.record((Long) row.get("ecoentryid"), (Long) row.get("stockid"), (String) row.get("changetype"));
            }
        }
        return grid;
    }

    /** The analysis text: each change and the component-list rows it affects; empty when there is no change. */
    public String genDiffStockDataWithLog(Set<Long> ids, Set<Long> ecoBillIds, Set<Long> allEcoEntryIds, String option) {
        StringBuilder log = new StringBuilder(option == null ? "" : option);
        for (Object[] change : changes(ids, ecoBillIds, allEcoEntryIds)) {
            DynamicObject bill = (DynamicObject) change[0];
            DynamicObject sub = (DynamicObject) change[2];
            log.append(String.format(ResManager.loadKDString("工程变更单%1$s 组件变更第%2$s行：父项%3$s，子项%4$s，%5$s。%n",
                    "GetEcoEffectOrderBusiness_0", "mmc-pdm-business", new Object[0]), bill.getString("billno"),
                    sub.getInt("seq"), number(((DynamicObject) change[1]).getDynamicObject("bommaterial")),
                    number(sub.getDynamicObject("material")), changeName(sub.getString("changetype"))));
            List<Map<String, Object>> rows = affectedRows(bill, (DynamicObject) change[1], sub);
            if (rows.isEmpty()) {
                log.append(ResManager.loadKDString("    没有受影响的组件清单。\n", "GetEcoEffectOrderBusiness_1",
                        "mmc-pdm-business", new Object[0]));
            }
            for (Map<String, Object> row : rows) {
                log.append(String.format(ResManager.loadKDString("    组件清单%1$s（生产订单%2$s）：%3$s用量%4$s -> %5$s。%n",
                        "GetEcoEffectOrderBusiness_2", "mmc-pdm-business", new Object[0]), row.get("stockno"),
                        row.get("orderno"), PlatformUtils.isNullLong((Long) row.get("parentstockentryid")) ? ""
                                : ResManager.loadKDString("跳层子项，", "GetEcoEffectOrderBusiness_3", "mmc-pdm-business", new Object[0]),
                        ((BigDecimal) row.get("oldqty")).stripTrailingZeros().toPlainString(),
                        ((BigDecimal) row.get("newqty")).stripTrailingZeros().toPlainString()));
            }
        }
        return log.toString();
    }

    /**
     * Submits and audits the generated downstream change documents, which then take effect on their
     * component lists; errors go to "errormsg" of the map (see AddEffectOrderBillBusiness.submitAndAudit).
     */
    public void submitAndAuditXStock(Map<String, Object> resultMap) {
        AddEffectOrderBillBusiness.submitAndAudit(resultMap, "A");
    }

    /** [bill, BOM change row, component change row] of the given changes whose parent is one of parents. */
    static List<Object[]> changes(Set<Long> parents, Set<Long> ecoBillIds, Set<Long> entryIds) {
        List<Object[]> out = new ArrayList<Object[]>();
        if (PlatformUtils.isNullSet(ecoBillIds) || PlatformUtils.isNullSet(entryIds)) {
            return out;
        }
        for (DynamicObject bill : BusinessDataServiceHelper.load("pdm_ecobill", "id",
                new QFilter[] {new QFilter("id", "in", ecoBillIds)})) {
            for (DynamicObject bomRow : bill.getDynamicObjectCollection("entryentity")) {
                if (parents != null && !parents.contains(bomRow.getLong("bommaterial_id"))) {
                    continue;
                }
                for (DynamicObject sub : bomRow.getDynamicObjectCollection("subentryentity")) {
                    if (entryIds.contains(sub.getLong("id"))) {
                        out.add(new Object[] {bill, bomRow, sub});
                    }
                }
            }
        }
        return out;
    }

    /** The grid rows of one component change, over the component lists of the bill's org. */
    static List<Map<String, Object>> affectedRows(DynamicObject bill, DynamicObject bomRow, DynamicObject sub) {
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        Long parent = bomRow.getLong("bommaterial_id");
        Long component = sub.getLong("material_id");
        String changeType = sub.getString("changetype");
        // A bill without act time takes effect at once; one time for all rows of the change.
        Date actTime = bill.getDate("acttime") == null ? new Date() : bill.getDate("acttime");
        QFilter filter = new QFilter("org", "=", bill.getLong("org_id"))
                .and(new QFilter("material", "=", parent).or(new QFilter("stockentry.entrymaterial", "=", parent)));
        for (DynamicObject list : BusinessDataServiceHelper.load("pom_mftstock", "id", new QFilter[] {filter})) {
            // The parent's occurrences: 0 for the list's product, else the id of its row.
            List<Long> occurrences = new ArrayList<Long>();
            if (parent.equals(list.getLong("material_id"))) {
                occurrences.add(0L);
            }
            for (DynamicObject r : list.getDynamicObjectCollection("stockentry")) {
                if (parent.equals(r.getLong("entrymaterial_id"))) {
                    occurrences.add(r.getLong("id"));
                }
            }
            for (Long occurrence : occurrences) {
                boolean present = false;
                for (DynamicObject r : list.getDynamicObjectCollection("stockentry")) {
                    if (r.getLong("parentrowid") == occurrence && component.equals(r.getLong("entrymaterial_id"))) {
                        present = true;
                        // a row that already has the new quantity differs in nothing
                        if (!"C".equals(changeType) && !("A".equals(changeType)
                                && r.getBigDecimal("qty").compareTo(sub.getBigDecimal("qty")) == 0)) {
                            rows.add(row(bill, bomRow, sub, list, r.getLong("id"), occurrence, r.getBigDecimal("qty"), actTime));
                        }
                    }
                }
                if (!present && "C".equals(changeType)) {
                    rows.add(row(bill, bomRow, sub, list, 0L, occurrence, BigDecimal.ZERO, actTime));
                }
            }
        }
        return rows;
    }

    private static Map<String, Object> row(DynamicObject bill, DynamicObject bomRow, DynamicObject sub,
            DynamicObject list, Long stockEntryId, Long parentStockEntryId, BigDecimal oldQty, Date actTime) {
        Long changeId = sub.getLong("id");
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("samebatchid", changeId);
        m.put("ecobillno", bill.getString("billno"));
        m.put("ecoentryid", changeId);
        m.put("ecochangebillstatus", bill.getString("billstatus"));
        m.put("acttime", actTime);
        m.put("changetype", sub.getString("changetype"));
        m.put("ordertype", list.getString("ordertype"));
        m.put("orderno", list.getString("orderno"));
        m.put("stockid", list.getLong("id"));
        m.put("stockno", list.getString("billno"));
        m.put("stockentryid", stockEntryId);
        m.put("parentstockentryid", parentStockEntryId);
        m.put("parentmaterial", bomRow.getLong("bommaterial_id"));
        m.put("material", sub.getLong("material_id"));
        m.put("materialmasterid", sub.getLong("material_id"));
        m.put("bomentryid", bomRow.getLong("id"));
        m.put("oldqty", oldQty);
        m.put("newqty", "B".equals(sub.getString("changetype")) ? BigDecimal.ZERO : sub.getBigDecimal("qty"));
        m.put("entrygroupno", sub.getString("groupno"));
        m.put("entryrefno", sub.getString("refno"));
        m.put("ecopentyrid", bomRow.getLong("id"));
        m.put("islock", Boolean.FALSE);
        return m;
    }

    static String number(DynamicObject material) {
        return material == null ? "" : material.getString("number");
    }

    private static String changeName(String changeType) {
        return "B".equals(changeType) ? ResManager.loadKDString("删除", "GetEcoEffectOrderBusiness_4", "mmc-pdm-business", new Object[0])
                : "C".equals(changeType) ? ResManager.loadKDString("新增", "GetEcoEffectOrderBusiness_5", "mmc-pdm-business", new Object[0])
                : ResManager.loadKDString("修改用量", "GetEcoEffectOrderBusiness_6", "mmc-pdm-business", new Object[0]);
    }
}
