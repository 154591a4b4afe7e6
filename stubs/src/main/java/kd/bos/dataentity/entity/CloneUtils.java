// Stand-in for the host platform: deep copy of a data entity (entries and sub-entries copied,
// referenced objects shared), optionally clearing every primary key.
package kd.bos.dataentity.entity;

public class CloneUtils {
    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(DynamicObject obj) {
        return obj == null ? null : obj.copy(null, clearPrimaryKeyValue);
    }
}
