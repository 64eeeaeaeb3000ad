// Stand-in for the host platform: a boolean field.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
    public BooleanProp(String name, String kind) {
        super(name, kind);
    }
}
