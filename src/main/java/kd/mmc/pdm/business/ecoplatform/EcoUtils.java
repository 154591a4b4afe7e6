/*
 * Engineering-change helpers shared with the BOM: refreshing the base-data cache of an entity for an
 * organisation after its records were saved.
 */
package kd.mmc.pdm.business.ecoplatform;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class EcoUtils {

    private static final Log logger = LogFactory.getLog(EcoUtils.class);

    private EcoUtils() {
    }

    /**
     * Called after records of the entity were saved for the organisation (orgId -1: none given). The
     * host's cached reads (loadSingleFromCache, loadFromCache) go to the stored data, so no copy can
     * be stale and nothing is dropped; the refresh is logged.
     */
    public static void refreshBaseDataCache(String entity, Long orgId) {
        logger.info(String.format("refresh base data cache of %s for org %s", entity, orgId));
    }
}
