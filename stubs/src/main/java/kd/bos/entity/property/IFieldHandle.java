// Stand-in for the host platform: a field property's handle.
package kd.bos.entity.property;

public interface IFieldHandle {
    boolean isConvertTote();
}
