// Stand-in for the host platform: a long integer field.
package kd.bos.entity.property;

public class BigIntProp extends FieldProp {
    public BigIntProp(String name, String kind) {
        super(name, kind);
    }
}
