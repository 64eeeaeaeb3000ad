package kd.tmc.fcs.mservice.archive.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * Builds the archive copies of source records: one new record of the setting's archive entity
 * (targettype) per source record, with the source's id and every header field the archive entity
 * has under the same name.
 */
public class ArchiveDataTransfer {

    private final DynamicObject setting;

    public ArchiveDataTransfer(DynamicObject setting) {
        this.setting = setting;
    }

    public List<DynamicObject> transfer(List<DynamicObject> sourceRows) {
        MainEntityType archiveType = EntityMetadataCache.getDataEntityType(setting.getString("targettype.id"));
        Map<String, IDataEntityProperty> archiveFields = archiveType.getFields();
        MainEntityType sourceType = EntityMetadataCache.getDataEntityType(setting.getString("srctype.id"));
        List<DynamicObject> archiveRows = new ArrayList<>(sourceRows.size());
        for (DynamicObject source : sourceRows) {
            DynamicObject archive = new DynamicObject(archiveType);
            archive.set("id", source.getPkValue());
            for (String field : sourceType.getFields().keySet()) {
                if (archiveFields.containsKey(field)) {
                    archive.set(field, source.get(field));
                }
            }
            archiveRows.add(archive);
        }
        return archiveRows;
    }
}
