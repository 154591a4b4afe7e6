// Stand-in for the host platform: a named, typed field of a data set row.
package kd.bos.algo;

import java.io.Serializable;

public class Field implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final transient DataType dataType;

    public Field(String name, DataType dataType) {
        this.name = name;
        this.dataType = dataType;
    }

    /** nullable: the stand-in keeps nulls in every field. */
    public Field(String name, DataType dataType, boolean nullable) {
        this(name, dataType);
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name + ":" + dataType;
    }
}
