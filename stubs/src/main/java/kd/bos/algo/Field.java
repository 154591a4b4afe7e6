// Stand-in for the host platform: a named, typed field of a data set row.
package kd.bos.algo;

import java.io.Serializable;

public class Field implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final transient DataType dataType;
    private final boolean nullable;

    public Field(String name, DataType dataType) {
        this(name, dataType, false);
    }

    public Field(String name, DataType dataType, boolean nullable) {
        this.name = name;
        this.dataType = dataType;
        this.nullable = nullable;
    }

    public String getName() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }

    public boolean isNullable() {
        return nullable;
    }

    @Override
    public String toString() {
        return name + ":" + dataType;
    }
}
