// Stand-in for another application: its smart-insight service (registered as IDISchemaParallelService), which checks a bill against its schema.
package host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SmartInsightService {

    /**
     * Checks the stored bill with the given bill's entity and id: it must exist and have every must-input head field of
     * its entity filled. Answers {"status":"success"} or {"status":"fail","message":"..."}.
     */
    public String executeSchema(DynamicObject bill, String pageId) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(bill.getDataEntityType().getName());
        Object pk = bill.getPkValue();
        DynamicObject stored = Orm.isEmptyPk(pk) ? null : BusinessDataServiceHelper.loadSingle(type.toPk(pk), type.getName());
        Map<String, Object> answer = new LinkedHashMap<>();
        if (stored == null) {
            answer.put("status", "fail");
            answer.put("message", "no " + type.getName() + " " + pk);
            return JSON.toJSONString(answer);
        }
        List<String> empty = new ArrayList<>();
        for (IDataEntityProperty p : type.getFields().values()) {
            Object v = stored.get(p.getName());
            if (p instanceof FieldProp && ((FieldProp) p).isMustInput() && (v == null || "".equals(v.toString().trim()))) {
                empty.add(p.getName());
            }
        }
        answer.put("status", empty.isEmpty() ? "success" : "fail");
        if (!empty.isEmpty()) {
            answer.put("message", "empty: " + String.join(",", empty));
        }
        return JSON.toJSONString(answer);
    }
}
