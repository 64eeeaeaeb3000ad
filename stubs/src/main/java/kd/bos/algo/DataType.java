// Stand-in for the host platform: the data type of a row-set column.
package kd.bos.algo;

public final class DataType {
    public static final DataType StringType = new DataType("String");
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
