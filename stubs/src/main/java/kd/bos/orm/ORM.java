// Stand-in for the host platform: new data entities of an entity and platform-style ids.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Metadata;
import kd.bos.standin.Store;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityName) {
        return Store.newId();
    }

    public DynamicObject newDynamicObject(String entityName) {
        return Metadata.entityType(entityName).createInstance();
    }
}
