/*
 * The process plans an engineering change affects: the expanded change ids, one grid row per
 * affected process-plan row, the analysis text, and the submit and audit of the downstream
 * process-plan changes.
 *
 * A process-route change (pdm_ecobill pentryentity) changes operation "oprno" of the route of
 * product "pmaterial": pchangetype A moves it to work center "workcenter", B deletes it. It affects
 * each operation row with that number in the process plans (sfc_manftech) of that product in the
 * bill's org.
 */
package kd.mmc.pdm.business.ecoplatform;

import java.util.ArrayList;
import java.util.Date;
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

public class GetEcoEffectManuftechBusiness {

    private static final GetEcoEffectManuftechBusiness INSTANCE = new GetEcoEffectManuftechBusiness();

    public static GetEcoEffectManuftechBusiness getInstance() {
        return INSTANCE;
    }

    /**
     * The expanded ids under "ecoBillIdSet", "routeIdSet" (the products whose route the changes
     * edit) and "allEcoRouteEntryIdSet" (the route changes found). Versions are not kept apart and
     * route changes have no groups, so the flags change nothing.
     */
    public Map<String, Set<Long>> getEffectAllData(Set<Long> ecoEntryIds, boolean isQueryRefData, boolean withGroup) {
        Set<Long> bills = new LinkedHashSet<Long>();
        Set<Long> routes = new LinkedHashSet<Long>();
        Set<Long> entries = new LinkedHashSet<Long>();
        if (!PlatformUtils.isNullSet(ecoEntryIds)) {
            for (DynamicObject row : QueryServiceHelper.query("pdm_ecobill",
                    "id, pentryentity.id entryid, pentryentity.pmaterial material",
                    new QFilter[] {new QFilter("pentryentity.id", "in", ecoEntryIds)})) {
                bills.add(row.getLong("id"));
                routes.add(row.getLong("material"));
                entries.add(row.getLong("entryid"));
            }
        }
        Map<String, Set<Long>> all = new LinkedHashMap<String, Set<Long>>();
        all.put("ecoBillIdSet", bills);
        all.put("routeIdSet", routes);
        all.put("allEcoRouteEntryIdSet", entries);
        return all;
    }

    /** One map per process-plan grid row (keys: the fields of the impact form's entryentitysfc). */
    public List<Map<String, Object>> genDiffManuftechData(Set<Long> ids, Set<Long> ecoBillIds, Set<Long> allEcoEntryIds,
            Object option) {
        List<Map<String, Object>> grid = new ArrayList<Map<String, Object>>();
        EffectRangeProcessLogger logger = EffectRangeProcessLogger.get();
        for (Object[] change : changes(ids, ecoBillIds, allEcoEntryIds)) {
            for (Map<String, Object> row : affectedRows((DynamicObject) change[0], (DynamicObject) change[1])) {
                grid.add(row);
                logger.record((Long) row.get("ecoentryidsfc"), (Long) row.get("techidsfc"), (String) row.get("changetypesfc"));
            }
        }
        return grid;
    }

    /** The analysis text: each route change and the process-plan rows it affects; empty when there is no change. */
    public String genDiffManuftechDataWithLog(Set<Long> ids, Set<Long> ecoBillIds, Set<Long> allEcoEntryIds, String option) {
        StringBuilder log = new StringBuilder(option == null ? "" : option);
        for (Object[] change : changes(ids, ecoBillIds, allEcoEntryIds)) {
            DynamicObject bill = (DynamicObject) change[0];
            DynamicObject p = (DynamicObject) change[1];
            log.append(String.format(ResManager.loadKDString("工程变更单%1$s 工艺路线变更第%2$s行：产品%3$s，工序%4$s，%5$s。%n",
                    "GetEcoEffectManuftechBusiness_0", "mmc-pdm-business", new Object[0]), bill.getString("billno"),
                    p.getInt("seq"), GetEcoEffectOrderBusiness.number(p.getDynamicObject("pmaterial")),
                    p.getString("oprno"), "B".equals(p.getString("pchangetype"))
                            ? ResManager.loadKDString("删除", "GetEcoEffectManuftechBusiness_1", "mmc-pdm-business",
                                    new Object[0])
                            : String.format(ResManager.loadKDString("工作中心改为%1$s", "GetEcoEffectManuftechBusiness_2",
                                    "mmc-pdm-business", new Object[0]), p.getString("workcenter"))));
            List<Map<String, Object>> rows = affectedRows(bill, p);
            if (rows.isEmpty()) {
                log.append(ResManager.loadKDString("    没有受影响的工序计划。\n", "GetEcoEffectManuftechBusiness_3",
                        "mmc-pdm-business", new Object[0]));
            }
            for (Map<String, Object> row : rows) {
                log.append(String.format(ResManager.loadKDString("    工序计划%1$s（生产订单%2$s）：工序%3$s，工作中心%4$s。%n",
                        "GetEcoEffectManuftechBusiness_4", "mmc-pdm-business", new Object[0]), row.get("technosfc"),
                        row.get("ordernosfc"), row.get("oprnosfc"), row.get("oldworkcentersfc")));
            }
        }
        return log.toString();
    }

    /**
     * Submits and audits the generated downstream change documents, which then take effect on their
     * process plans; errors go to "errormsg" of the map (see AddEffectOrderBillBusiness.submitAndAudit).
     */
    public void submitAndAuditXTech(Map<String, Object> resultMap) {
        AddEffectOrderBillBusiness.submitAndAudit(resultMap, "B");
    }

    /** [bill, route change row] of the given changes whose product is one of products (null: any). */
    static List<Object[]> changes(Set<Long> products, Set<Long> ecoBillIds, Set<Long> entryIds) {
        List<Object[]> out = new ArrayList<Object[]>();
        if (PlatformUtils.isNullSet(ecoBillIds) || PlatformUtils.isNullSet(entryIds)) {
            return out;
        }
        for (DynamicObject bill : BusinessDataServiceHelper.load("pdm_ecobill", "id",
                new QFilter[] {new QFilter("id", "in", ecoBillIds)})) {
            for (DynamicObject p : bill.getDynamicObjectCollection("pentryentity")) {
                if (entryIds.contains(p.getLong("id"))
                        && (products == null || products.contains(p.getLong("pmaterial_id")))) {
                    out.add(new Object[] {bill, p});
                }
            }
        }
        return out;
    }

    /** The grid rows of one route change, over the process plans of the bill's org. */
    static List<Map<String, Object>> affectedRows(DynamicObject bill, DynamicObject p) {
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        QFilter filter = new QFilter("org", "=", bill.getLong("org_id"))
                .and(new QFilter("material", "=", p.getLong("pmaterial_id")));
        // A bill without act time takes effect at once.
        Date actTime = bill.getDate("acttime") == null ? new Date() : bill.getDate("acttime");
        for (DynamicObject plan : BusinessDataServiceHelper.load("sfc_manftech", "id", new QFilter[] {filter})) {
            for (DynamicObject t : plan.getDynamicObjectCollection("techentry")) {
                // an operation already at the new work center differs in nothing
                if (!p.getString("oprno").equals(t.getString("oprno"))
                        || !"B".equals(p.getString("pchangetype")) && p.getString("workcenter").equals(t.getString("workcenter"))) {
                    continue;
                }
                Map<String, Object> m = new LinkedHashMap<String, Object>();
                m.put("techentryidsfc", t.getLong("id"));
                m.put("techidsfc", plan.getLong("id"));
                m.put("technosfc", plan.getString("billno"));
                m.put("ordernosfc", plan.getString("orderno"));
                m.put("materialsfc", plan.getLong("material_id"));
                m.put("oprnosfc", t.getString("oprno"));
                m.put("changetypesfc", p.getString("pchangetype"));
                m.put("oldworkcentersfc", t.getString("workcenter"));
                m.put("newworkcentersfc", "B".equals(p.getString("pchangetype")) ? "" : p.getString("workcenter"));
                m.put("ecobillnosfc", bill.getString("billno"));
                m.put("ecoentryidsfc", p.getLong("id"));
                m.put("ecochangebillstatussfc", bill.getString("billstatus"));
                m.put("acttimesfc", actTime);
                m.put("islocksfc", Boolean.FALSE);
                rows.add(m);
            }
        }
        return rows;
    }
}
