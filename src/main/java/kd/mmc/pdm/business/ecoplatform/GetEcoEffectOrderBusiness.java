/*
 * The production-order component lists an engineering change affects: the expanded change ids,
 * one grid row per affected component-list row, the analysis text, and the submit and audit of the
 * downstream component-list changes.
 */
package kd.mmc.pdm.business.ecoplatform;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class GetEcoEffectOrderBusiness {

    public static GetEcoEffectOrderBusiness getInstance() {
        throw new UnsupportedOperationException("[impact] not yet");
    }

    /** The expanded ids under "ecoBillIdSet", "childBomIdSet" and "allEcoBomEntryIdSet". */
    public Map<String, Set<Long>> getEffectAllData(Set<Long> ecoEntryIds, boolean isQueryRefData, boolean option) {
        throw new UnsupportedOperationException("[impact] not yet");
    }

    /** One map per component-list grid row. */
    public List<Map<String, Object>> genDiffStockData(Set<Long> ids, Set<Long> ecoBillIds, Set<Long> allEcoEntryIds,
            Object option) {
        throw new UnsupportedOperationException("[impact] not yet");
    }

    /** The analysis text; empty when there is none. */
    public String genDiffStockDataWithLog(Set<Long> ids, Set<Long> ecoBillIds, Set<Long> allEcoEntryIds, String option) {
        throw new UnsupportedOperationException("[impact] not yet");
    }

    /** Submits and audits the generated downstream documents; errors go to "errormsg" of the map. */
    public void submitAndAuditXStock(Map<String, Object> resultMap) {
        throw new UnsupportedOperationException("[apply] not yet");
    }
}
