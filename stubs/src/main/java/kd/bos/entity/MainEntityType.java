// Stand-in for the host platform: the type of a bill, basedata or form, read from its metadata file.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {
    private boolean stringPk;
    private List<String> plugins = new ArrayList<>();
    private List<String> listPlugins = new ArrayList<>();
    private Map<String, String> opPlugins = new LinkedHashMap<>();
    private Map<String, String> controls = new LinkedHashMap<>();
    private Map<String, Map<String, String>> operations = new LinkedHashMap<>();

    public MainEntityType(String name) {
        super(name);
    }

    /** The main entity and every entry and sub-entry type, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        collect(this, all);
        return all;
    }

    private static void collect(EntityType type, Map<String, EntityType> all) {
        all.put(type.getName(), type);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                collect(((EntryProp) p).getItemType(), all);
            }
        }
    }

    /** Every field of the entity and its entries, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (EntityType type : getAllEntities().values()) {
            for (Map.Entry<String, IDataEntityProperty> e : type.getFields().entrySet()) {
                fields.putIfAbsent(e.getKey(), e.getValue());
            }
        }
        return fields;
    }

    /** A field or entry anywhere in the entity, by name or as entry.field; null when absent. */
    public IDataEntityProperty findProperty(String name) {
        if (name == null) {
            return null;
        }
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            EntityType owner = getAllEntities().get(name.substring(0, dot));
            return owner == null ? null : owner.getOwnProperty(name.substring(dot + 1));
        }
        for (EntityType type : getAllEntities().values()) {
            IDataEntityProperty p = type.getOwnProperty(name);
            if (p != null) {
                return p;
            }
        }
        return null;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) getOwnProperty(name);
    }

    /** Every entity is on the one route of the store. */
    public String getDBRouteKey() {
        return "tmc";
    }

    @Override
    public boolean isStringPk() {
        return stringPk;
    }

    public void setStringPk(boolean stringPk) {
        this.stringPk = stringPk;
    }

    public List<String> getPlugins() {
        return plugins;
    }

    public List<String> getListPlugins() {
        return listPlugins;
    }

    public Map<String, String> getOpPlugins() {
        return opPlugins;
    }

    public Map<String, String> getControls() {
        return controls;
    }

    /** The operations of the form by key, in their order: each with its "key", "type" (save, submit, audit, ...) and "name". */
    public Map<String, Map<String, String>> getOperations() {
        return operations;
    }

    /** What an operation does: the "type" of its metadata (an operation "confirm" of type save saves), else its key. */
    public String getOperationType(String opKey) {
        Map<String, String> op = operations.get(opKey);
        return op == null || op.get("type") == null ? opKey : op.get("type");
    }
}
