// Stand-in for the host platform: a property of an entity or entry type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    IDataEntityType getParent();

    int getOrdinal();

    LocaleString getDisplayName();

    Class<?> getPropertyType();

    String getAlias();

    String getTableGroup();
}
