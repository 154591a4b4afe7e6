/*
 * Starts the impact-range calculation of an engineering change for an organisation's default
 * scheme and returns the id of its calculation log (mrp_caculate_log), which the impact form polls.
 */
package kd.mmc.pdm.business.ecoplatform.estimate;

import java.util.Set;

public class EffectRangeStartBusiness {

    public EffectRangeStartBusiness() {
    }

    /** The calculation log id; null or 0 when the org has no audited usable impact-range scheme. */
    public Long start(Long orgId, String changeType, Set<Long> ecoBomEntryIds, Set<Long> ecoBomCopEntryIds,
            Set<Long> ecnPEntryIds) {
        throw new UnsupportedOperationException("[impact] not yet");
    }

    public Long getPlanprogramId(Long orgId) {
        throw new UnsupportedOperationException("[impact] not yet");
    }
}
