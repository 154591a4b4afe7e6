/*
 * Records the process records (pdm_er_processrecord) of an impact query while it runs, so that the
 * results of a later change can be written back to them. get() gives the logger of the running
 * query.
 */
package kd.mmc.pdm.business.ecoplatform.log;

import java.util.List;

public class EffectRangeProcessLogger {

    public static EffectRangeProcessLogger get() {
        throw new UnsupportedOperationException("[impact] not yet");
    }

    public void setEnable(boolean enable) {
        throw new UnsupportedOperationException("[impact] not yet");
    }

    /** True for component changes, false for process-plan changes. */
    public void setBomChange(boolean bomChange) {
        throw new UnsupportedOperationException("[impact] not yet");
    }

    public List<Object> getProcessRecordIds() {
        throw new UnsupportedOperationException("[impact] not yet");
    }
}
