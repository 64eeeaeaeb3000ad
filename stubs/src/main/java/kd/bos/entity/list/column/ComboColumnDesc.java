// Stand-in for the host platform: the descriptor of a combo column of a list (the source of packageData for its cells).
package kd.bos.entity.list.column;

public class ComboColumnDesc {
    private final String key;

    public ComboColumnDesc(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
