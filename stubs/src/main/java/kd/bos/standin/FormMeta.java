// Stand-in for the host platform: the "form" part of a metadata file (see Metadata): plugin class
// names of the bill/form and of its list, operation plugins by operation key, and the controls
// that are not fields (key -> "kind" or "kind:target", e.g. "billlist:pdm_mftbom", "tab").
package kd.bos.standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

public class FormMeta {
    private final String entity;
    private final List<String> plugins = new ArrayList<>();
    private final List<String> listPlugins = new ArrayList<>();
    private final Map<String, String> operations = new LinkedHashMap<>();
    private final Map<String, String> controls = new LinkedHashMap<>();
    private final JSONObject raw;

    FormMeta(String id, JSONObject form) {
        this.raw = form == null ? new JSONObject() : form;
        this.entity = raw.getString("entity") == null ? id : raw.getString("entity");
        if (raw.getJSONArray("plugins") != null) {
            plugins.addAll(raw.getJSONArray("plugins").toJavaList(String.class));
        }
        if (raw.getJSONArray("listPlugins") != null) {
            listPlugins.addAll(raw.getJSONArray("listPlugins").toJavaList(String.class));
        }
        putAll(operations, raw.getJSONObject("operations"));
        putAll(controls, raw.getJSONObject("controls"));
    }

    private static void putAll(Map<String, String> to, JSONObject from) {
        if (from != null) {
            for (Map.Entry<String, Object> e : from.entrySet()) {
                to.put(e.getKey(), String.valueOf(e.getValue()));
            }
        }
    }

    /** The entity of the form's data ("entity" in the form part, else the form id). */
    public String getEntity() {
        return entity;
    }

    public List<String> getPlugins() {
        return plugins;
    }

    public List<String> getListPlugins() {
        return listPlugins;
    }

    public Map<String, String> getOperations() {
        return operations;
    }

    /** "billlist" for "billlist:pdm_mftbom"; null when the key is no declared control. */
    public String controlKind(String key) {
        String c = controls.get(key);
        return c == null ? null : c.contains(":") ? c.substring(0, c.indexOf(':')) : c;
    }

    /** "pdm_mftbom" for "billlist:pdm_mftbom"; null without a target. */
    public String controlTarget(String key) {
        String c = controls.get(key);
        return c == null || !c.contains(":") ? null : c.substring(c.indexOf(':') + 1);
    }

    /** The whole form part, for anything else a form declares. */
    public JSONObject getRaw() {
        return raw;
    }
}
