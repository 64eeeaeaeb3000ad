// Stand-in for the host platform: the base of form data models; between beginInit and endInit no change events fire.
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {
    public abstract void beginInit();

    public abstract void endInit();

    public abstract int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values);
}
