// Stand-in for the host platform: a text field.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    public TextProp(String name, String kind) {
        super(name, kind);
    }
}
