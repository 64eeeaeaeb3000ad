// Stand-in for the host platform: a reference to several basedata objects.
package kd.bos.entity.property;

public class MulBasedataProp extends BasedataProp {
    public MulBasedataProp(String name, String kind) {
        super(name, kind);
    }
}
