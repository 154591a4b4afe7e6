/*
 * Engineering-change helpers shared with the BOM: refreshing the base-data cache of an entity for an
 * organisation after its records were saved.
 */
package kd.mmc.pdm.business.ecoplatform;

public final class EcoUtils {

    private EcoUtils() {
    }

    public static void refreshBaseDataCache(String entity, Long orgId) {
        throw new UnsupportedOperationException("[batch run] not yet");
    }
}
