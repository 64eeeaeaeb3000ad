// Stand-in for the host platform: the runner, the program's start; runs a script of host actions and prints what a person would see.
package host;

import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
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
        RiskServer.start();
        try {
            BugTracker.start();
        } catch (IOException e) {
            System.err.println("bug tracker stand-in not started (" + e.getMessage() + "); another runner may serve its port");
        }
        for (String line : lines) {
            String text = line.trim();
            if (text.isEmpty() || text.startsWith("#")) {
                continue;
            }
            out.println("> " + text);
            try {
                execute(text);
            } catch (RuntimeException | ReflectiveOperationException | IOException e) {
                printRecords();
                out.println("error: " + Forms.message(e));
            }
        }
        printRecords();
    }

    private void execute(String text) throws ReflectiveOperationException, IOException {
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
            case "open":
                open(rest);
                break;
            case "list":
                list(rest);
                break;
            case "set":
                set(rest);
                break;
            case "row":
                String[] row = tokens(rest);
                view().row(row[0], Integer.parseInt(row[1]));
                break;
            case "click":
                String[] click = rest.split("\\s+", 2);
                view().click(click[0], click.length > 1 ? click[1] : null);
                break;
            case "item":
                view().item(rest);
                break;
            case "op":
                view().invokeOperation(rest);
                break;
            case "select":
                select(rest);
                break;
            case "link":
                String[] link = tokens(rest);
                view().link(link[0], link.length > 1 ? Integer.parseInt(link[1]) : -1);
                break;
            case "f7":
                view().f7(rest);
                break;
            case "answer":
                Forms.answer("yes".equalsIgnoreCase(rest));
                break;
            case "close":
                view().closeWith(rest.isEmpty() ? null : parse(rest), !rest.isEmpty());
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
    private void data(String json) {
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

    private static void fill(DynamicObject obj, JSONObject values) {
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

    /**
     * A JSON value as the field keeps it, as a form takes it (dates also as "today", "now", "today-3"); a reference
     * keeps its pk, as its object may be saved later.
     */
    private static Object value(DynamicProperty prop, Object v) {
        if (prop == null || prop instanceof BasedataProp && !(prop instanceof MulBasedataProp)) {
            return v instanceof Integer && prop != null ? ((Integer) v).longValue() : v;
        }
        return FormModel.convert(prop, v);
    }

    private void sql(String statement) {
        if (statement.toLowerCase().startsWith("select")) {
            DataSet ds = DB.queryDataSet("runner", DBRoute.of("tmc"), statement);
            while (ds.hasNext()) {
                Row row = ds.next();
                Map<String, Object> map = new LinkedHashMap<>();
                for (Field f : ds.getRowMeta().getFields()) {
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
        printRecords();
        out.println("task done");
    }

    /**
     * call service method [json args]: a service name of the registry or a class name; "@entity:pk" loads an object.
     * A class without a no-argument constructor is built from the arguments (its first public constructor taking that
     * many) and the method is called without any; a class without public constructors is called statically.
     */
    private void call(String rest) throws ReflectiveOperationException {
        String[] parts = rest.split("\\s+", 3);
        JSONArray args = parts.length > 2 ? JSON.parseArray(parts[2]) : new JSONArray();
        for (int i = 0; i < args.size(); i++) {
            if ("@page".equals(args.get(i)) && Forms.current() != null) {
                args.set(i, Forms.current().getPageId());
            }
        }
        String registered = DispatchServiceHelper.serviceClassName(parts[0]);
        String className = registered == null ? parts[0] : registered;
        Class<?> type = Class.forName(className);
        Object target = null;
        JSONArray methodArgs = args;
        if (AbstractFormPlugin.class.isAssignableFrom(type)) {
            target = plugin(type);
        } else if (hasDefaultConstructor(type)) {
            target = type.getDeclaredConstructor().newInstance();
        } else if (type.getConstructors().length > 0) {
            Constructor<?> c = constructor(type, args.size());
            target = c.newInstance(convert(c.getGenericParameterTypes(), c.getParameterTypes(), args));
            methodArgs = new JSONArray();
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

    /** A plug-in of the current view of that class, or a new one bound to the current view. */
    private static Object plugin(Class<?> type) throws ReflectiveOperationException {
        FormView view = Forms.current();
        if (view != null) {
            for (AbstractFormPlugin p : view.getPlugins()) {
                if (p.getClass() == type) {
                    return p;
                }
            }
        }
        AbstractFormPlugin p = (AbstractFormPlugin) type.getDeclaredConstructor().newInstance();
        p.setView(view);
        return p;
    }

    /** The first public constructor with that many parameters. */
    private static Constructor<?> constructor(Class<?> type, int count) {
        for (Constructor<?> c : type.getConstructors()) {
            if (c.getParameterCount() == count) {
                return c;
            }
        }
        throw new IllegalArgumentException("no constructor with " + count + " argument(s) on " + type.getName());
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
            } else if (generic[i].getTypeName().contains("DynamicObject>") || isRefList(arg)) {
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

    /** A list of "@entity:pk" references (for a List<?> parameter). */
    private static boolean isRefList(Object arg) {
        return arg instanceof JSONArray && !((JSONArray) arg).isEmpty()
                && ((JSONArray) arg).stream().allMatch(o -> o instanceof String && ((String) o).matches("@\\w+:.+"));
    }

    /** "@entity:pk" as the loaded object. */
    private static DynamicObject load(Object ref) {
        String text = String.valueOf(ref);
        int colon = text.indexOf(':');
        String entity = text.substring(1, colon);
        String pk = text.substring(colon + 1);
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(EntityMetadataCache.getDataEntityType(entity).toPk(pk), entity);
        if (obj == null) {
            throw new IllegalArgumentException("no " + entity + " " + pk);
        }
        return obj;
    }

    /**
     * show [key | entity pk]: what was recorded since the last show, then the current view's model (a list: its rows)
     * or one field, entry or list of it as JSON; with an entity and pk, that object as JSON.
     */
    private void show(String rest) {
        printRecords();
        String[] parts = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        if (parts.length == 2) {
            out.println(Json.write(load("@" + parts[0] + ":" + parts[1])));
        } else if (Forms.current() != null) {
            for (String line : Forms.current().show(parts.length == 0 ? null : parts[0])) {
                out.println(line);
            }
        }
    }

    private static FormView view() {
        if (Forms.current() == null) {
            throw new IllegalStateException("No form is open");
        }
        return Forms.current();
    }

    /** open form [pk] [name=value ...]: opens an edit or dynamic form (with a pk, that object); appId=x sets the app, other pairs are custom parameters. */
    private void open(String rest) {
        String[] parts = tokens(rest);
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(parts[0]);
        int next = 1;
        if (parts.length > 1 && !parts[1].contains("=")) {
            parameter.setPkId(parse(parts[1]));
            next = 2;
        }
        params(parameter, parts, next);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        Forms.open(parameter);
    }

    /** list entity [name=value ...]: opens the list of an entity and prints its rows. */
    private void list(String rest) {
        String[] parts = tokens(rest);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(parts[0]);
        params(parameter, parts, 1);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        FormView view = Forms.open(parameter);
        if (view != null && view.isList()) {
            for (String line : view.listLines()) {
                out.println(line);
            }
        }
    }

    private static void params(FormShowParameter parameter, String[] parts, int from) {
        for (int i = from; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            if (eq < 0) {
                throw new IllegalArgumentException("Expected name=value: " + parts[i]);
            }
            String name = parts[i].substring(0, eq);
            Object value = parse(parts[i].substring(eq + 1));
            if ("appId".equals(name)) {
                parameter.setAppId(String.valueOf(value));
            } else {
                parameter.setCustomParam(name, value);
            }
        }
    }

    /** set field value [row [parentRow]]: the value as JSON (quote texts with spaces) or plain text; a basedata by pk. */
    private void set(String rest) {
        String[] parts = tokens(rest);
        if (parts.length < 2) {
            throw new IllegalArgumentException("usage: set <field> <value> [row [parentRow]]");
        }
        int row = parts.length > 2 ? Integer.parseInt(parts[2]) : -1;
        int parentRow = parts.length > 3 ? Integer.parseInt(parts[3]) : -1;
        view().set(parts[0], parse(parts[1]), row, parentRow);
    }

    /** select [key] row...: selects rows of the view's list (or of the list or entry grid named). */
    private void select(String rest) {
        String[] parts = tokens(rest);
        int from = parts.length > 0 && !parts[0].matches("-?\\d+") ? 1 : 0;
        int[] rows = new int[parts.length - from];
        for (int i = from; i < parts.length; i++) {
            rows[i - from] = Integer.parseInt(parts[i]);
        }
        view().select(from == 1 ? parts[0] : null, rows);
    }

    /** A value written in a script: JSON (object, array, quoted text, number, true, false, null) or else the text itself. */
    private static Object parse(String text) {
        String t = text.trim();
        if (t.startsWith("{") || t.startsWith("[") || t.startsWith("\"") || t.matches("-?\\d+(\\.\\d+)?")
                || "true".equals(t) || "false".equals(t) || "null".equals(t)) {
            return JSON.parse(t);
        }
        return t;
    }

    /** Splits on spaces outside quotes, brackets and braces. */
    static String[] tokens(String text) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        int depth = 0;
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quoted) {
                cur.append(c);
                if (c == '\\' && i + 1 < text.length()) {
                    cur.append(text.charAt(++i));
                } else if (c == '"') {
                    quoted = false;
                }
                continue;
            }
            if (Character.isWhitespace(c) && depth == 0) {
                if (cur.length() > 0) {
                    out.add(cur.toString());
                    cur.setLength(0);
                }
                continue;
            }
            if (c == '"') {
                quoted = true;
            } else if (c == '[' || c == '{') {
                depth++;
            } else if (c == ']' || c == '}') {
                depth--;
            }
            cur.append(c);
        }
        if (cur.length() > 0) {
            out.add(cur.toString());
        }
        return out.toArray(new String[0]);
    }
}
