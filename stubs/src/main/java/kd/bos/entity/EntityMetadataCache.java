// Stand-in for the host platform: entity metadata read from metadata/<number>.json on the classpath.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Store;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BillTypeProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.TextProp;

public final class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    private EntityMetadataCache() {
    }

    public static synchronized MainEntityType getDataEntityType(String number) {
        MainEntityType type = TYPES.get(number);
        if (type == null) {
            String path = "metadata/" + number + ".json";
            try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(path)) {
                if (in == null) {
                    throw new IllegalArgumentException("No metadata of entity " + number);
                }
                type = register(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return type;
    }

    public static synchronized boolean exists(String number) {
        return TYPES.containsKey(number)
                || EntityMetadataCache.class.getClassLoader().getResource("metadata/" + number + ".json") != null;
    }

    /** Registers an entity from its metadata text (replacing an earlier one) and creates its tables. */
    public static synchronized MainEntityType register(String json) {
        JSONObject meta = JSON.parseObject(json);
        String number = meta.getString("number");
        MainEntityType type = "basedata".equals(meta.getString("kind"))
                ? new BasedataEntityType(number) : new MainEntityType(number);
        type.setDisplayName(new LocaleString(meta.getString("caption") == null ? number : meta.getString("caption")));
        type.setAlias(meta.getString("table"));
        type.setStringPk("string".equals(meta.getString("pk")));
        fill(type, meta, number);
        addAll(type.getPlugins(), meta.getJSONArray("plugins"));
        addAll(type.getListPlugins(), meta.getJSONArray("listplugins"));
        putAll(type.getOpPlugins(), meta.getJSONObject("opplugins"));
        putAll(type.getControls(), meta.getJSONObject("controls"));
        JSONArray operations = meta.getJSONArray("operations");
        for (int i = 0; operations != null && i < operations.size(); i++) {
            Map<String, String> op = new LinkedHashMap<>();
            putAll(op, operations.getJSONObject(i));
            type.getOperations().put(op.get("key"), op);
        }
        TYPES.put(number, type);
        Store.createTables(type);
        return type;
    }

    private static void fill(EntityType type, JSONObject meta, String owner) {
        type.addProperty(new DynamicProperty("id", "pk"));
        if (type instanceof EntryType) {
            type.addProperty(new DynamicProperty("seq", "integer"));
        }
        JSONArray fields = meta.getJSONArray("fields");
        for (int i = 0; fields != null && i < fields.size(); i++) {
            JSONObject f = fields.getJSONObject(i);
            DynamicProperty p = property(f);
            // "column": "" is a field shown on the form and never stored.
            p.setAlias(f.getString("column") == null ? "f" + p.getName() : f.getString("column"));
            p.setDisplayName(new LocaleString(f.getString("caption") == null ? p.getName() : f.getString("caption")));
            type.addProperty(p);
        }
        JSONArray entries = meta.getJSONArray("entries");
        for (int i = 0; entries != null && i < entries.size(); i++) {
            JSONObject e = entries.getJSONObject(i);
            EntryType entry = type instanceof EntryType ? new SubEntryType(e.getString("name")) : new EntryType(e.getString("name"));
            entry.setAlias(e.getString("table"));
            entry.setParent(type);
            entry.setDisplayName(new LocaleString(e.getString("caption") == null ? e.getString("name") : e.getString("caption")));
            fill(entry, e, owner);
            type.addProperty(new EntryProp(entry.getName(), entry));
        }
    }

    private static DynamicProperty property(JSONObject f) {
        String name = f.getString("name");
        String kind = f.getString("type") == null ? "text" : f.getString("type");
        FieldProp p;
        switch (kind) {
            case "text":
            case "largetext":
            case "mltext":
                p = new TextProp(name, kind);
                break;
            case "integer":
                p = new IntegerProp(name, kind);
                break;
            case "long":
                p = new BigIntProp(name, kind);
                break;
            case "boolean":
                p = new BooleanProp(name, kind);
                break;
            case "date":
            case "datetime":
                p = new DateTimeProp(name, kind);
                break;
            case "combo":
                ComboProp combo = new ComboProp(name, kind);
                putAll(combo.getItems(), f.getJSONObject("items"));
                p = combo;
                break;
            case "basedata":
            case "org":
            case "billtype":
            case "currency":
            case "user":
            case "mulbasedata":
                BasedataProp ref = "org".equals(kind) ? new OrgProp(name, "basedata")
                        : "billtype".equals(kind) ? new BillTypeProp(name, "basedata")
                        : "currency".equals(kind) ? new CurrencyProp(name, "basedata")
                        : "mulbasedata".equals(kind) ? new MulBasedataProp(name, kind)
                        : new BasedataProp(name, "basedata");
                ref.setBaseEntityId(f.getString("ref"));
                p = ref;
                break;
            default:
                p = new FieldProp(name, kind);
        }
        p.setMustInput(Boolean.TRUE.equals(f.getBoolean("must")));
        p.setDefaultValue(f.get("default"));
        return p;
    }

    private static void addAll(List<String> target, JSONArray source) {
        for (int i = 0; source != null && i < source.size(); i++) {
            target.add(source.getString(i));
        }
    }

    private static void putAll(Map<String, String> target, JSONObject source) {
        if (source != null) {
            source.forEach((k, v) -> target.put(k, String.valueOf(v)));
        }
    }
}
