// Stand-in for the host platform: the runner, the program's start; runs a script of host actions and prints what a person would see.
package host;

import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class Runner {
    private final PrintStream out;
    private final Path baseDir;

    public Runner(PrintStream out, Path baseDir) {
        this.out = out;
        this.baseDir = baseDir;
    }

    /** Usage: host.Runner script-file (one command a line; see README). */
    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: host.Runner <script-file>");
            System.exit(2);
        }
        Path script = Paths.get(args[0]);
        new Runner(System.out, script.toAbsolutePath().getParent())
                .run(Files.readAllLines(script, StandardCharsets.UTF_8));
    }

    public void run(List<String> lines) {
        for (String line : lines) {
            String text = line.trim();
            if (text.isEmpty() || text.startsWith("#")) {
                continue;
            }
            out.println("> " + text);
            try {
                execute(text);
            } catch (RuntimeException | ReflectiveOperationException | IOException | ParseException e) {
                Throwable cause = e;
                while (cause.getCause() != null && cause != cause.getCause()) {
                    cause = cause.getCause();
                }
                out.println("error: " + (cause.getMessage() == null ? cause.toString() : cause.getMessage()));
            }
        }
        printRecords();
    }

    private void execute(String text) throws ReflectiveOperationException, IOException, ParseException {
        String[] parts = text.split("\\s+", 2);
        String rest = parts.length > 1 ? parts[1].trim() : "";
        switch (parts[0]) {
            case "meta":
                EntityMetadataCache.register(read(rest));
                break;
            case "data":
                data(read(rest));
                break;
            case "sql":
                sql(rest);
                break;
            case "task":
                task(rest);
                break;
            case "call":
                call(rest);
                break;
            case "show":
                show(rest);
                break;
            default:
                throw new IllegalArgumentException("unknown command " + parts[0]);
        }
    }

    private String read(String file) throws IOException {
        return new String(Files.readAllBytes(baseDir.resolve(file)), StandardCharsets.UTF_8);
    }

    private void printRecords() {
        for (String line : Records.drain()) {
            out.println(line);
        }
    }

    /** Saves objects: {"entity": "...", "rows": [{field: value, entry: [{...}]}]} or an array of such. */
    private void data(String json) throws ParseException {
        Object parsed = JSON.parse(json);
        JSONArray groups = parsed instanceof JSONArray ? (JSONArray) parsed : new JSONArray();
        if (parsed instanceof JSONObject) {
            groups.add(parsed);
        }
        for (int g = 0; g < groups.size(); g++) {
            JSONObject group = groups.getJSONObject(g);
            JSONArray rows = group.getJSONArray("rows");
            List<DynamicObject> objs = new ArrayList<>();
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(group.getString("entity"));
                fill(obj, rows.getJSONObject(i));
                objs.add(obj);
            }
            SaveServiceHelper.save(objs.toArray(new DynamicObject[0]));
            out.println("saved " + objs.size() + " " + group.getString("entity"));
        }
    }

    private static void fill(DynamicObject obj, JSONObject values) throws ParseException {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            IDataEntityProperty prop = obj.getDynamicObjectType().getOwnProperty(e.getKey());
            if (prop instanceof EntryProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(e.getKey());
                JSONArray list = (JSONArray) e.getValue();
                for (int i = 0; i < list.size(); i++) {
                    fill(rows.addNew(), list.getJSONObject(i));
                }
            } else {
                obj.set(e.getKey(), value((DynamicProperty) prop, e.getValue()));
            }
        }
    }

    /** A JSON value as the field keeps it: dates from text ("today", "now", "today-3" work too), decimals. */
    public static Object value(DynamicProperty prop, Object v) throws ParseException {
        if (prop == null || v == null) {
            return v;
        }
        switch (prop.getKind()) {
            case "date":
            case "datetime":
                return v instanceof String ? date((String) v) : v;
            case "decimal":
            case "amount":
                return new BigDecimal(v.toString());
            case "long":
            case "pk":
                return v instanceof Number ? ((Number) v).longValue() : v;
            default:
                return v instanceof Integer && "basedata".equals(prop.getKind()) ? ((Integer) v).longValue() : v;
        }
    }

    public static Date date(String text) throws ParseException {
        String t = text.trim();
        if (t.startsWith("today") || t.startsWith("now")) {
            Calendar c = Calendar.getInstance();
            if (t.startsWith("today")) {
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
            }
            String shift = t.replaceFirst("^(today|now)", "");
            if (!shift.isEmpty()) {
                c.add(Calendar.DAY_OF_MONTH, Integer.parseInt(shift.replace("+", "")));
            }
            return c.getTime();
        }
        return new SimpleDateFormat(t.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(t);
    }

    private void sql(String statement) {
        if (statement.toLowerCase().startsWith("select")) {
            DataSet ds = DB.queryDataSet("runner", DBRoute.of("tmc"), statement);
            while (ds.hasNext()) {
                Row row = ds.next();
                Map<String, Object> map = new LinkedHashMap<>();
                for (kd.bos.algo.Field f : ds.getRowMeta().getFields()) {
                    map.put(f.getName(), row.get(f.getName()));
                }
                out.println(Json.write(map));
            }
        } else {
            out.println(DB.execute(DBRoute.of("tmc"), statement) + " row(s)");
        }
    }

    /** task class [k=v ...]: runs a scheduled task with its parameters. */
    private void task(String rest) throws ReflectiveOperationException {
        String[] parts = rest.split("\\s+");
        Map<String, Object> params = new LinkedHashMap<>();
        for (int i = 1; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            params.put(parts[i].substring(0, eq), parts[i].substring(eq + 1));
        }
        AbstractTask task = (AbstractTask) Class.forName(parts[0]).getDeclaredConstructor().newInstance();
        task.execute(RequestContext.get(), params);
        out.println("task done");
    }

    /**
     * call service method [json args]: a service name of the registry or a class name; "@entity:pk" loads an object.
     * A class without a no-argument constructor is built from the arguments and the method is called without any.
     */
    private void call(String rest) throws ReflectiveOperationException, ParseException {
        String[] parts = rest.split("\\s+", 3);
        JSONArray args = parts.length > 2 ? JSON.parseArray(parts[2]) : new JSONArray();
        String registered = DispatchServiceHelper.serviceClassName(parts[0]);
        String className = registered == null ? parts[0] : registered;
        Class<?> type = Class.forName(className);
        Object target = null;
        JSONArray methodArgs = args;
        if (!hasDefaultConstructor(type)) {
            for (Constructor<?> c : type.getConstructors()) {
                if (c.getParameterCount() == args.size()) {
                    target = c.newInstance(convert(c.getGenericParameterTypes(), c.getParameterTypes(), args));
                    methodArgs = new JSONArray();
                }
            }
        } else {
            target = type.getDeclaredConstructor().newInstance();
        }
        for (Method m : type.getMethods()) {
            if (m.getName().equals(parts[1]) && m.getParameterCount() == methodArgs.size()) {
                Object result = m.invoke(Modifier.isStatic(m.getModifiers()) ? null : target,
                        convert(m.getGenericParameterTypes(), m.getParameterTypes(), methodArgs));
                printRecords();
                out.println("result: " + (m.getReturnType() == void.class ? "done" : Json.write(result)));
                return;
            }
        }
        throw new IllegalArgumentException("no method " + parts[1] + " with " + methodArgs.size() + " argument(s) on " + className);
    }

    private static boolean hasDefaultConstructor(Class<?> type) {
        for (Constructor<?> c : type.getConstructors()) {
            if (c.getParameterCount() == 0) {
                return true;
            }
        }
        return false;
    }

    private static Object[] convert(Type[] generic, Class<?>[] raw, JSONArray args) {
        Object[] out = new Object[args.size()];
        for (int i = 0; i < out.length; i++) {
            Object arg = args.get(i);
            if (raw[i] == DynamicObject.class) {
                out[i] = load(arg);
            } else if (raw[i] == DynamicObject[].class) {
                JSONArray list = (JSONArray) arg;
                DynamicObject[] objs = new DynamicObject[list.size()];
                for (int j = 0; j < objs.length; j++) {
                    objs[j] = load(list.get(j));
                }
                out[i] = objs;
            } else if (generic[i].getTypeName().contains("DynamicObject>")) {
                List<DynamicObject> objs = new ArrayList<>();
                for (Object item : (JSONArray) arg) {
                    objs.add(load(item));
                }
                out[i] = objs;
            } else {
                out[i] = arg == null ? null : JSON.parseObject(JSON.toJSONString(arg), generic[i]);
            }
        }
        return out;
    }

    /** "@entity:pk" as the loaded object. */
    private static DynamicObject load(Object ref) {
        String text = String.valueOf(ref);
        int colon = text.indexOf(':');
        String entity = text.substring(1, colon);
        String pk = text.substring(colon + 1);
        Object key = EntityMetadataCache.getDataEntityType(entity).isStringPk() ? pk : (Object) Long.valueOf(pk);
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(key, entity);
        if (obj == null) {
            throw new IllegalArgumentException("no " + entity + " " + pk);
        }
        return obj;
    }

    /** show [entity pk]: what was recorded since the last show; with an entity and pk, that object as JSON. */
    private void show(String rest) {
        printRecords();
        if (!rest.isEmpty()) {
            String[] parts = rest.split("\\s+");
            out.println(Json.write(load("@" + parts[0] + ":" + parts[1])));
        }
    }
}
