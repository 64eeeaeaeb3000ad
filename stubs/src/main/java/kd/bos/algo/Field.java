// Stand-in for the host platform: a row-set column.
package kd.bos.algo;

public class Field {
    private final String name;
    public Field(String name, DataType dataType) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
