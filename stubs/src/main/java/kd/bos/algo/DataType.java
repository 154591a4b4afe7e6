// Stand-in for the host platform: the type of a field of a data set row.
package kd.bos.algo;

public class DataType {
    public static final DataType StringType = new DataType("String");
    public static final DataType LongType = new DataType("Long");
    public static final DataType DateType = new DataType("Date");
    public static final DataType AnyType = new DataType("Any");

    private final String name;

    private DataType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
