/*
 * One business-metrics sample for anomaly detection: the start time of a step and its labels
 * (entity, step number, id count). IntellExceBizMetricsHelper reports it.
 */
package kd.mmc.pdm.common.metrics;

import java.util.LinkedHashMap;
import java.util.Map;

public class IntellExceBizMetricsRecord {

    private long startTime;
    private final Map<String, String> labels = new LinkedHashMap<String, String>(4);

    public void setEntity(String entity) {
        labels.put("entity", entity);
    }

    public void setNumber(String number) {
        labels.put("number", number);
    }

    public void setIdcount(String idcount) {
        labels.put("idcount", idcount);
    }

    public void recordStartTime() {
        startTime = System.currentTimeMillis();
    }

    public long getStartTime() {
        return startTime;
    }

    public Map<String, String> getLabels() {
        return labels;
    }
}
