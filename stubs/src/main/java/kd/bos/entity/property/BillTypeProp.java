// Stand-in for the host platform: a reference to a bill type.
package kd.bos.entity.property;

public class BillTypeProp extends BasedataProp {
    public BillTypeProp(String name, String kind) {
        super(name, kind);
    }
}
