// Stand-in for the host platform: the "multilanguagetext" rows of an object (pkid, localeid and one
// text column per multilanguage field). Saving copies their texts into the multilanguage fields.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class LocaleDynamicObjectCollection extends DynamicObjectCollection {
    private static final long serialVersionUID = 1L;

    public LocaleDynamicObjectCollection(DynamicObjectType type) {
        super(type);
    }

    public IDataEntityProperty getLocaleIdProperty() {
        return getDynamicObjectType().getProperty("localeid");
    }

    /** For the locale-id property, the current locale; otherwise the current locale row's value. */
    public Object getCurrentLocaleValue(IDataEntityProperty property) {
        if ("localeid".equals(property.getName())) {
            return LocaleString.CURRENT;
        }
        for (DynamicObject row : this) {
            if (LocaleString.CURRENT.equals(row.getString("localeid"))) {
                return row.get(property.getName());
            }
        }
        return null;
    }
}
