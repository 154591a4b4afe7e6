/*
 * Reports a business-metrics sample to the log: the time since its start and its labels. Nothing in
 * it throws, so it can run in finally blocks.
 */
package kd.mmc.pdm.common.metrics;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class IntellExceBizMetricsHelper {

    private static final Log LOG = LogFactory.getLog(IntellExceBizMetricsHelper.class);

    private IntellExceBizMetricsHelper() {
    }

    public static void bizMetrics(long startTime, Map<String, String> labels) {
        long duration = startTime > 0 ? System.currentTimeMillis() - startTime : 0L;
        LOG.info("bizMetrics duration=" + duration + "ms labels=" + labels);
    }
}
