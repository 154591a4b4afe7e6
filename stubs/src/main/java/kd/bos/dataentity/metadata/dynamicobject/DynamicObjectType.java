// Stand-in for the host platform: the type of a data entity (a main entity, an entry row, a
// multi-reference row, a multilanguage row, or a flat query row), built by kd.bos.standin.Metadata.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.standin.Prop;

public class DynamicObjectType {
    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private final Map<String, Prop> byName = new HashMap<>();
    private final Map<String, Object> defaults = new LinkedHashMap<>();
    private DynamicObjectType parent;
    private String table;
    private String pkName = "id";
    private boolean mrefRow;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    /** Entity id for a main entity, entry key for an entry row type. */
    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    // ---- stand-in internals ----

    public Prop getProperty(String propName) {
        return byName.get(propName);
    }

    public Prop addProperty(String propName, String kind, String refEntity) {
        Prop p = byName.get(propName);
        if (p == null) {
            p = new Prop(propName, kind, refEntity);
            byName.put(propName, p);
            properties.add(p);
        }
        return p;
    }

    public Map<String, Object> getDefaults() {
        return defaults;
    }

    /** The type owning this entry (null for a main entity). */
    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getPkName() {
        return pkName;
    }

    public void setPkName(String pkName) {
        this.pkName = pkName;
    }

    /** True for the rows of a multi-reference field (pkid, fbasedataid). */
    public boolean isMrefRow() {
        return mrefRow;
    }

    public void setMrefRow(boolean mrefRow) {
        this.mrefRow = mrefRow;
    }

    /** A new object with the type's default values. */
    public DynamicObject createInstance() {
        return new DynamicObject(this);
    }

    @Override
    public String toString() {
        return name;
    }
}
