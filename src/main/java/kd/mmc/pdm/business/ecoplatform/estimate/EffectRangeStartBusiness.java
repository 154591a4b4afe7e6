/*
 * Starts the impact-range calculation of an engineering change for an organisation's default
 * scheme and returns the id of its calculation log (mrp_caculate_log), which the impact form polls.
 *
 * The log is stored with status D (running) and a step row per stage with its percentage; the
 * calculation writes one pdm_ecoeffectrange_result per affected document under the log: data type
 * A for each component list hit by a component change or a substitute change (change type A only),
 * B for each process plan hit by a route change. It ends with status A, or B and the error as last
 * step. The calculation runs within start, so the log has left D when start returns.
 */
package kd.mmc.pdm.business.ecoplatform.estimate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pdm.business.ecoplatform.GetEcoEffectManuftechBusiness;
import kd.mmc.pdm.business.ecoplatform.GetEcoEffectOrderBusiness;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

public class EffectRangeStartBusiness {

    public EffectRangeStartBusiness() {
    }

    /** The calculation log id; null when the org has no audited usable impact-range scheme. */
    public Long start(Long orgId, String changeType, Set<Long> ecoBomEntryIds, Set<Long> ecoBomCopEntryIds,
            Set<Long> ecnPEntryIds) {
        Long schemeId = getPlanprogramId(orgId);
        if (PlatformUtils.isNullLong(schemeId)) {
            return null;
        }
        DynamicObject log = ORM.create().newDynamicObject("mrp_caculate_log");
        log.set("org", orgId);
        log.set("planprogram", schemeId);
        log.set("calculatestatus", "D");
        log.set("starttime", new Date());
        step(log, ResManager.loadKDString("开始计算，读取工程变更数据", "EffectRangeStartBusiness_0",
                "mmc-pdm-business", new Object[0]), 5);
        try {
            List<DynamicObject> results = new ArrayList<DynamicObject>();
            if ("A".equals(changeType)) {
                step(log, ResManager.loadKDString("计算组件变更影响的组件清单", "EffectRangeStartBusiness_1",
                        "mmc-pdm-business", new Object[0]), 30);
                orderResults(log, ecoBomEntryIds, ecoBomCopEntryIds, results);
            }
            step(log, ResManager.loadKDString("计算工艺路线变更影响的工序计划", "EffectRangeStartBusiness_2",
                    "mmc-pdm-business", new Object[0]), 60);
            Set<Long> routeEntryIds = new HashSet<Long>(ecnPEntryIds == null ? new HashSet<Long>() : ecnPEntryIds);
            if ("B".equals(changeType) && ecoBomEntryIds != null) {
                // A process-plan change form passes its route changes as its entries.
                routeEntryIds.addAll(ecoBomEntryIds);
            }
            techResults(log, routeEntryIds, results);
            step(log, ResManager.loadKDString("保存影响范围结果", "EffectRangeStartBusiness_3",
                    "mmc-pdm-business", new Object[0]), 90);
            SaveServiceHelper.save(results.toArray(new DynamicObject[0]));
            log.set("calculatestatus", "A");
            step(log, ResManager.loadKDString("计算完成", "EffectRangeStartBusiness_4",
                    "mmc-pdm-business", new Object[0]), 100);
        } catch (RuntimeException e) {
            log.set("calculatestatus", "B");
            step(log, String.format(ResManager.loadKDString("计算失败：%1$s", "EffectRangeStartBusiness_5",
                    "mmc-pdm-business", new Object[0]), e.getMessage()), log.getBigDecimal("calculatepro").intValue());
        }
        log.set("endtime", new Date());
        SaveServiceHelper.save(new DynamicObject[] {log});
        return (Long) log.getPkValue();
    }

    /** The org's default, enabled, audited plan scheme (pdm_planprogram_eco), or null. */
    public Long getPlanprogramId(Long orgId) {
        DynamicObject scheme = QueryServiceHelper.queryOne("pdm_planprogram_eco", "id", new QFilter[] {
                new QFilter("orgentryentity.org", "=", orgId), new QFilter("isdefaultscheme", "=", Boolean.TRUE),
                new QFilter("enable", "=", "1"), new QFilter("billstatus", "=", "C")});
        return scheme == null ? null : scheme.getLong("id");
    }

    /** Adds a step row, sets the percentage and stores the log. */
    private static void step(DynamicObject log, String name, int percent) {
        DynamicObject row = log.getDynamicObjectCollection("entryentity").addNew();
        row.set("entrystepseq", log.getDynamicObjectCollection("entryentity").size());
        row.set("entrystepname", name);
        log.set("calculatepro", BigDecimal.valueOf(percent));
        SaveServiceHelper.save(new DynamicObject[] {log});
    }

    private static void orderResults(DynamicObject log, Set<Long> entryIds, Set<Long> copEntryIds, List<DynamicObject> out) {
        GetEcoEffectOrderBusiness business = GetEcoEffectOrderBusiness.getInstance();
        Map<String, Set<Long>> all = business.getEffectAllData(entryIds, false, true);
        Map<String, Object[]> hits = new LinkedHashMap<String, Object[]>();
        for (Map<String, Object> row : business.genDiffStockData(null, all.get("ecoBillIdSet"),
                all.get("allEcoBomEntryIdSet"), null)) {
            hits.put(row.get("ecoentryid") + "_" + row.get("stockid"), new Object[] {row.get("ecoentryid"),
                    row.get("changetype"), row.get("stockid"), row.get("stockno"), row.get("orderno"), row.get("material"), row.get("ecobillno")});
        }
        // A substitute change affects the lists that use its main component under the parent.
        if (!PlatformUtils.isNullSet(copEntryIds)) {
            for (DynamicObject bill : BusinessDataServiceHelper.load("pdm_ecobill", "id", new QFilter[] {
                    new QFilter("entryentity.copentryentity.id", "in", copEntryIds)})) {
                for (DynamicObject bomRow : bill.getDynamicObjectCollection("entryentity")) {
                    for (DynamicObject cop : bomRow.getDynamicObjectCollection("copentryentity")) {
                        if (copEntryIds.contains(cop.getLong("id"))) {
                            copHits(bill, bomRow, cop, hits);
                        }
                    }
                }
            }
        }
        for (Object[] hit : hits.values()) {
            out.add(result(log, "A", hit));
        }
    }

    private static void copHits(DynamicObject bill, DynamicObject bomRow, DynamicObject cop, Map<String, Object[]> hits) {
        Long parent = bomRow.getLong("bommaterial_id");
        Long main = cop.getLong("copmainmaterial_id");
        for (DynamicObject list : BusinessDataServiceHelper.load("pom_mftstock", "id", new QFilter[] {
                new QFilter("org", "=", bill.getLong("org_id")), new QFilter("stockentry.entrymaterial", "=", main)})) {
            Set<Long> parentRows = new HashSet<Long>();
            if (parent.equals(list.getLong("material_id"))) {
                parentRows.add(0L);
            }
            for (DynamicObject r : list.getDynamicObjectCollection("stockentry")) {
                if (parent.equals(r.getLong("entrymaterial_id"))) {
                    parentRows.add(r.getLong("id"));
                }
            }
            for (DynamicObject r : list.getDynamicObjectCollection("stockentry")) {
                if (main.equals(r.getLong("entrymaterial_id")) && parentRows.contains(r.getLong("parentrowid"))) {
                    hits.put(cop.getLong("id") + "_" + list.getLong("id"), new Object[] {cop.getLong("id"),
                            cop.getString("copchangetype"), list.getLong("id"), list.getString("billno"),
                            list.getString("orderno"), cop.getLong("copmaterial_id"), bill.getString("billno")});
                }
            }
        }
    }

    private static void techResults(DynamicObject log, Set<Long> routeEntryIds, List<DynamicObject> out) {
        GetEcoEffectManuftechBusiness business = GetEcoEffectManuftechBusiness.getInstance();
        Map<String, Set<Long>> all = business.getEffectAllData(routeEntryIds, false, true);
        Map<String, Object[]> hits = new LinkedHashMap<String, Object[]>();
        for (Map<String, Object> row : business.genDiffManuftechData(null, all.get("ecoBillIdSet"),
                all.get("allEcoRouteEntryIdSet"), null)) {
            hits.put(row.get("ecoentryidsfc") + "_" + row.get("techidsfc"), new Object[] {row.get("ecoentryidsfc"),
                    row.get("changetypesfc"), row.get("techidsfc"), row.get("technosfc"), row.get("ordernosfc"),
                    row.get("materialsfc"), row.get("ecobillnosfc")});
        }
        for (Object[] hit : hits.values()) {
            out.add(result(log, "B", hit));
        }
    }

    /** hit: change entry id, change type, document id, document number, order number, material id, bill number. */
    private static DynamicObject result(DynamicObject log, String dataType, Object[] hit) {
        DynamicObject r = ORM.create().newDynamicObject("pdm_ecoeffectrange_result");
        r.set("billno", "ER-" + hit[3]);
        r.set("ecocallog", log);
        r.set("getdatatype", dataType);
        r.set("ecobillno", hit[6]);
        r.set("ecoentryid", hit[0]);
        r.set("changetype", hit[1]);
        r.set("affectedbillid", hit[2]);
        r.set("affectedbillno", hit[3]);
        r.set("orderno", hit[4]);
        r.set("material", hit[5]);
        return r;
    }
}
