/*
 * Default-scheme rules of the plan schemes (pdm_planprogram_eco): the organisations a scheme covers,
 * and the other enabled default schemes of the same estimate type that share one of them.
 */
package kd.mmc.pdm.common.bom.ecoplatform;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class EcoDefaultSchemeHelper {

    private EcoDefaultSchemeHelper() {
    }

    /** The org ids of the scheme's organisation rows ("orgentryentity"); empty when it has none. */
    public static Set<Long> collectOrgIds(DynamicObject scheme) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : scheme.getDynamicObjectCollection("orgentryentity")) {
            DynamicObject org = row.getDynamicObject("org");
            if (org != null) {
                ids.add(org.getLong("id"));
            }
        }
        return ids;
    }

    /** Other enabled default schemes of the estimate type sharing an org, id -> number; never null. */
    public static Map<Long, String> queryConflictSchemes(Object selfPk, String estimateType, Set<Long> orgIds) {
        Map<Long, String> conflicts = new LinkedHashMap<>();
        if (orgIds == null || orgIds.isEmpty()) {
            return conflicts;
        }
        QFilter filter = new QFilter("isdefaultscheme", "=", Boolean.TRUE)
                .and(new QFilter("enable", "=", "1"))
                .and(new QFilter("estimatetype", "=", estimateType))
                .and(new QFilter("orgentryentity.org", "in", orgIds));
        if (selfPk != null) {
            filter = filter.and(new QFilter("id", "<>", selfPk));
        }
        // Keyed by id, so a scheme sharing several orgs is named once.
        for (DynamicObject row : QueryServiceHelper.query("pdm_planprogram_eco", "id,number", new QFilter[] {filter}, "number")) {
            conflicts.put(row.getLong("id"), row.getString("number"));
        }
        return conflicts;
    }
}
