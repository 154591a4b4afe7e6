/*
 * The process plans an engineering change affects: the expanded change ids, one grid row per
 * affected process-plan row, the analysis text, and the submit and audit of the downstream
 * process-plan changes.
 */
package kd.mmc.pdm.business.ecoplatform;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class GetEcoEffectManuftechBusiness {

    public static GetEcoEffectManuftechBusiness getInstance() {
        throw new UnsupportedOperationException("[impact] not yet");
    }

    /** The expanded ids under "ecoBillIdSet", "routeIdSet" and "allEcoRouteEntryIdSet". */
    public Map<String, Set<Long>> getEffectAllData(Set<Long> ecoEntryIds, boolean isQueryRefData, boolean option) {
        throw new UnsupportedOperationException("[impact] not yet");
    }

    /** One map per process-plan grid row. */
    public List<Map<String, Object>> genDiffManuftechData(Set<Long> ids, Set<Long> ecoBillIds, Set<Long> allEcoEntryIds,
            Object option) {
        throw new UnsupportedOperationException("[impact] not yet");
    }

    /** The analysis text; empty when there is none. */
    public String genDiffManuftechDataWithLog(Set<Long> ids, Set<Long> ecoBillIds, Set<Long> allEcoEntryIds, String option) {
        throw new UnsupportedOperationException("[impact] not yet");
    }

    /** Submits and audits the generated downstream documents; errors go to "errormsg" of the map. */
    public void submitAndAuditXTech(Map<String, Object> resultMap) {
        throw new UnsupportedOperationException("[apply] not yet");
    }
}
