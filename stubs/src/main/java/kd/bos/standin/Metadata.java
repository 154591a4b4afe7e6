// Stand-in for the host platform: loads entity and form metadata from the classpath resources
// /metadata/<id>.json (format: fields, defaults, entries, table, form).
// Every entity type gets "id" (Long pk); entry rows also "seq" (int); a multi-reference field gets
// rows (pkid, fbasedataid); a type with multilanguage fields gets "multilanguagetext" rows
// (pkid, localeid, one text column per multilanguage field).
package kd.bos.standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;

public final class Metadata {
    private static final Map<String, JSONObject> RAW = new ConcurrentHashMap<>();
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final Map<String, FormMeta> FORMS = new ConcurrentHashMap<>();

    private Metadata() {
    }

    /** The parsed JSON of /metadata/<id>.json (fields in file order). */
    public static JSONObject raw(String id) {
        JSONObject o = RAW.get(id);
        if (o == null) {
            try (InputStream in = Metadata.class.getResourceAsStream(path(id))) {
                if (in == null) {
                    throw new IllegalArgumentException("no metadata for '" + id + "' (" + path(id) + ")");
                }
                java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0;) {
                    out.write(buf, 0, n);
                }
                o = JSON.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8), Feature.OrderedField);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            RAW.put(id, o);
        }
        return o;
    }

    public static MainEntityType entityType(String id) {
        MainEntityType t = TYPES.get(id);
        if (t == null) {
            t = new MainEntityType(id);
            build(t, raw(id), false);
            TYPES.put(id, t);
        }
        return t;
    }

    /** The form part of /metadata/<id>.json (empty lists and maps when the file has none). */
    public static FormMeta form(String id) {
        FormMeta f = FORMS.get(id);
        if (f == null) {
            f = new FormMeta(id, raw(id).getJSONObject("form"));
            FORMS.put(id, f);
        }
        return f;
    }

    /** Ids of all metadata files on the classpath. */
    public static List<String> ids() {
        TreeSet<String> ids = new TreeSet<>();
        try {
            Enumeration<URL> roots = Metadata.class.getClassLoader().getResources("metadata");
            while (roots.hasMoreElements()) {
                URL u = roots.nextElement();
                if ("file".equals(u.getProtocol())) {
                    File[] files = new File(u.toURI()).listFiles();
                    for (File f : files == null ? new File[0] : files) {
                        addId(ids, f.getName());
                    }
                } else if ("jar".equals(u.getProtocol())) {
                    JarFile jar = ((JarURLConnection) u.openConnection()).getJarFile();
                    for (Enumeration<JarEntry> en = jar.entries(); en.hasMoreElements();) {
                        String n = en.nextElement().getName();
                        if (n.startsWith("metadata/") && n.indexOf('/', 9) < 0) {
                            addId(ids, n.substring(9));
                        }
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return new ArrayList<>(ids);
    }

    private static void addId(TreeSet<String> ids, String file) {
        if (file.endsWith(".json")) {
            ids.add(file.substring(0, file.length() - 5));
        }
    }

    /** The type (main entity or entry row type) whose "table" is the given table, or null. */
    public static DynamicObjectType typeOfTable(String table) {
        for (String id : ids()) {
            DynamicObjectType t = findTable(entityType(id), table);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    private static DynamicObjectType findTable(DynamicObjectType t, String table) {
        if (table.equalsIgnoreCase(t.getTable())) {
            return t;
        }
        for (Object o : t.getProperties()) {
            Prop p = (Prop) o;
            if ("entry".equals(p.getKind())) {
                DynamicObjectType found = findTable(p.getItemType(), table);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String path(String id) {
        return "/metadata/" + id + ".json";
    }

    private static void build(DynamicObjectType t, JSONObject node, boolean entry) {
        t.setTable(node.getString("table"));
        t.addProperty("id", "long", null);
        if (entry) {
            t.addProperty("seq", "int", null);
        }
        List<String> mlang = new ArrayList<>();
        JSONObject fields = node.getJSONObject("fields");
        if (fields != null) {
            for (Map.Entry<String, Object> f : fields.entrySet()) {
                String key = f.getKey();
                String spec = String.valueOf(f.getValue()).trim();
                if (spec.startsWith("ref:")) {
                    t.addProperty(key, "ref", spec.substring(4));
                } else if (spec.startsWith("mref:")) {
                    Prop p = t.addProperty(key, "mref", spec.substring(5));
                    DynamicObjectType row = new DynamicObjectType(key);
                    row.setParent(t);
                    row.setPkName("pkid");
                    row.setMrefRow(true);
                    row.addProperty("pkid", "long", null);
                    row.addProperty("fbasedataid", "ref", spec.substring(5));
                    p.setItemType(row);
                } else if (spec.matches("text|int|long|decimal|boolean|date|mlang")) {
                    t.addProperty(key, spec, null);
                    if ("mlang".equals(spec)) {
                        mlang.add(key);
                    }
                } else {
                    throw new IllegalArgumentException("field " + t.getName() + "." + key + ": unknown type " + spec);
                }
            }
        }
        if (!mlang.isEmpty()) {
            Prop p = t.addProperty("multilanguagetext", "locale", null);
            DynamicObjectType row = new DynamicObjectType("multilanguagetext");
            row.setParent(t);
            row.setPkName("pkid");
            row.addProperty("pkid", "long", null);
            row.addProperty("localeid", "text", null);
            for (String m : mlang) {
                row.addProperty(m, "text", null);
            }
            p.setItemType(row);
        }
        JSONObject entries = node.getJSONObject("entries");
        if (entries != null) {
            for (Map.Entry<String, Object> e : entries.entrySet()) {
                Prop p = t.addProperty(e.getKey(), "entry", null);
                DynamicObjectType row = new DynamicObjectType(e.getKey());
                row.setParent(t);
                build(row, (JSONObject) e.getValue(), true);
                p.setItemType(row);
            }
        }
        JSONObject defaults = node.getJSONObject("defaults");
        if (defaults != null) {
            t.getDefaults().putAll(defaults);
        }
    }
}
