// Stand-in for the host platform: named string variables passed with an operation.
package kd.bos.dataentity;

import java.util.LinkedHashMap;
import java.util.Map;

public class OperateOption {
    private final Map<String, String> variables = new LinkedHashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    /** True (and the value put into ref) when the variable is set. */
    public boolean tryGetVariableValue(String name, RefObject<String> ref) {
        if (!variables.containsKey(name)) {
            return false;
        }
        ref.setValue(variables.get(name));
        return true;
    }

    @Override
    public String toString() {
        return variables.toString();
    }
}
