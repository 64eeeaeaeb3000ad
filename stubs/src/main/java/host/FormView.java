// Stand-in for the host platform: an open form, list or report: runs the plug-ins' lifecycle, operations, child forms, callbacks and the list query.
package host;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.list.column.ComboColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.chart.PieChart;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Html;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ChartClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.EntryHyperLinkClickEvent;
import kd.bos.form.events.EntryHyperLinkClickListener;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.GetEntityTypeEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * A view. Its form's metadata gives the plug-ins ("plugins", for a list "listplugins") and the controls
 * ("controls": key to type, optionally "Type:arg"): "BillList:entity[:entry]" (a list of that entity, one row per
 * entry row when an entry is named), "ReportList:entity", "FilterContainer:field[=v1|v2],field2" (common filter
 * columns with default values), "EntryGrid:n" or "CardEntry:n" (a new object starts with n rows in that entry).
 * A field without a control of its own gets its edit (BasedataEdit, ComboEdit, LargeTextEdit, EntryGrid for an entry).
 */
public class FormView implements IReportView {
    private static final int PAGE_SIZE = 10000;
    private static final String LIST_KEY = "billlistap";
    private static final String FILTER_KEY = "filtercontainerap";
    private static final String TOOLBAR_KEY = "toolbarap";

    private final FormShowParameter param;
    private final FormView parent;
    private boolean list;
    private boolean newData;
    private MainEntityType type;
    private FormModel model;
    private final Map<String, Control> controls = new HashMap<>();
    private final PageCache pageCache = new PageCache();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, FormView> embedded = new HashMap<>();
    private Object returnData;
    /** The required marks plug-ins set on field controls (updateControlMetadata "mustInput"). */
    private final Map<String, Boolean> mustInput = new HashMap<>();
    private boolean closed;

    public FormView(FormShowParameter param, FormView parent) {
        this.param = param;
        this.parent = parent;
    }

    public FormView getParent() {
        return parent;
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isList() {
        return list;
    }

    // ---- opening

    /** Runs the lifecycle: getEntityType, initialize, registerListener, preOpenForm, afterCreateNewData (new data), beforeBindData, filter container, afterBindData, list rows. */
    void open(boolean makeCurrent) {
        for (int round = 0; round < 4; round++) {
            configure();
            if (!list) {
                GetEntityTypeEventArgs getType = new GetEntityTypeEventArgs(type);
                each(p -> p.getEntityType(getType));
                type = getType.getNewEntityType() == null ? type : getType.getNewEntityType();
            }
            DynamicObject data = createData();
            model = new FormModel(this, list ? formType(param.getFormId()) : type, data);
            if (param.getStatus() == null) {
                param.setStatus(newData ? OperationStatus.ADDNEW : OperationStatus.EDIT);
            }
            if (round == 0) {
                Forms.register(this, makeCurrent);
            }
            String formId = param.getFormId();
            try {
                each(AbstractFormPlugin::initialize);
                EventObject e = new EventObject(this);
                each(p -> p.registerListener(e));
                PreOpenFormEventArgs pre = new PreOpenFormEventArgs(param);
                each(p -> p.preOpenForm(pre));
            } catch (RuntimeException ex) {
                Forms.error(ex);
                return;
            }
            if (list || Objects.equals(formId, param.getFormId())) {
                break;
            }
        }
        try {
            EventObject e = new EventObject(this);
            if (newData && !list) {
                each(p -> p.afterCreateNewData(e));
            }
            each(p -> p.beforeBindData(e));
            initFilterContainer();
            each(p -> p.afterBindData(e));
            if (list) {
                loadList(billList());
            }
        } catch (RuntimeException ex) {
            Forms.error(ex);
        }
    }

    private void configure() {
        list = param instanceof ListShowParameter;
        String entity = param.getFormId();
        if (list && ((ListShowParameter) param).getBillFormId() != null) {
            entity = ((ListShowParameter) param).getBillFormId();
        }
        type = formType(entity);
        controls.clear();
        mustInput.clear();
        plugins.clear();
        for (String name : list ? type.getListPlugins() : type.getPlugins()) {
            try {
                AbstractFormPlugin p = (AbstractFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
                p.setView(this);
                plugins.add(p);
            } catch (ReflectiveOperationException | LinkageError | ClassCastException e) {
                Records.add("error: plug-in " + name + " cannot be created: " + e);
            }
        }
    }

    /** The metadata of a form, or an empty dynamic form when it has none (a picker or editor whose return a script plays with close). */
    static MainEntityType formType(String formId) {
        if (formId != null && EntityMetadataCache.exists(formId)) {
            return EntityMetadataCache.getDataEntityType(formId);
        }
        return new MainEntityType(formId == null ? "form" : formId);
    }

    private DynamicObject createData() {
        newData = true;
        if (list) {
            return new DynamicObject(formType(param.getFormId()));
        }
        Object pk = param instanceof BillShowParameter ? ((BillShowParameter) param).getPkId() : null;
        if (!Orm.isEmptyPk(pk) && type.getAlias() != null) {
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(type.toPk(pk), type.getName());
            if (obj == null) {
                throw new IllegalArgumentException("No " + type.getName() + " " + pk);
            }
            newData = false;
            return obj;
        }
        DynamicObject obj = new DynamicObject(type);
        for (IDataEntityProperty p : type.getProperties()) {
            String[] spec = spec(p.getName());
            if (p instanceof EntryProp && spec != null && spec.length > 1 && spec[1].matches("\\d+")) {
                for (int i = Integer.parseInt(spec[1]); i > 0; i--) {
                    obj.getDynamicObjectCollection(p.getName()).addNew();
                }
            }
        }
        return obj;
    }

    private String[] spec(String key) {
        String spec = type.getControls().get(key);
        if (spec == null && list && LIST_KEY.equals(key)) {
            spec = "BillList";
        }
        if (spec == null && list && FILTER_KEY.equals(key)) {
            spec = "FilterContainer";
        }
        return spec == null ? null : spec.split(":", -1);
    }

    private static String arg(String[] spec, int i) {
        return spec.length > i && !spec[i].isEmpty() ? spec[i] : null;
    }

    private void each(Consumer<AbstractFormPlugin> hook) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            hook.accept(p);
        }
    }

    private void eachList(Consumer<AbstractListPlugin> hook) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            if (p instanceof AbstractListPlugin) {
                hook.accept((AbstractListPlugin) p);
            }
        }
    }

    void firePropertyChanged(PropertyChangedArgs args) {
        each(p -> p.propertyChanged(args));
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    // ---- controls

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            c = createControl(key);
            controls.put(key, c);
        }
        return (T) c;
    }

    private Control createControl(String key) {
        String[] spec = spec(key);
        String kind = spec == null ? fieldControl(key) : spec[0];
        Control c;
        switch (kind) {
            case "Button":
                c = new Button();
                break;
            case "Image":
                c = new Image();
                break;
            case "Label":
                c = new Label();
                break;
            case "Html":
                c = new Html();
                break;
            case "ProgressBar":
                c = new ProgressBar();
                break;
            case "Wizard":
                c = new Wizard();
                break;
            case "PieChart":
                c = new PieChart();
                break;
            case "EntryGrid":
                c = new EntryGrid();
                break;
            case "CardEntry":
                c = new CardEntry();
                break;
            case "BasedataEdit":
                c = new BasedataEdit();
                break;
            case "ComboEdit":
                c = new ComboEdit();
                break;
            case "LargeTextEdit":
                c = new LargeTextEdit();
                break;
            case "BillList":
                BillList bl = new BillList();
                bl.setEntity(list ? type.getName() : arg(spec, 1));
                bl.setEntryEntity(arg(spec, 2));
                c = bl;
                break;
            case "ReportList":
                ReportList rl = new ReportList();
                rl.setEntity(arg(spec, 1));
                c = rl;
                break;
            case "FilterContainer":
                FilterContainer fc = new FilterContainer();
                fc.setup(filterEntity(), spec == null ? null : arg(spec, 1));
                c = fc;
                break;
            default:
                c = new Control();
        }
        c.setKey(key);
        c.setView(this);
        return c;
    }

    private String fieldControl(String key) {
        IDataEntityProperty p = type.findProperty(key);
        if (p instanceof BasedataProp) {
            return "BasedataEdit";
        }
        if (p instanceof ComboProp) {
            return "ComboEdit";
        }
        if (p instanceof EntryProp) {
            return "EntryGrid";
        }
        return p instanceof DynamicProperty && "largetext".equals(((DynamicProperty) p).getKind()) ? "LargeTextEdit" : "Control";
    }

    /** The key of the first control of a kind in the metadata (for a list: its list and filter container). */
    private String keyOf(String kind) {
        List<String> keys = new ArrayList<>(type.getControls().keySet());
        if (list) {
            keys.add(LIST_KEY);
            keys.add(FILTER_KEY);
        }
        for (String key : keys) {
            String[] spec = spec(key);
            if (spec != null && spec[0].equals(kind)) {
                return key;
            }
        }
        return null;
    }

    /** The list control of the view, or null. */
    public BillList billList() {
        String key = keyOf("BillList");
        return key == null ? null : getControl(key);
    }

    private FilterContainer filterContainer() {
        String key = keyOf("FilterContainer");
        return key == null ? null : getControl(key);
    }

    /** The filter container's column of a field, or null. */
    private CommonFilterColumn columnOf(String field) {
        FilterContainer fc = filterContainer();
        return fc == null ? null : fc.column(field);
    }

    private String filterEntity() {
        if (list) {
            return type.getName();
        }
        String key = keyOf("BillList");
        String entity = key == null ? null : arg(spec(key), 1);
        return entity == null ? type.getName() : entity;
    }

    private void initFilterContainer() {
        FilterContainer fc = filterContainer();
        if (fc == null) {
            return;
        }
        FilterContainerInitEvent e = new FilterContainerInitEvent(fc, fc.getColumns());
        if (list) {
            FilterContainerInitArgs args = new FilterContainerInitArgs(e);
            eachList(p -> p.filterContainerInit(args));
        } else {
            each(p -> p.filterContainerInit(e));
        }
    }

    // ---- the list

    /** Queries a list's rows: setFilter of the plug-ins (for a list view) and of the list's listeners, the show parameter's, the list's own and the filter container's filters. */
    public void loadList(BillList bl) {
        if (bl.getEntity() == null) {
            throw new IllegalStateException("The list " + bl.getKey() + " of " + type.getName()
                    + " names no entity (metadata controls: \"" + bl.getKey() + "\": \"BillList:<entity>\")");
        }
        MainEntityType listType = EntityMetadataCache.getDataEntityType(bl.getEntity());
        SetFilterEvent e = new SetFilterEvent(bl);
        List<Object> targets = new ArrayList<>();
        if (list) {
            targets.addAll(plugins);
        }
        for (SetFilterListener l : bl.getSetFilterListeners()) {
            if (targets.stream().noneMatch(t -> t == l)) {
                targets.add(l);
            }
        }
        for (Object t : targets) {
            if (t instanceof AbstractFormPlugin) {
                ((AbstractFormPlugin) t).setFilter(e);
            } else {
                ((SetFilterListener) t).setFilter(e);
            }
        }
        List<QFilter> filters = new ArrayList<>(e.getQFilters());
        if (list) {
            filters.addAll(filtersOf(((ListShowParameter) param).getListFilterParameter()));
            FilterContainer fc = filterContainer();
            if (fc != null) {
                filters.addAll(fc.filters());
            }
        }
        filters.addAll(filtersOf(bl.getFilterParameter()));
        filters.add(bl.getFilter());
        String entry = listEntry(bl);
        // The selected rows carry the pk of the listed entry row.
        bl.setEntryEntity(entry);
        String path = entry == null ? null : entryPath(bl.getEntity(), entry);
        if (bl.getProvider() == null) {
            BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(bl);
            if (list) {
                eachList(p -> p.beforeCreateListDataProvider(args));
            }
            bl.setProvider(args.getListDataProvider() == null ? new ListDataProvider() : args.getListDataProvider());
        }
        bl.getProvider().setQuery(bl.getEntity(), listSelect(listType, entry, path), filters.toArray(new QFilter[0]),
                path == null ? "id" : "id," + path + ".id");
        DynamicObjectCollection rows = bl.getProvider().getData(0, PAGE_SIZE);
        if (list) {
            for (DynamicObject row : rows) {
                for (IDataEntityProperty p : listType.getFields().values()) {
                    if (p instanceof ComboProp) {
                        PackageDataEvent pe = new PackageDataEvent(new ComboColumnDesc(p.getName()), row);
                        eachList(pl -> pl.packageData(pe));
                        if (pe.getFormatValue() != null) {
                            row.set(p.getName(), pe.getFormatValue());
                        }
                    }
                }
            }
        }
        bl.setRows(rows);
    }

    /** The filters of a list filter parameter: its qFilters and its filter. */
    private static List<QFilter> filtersOf(ListFilterParameter p) {
        List<QFilter> filters = new ArrayList<>(p.getQFilters());
        if (p.getFilter() != null) {
            filters.add(p.getFilter());
        }
        return filters;
    }

    private String listEntry(BillList bl) {
        if (bl.getEntryEntity() != null) {
            return bl.getEntryEntity();
        }
        return list ? ((ListShowParameter) param).getSelectedEntity() : null;
    }

    /** The rows carry the head fields (and the entry's fields and id when listed per entry row). */
    private static String listSelect(MainEntityType listType, String entry, String path) {
        List<String> items = new ArrayList<>();
        items.add("id");
        for (IDataEntityProperty p : listType.getFields().values()) {
            if (!(p instanceof MulBasedataProp)) {
                items.add(p.getName());
            }
        }
        if (entry != null) {
            items.add(path + ".id");
            EntityType entryType = listType.getAllEntities().get(entry);
            for (IDataEntityProperty p : entryType.getFields().values()) {
                if (!(p instanceof MulBasedataProp) && !"seq".equals(p.getName())) {
                    items.add(path + "." + p.getName() + (listType.getFields().containsKey(p.getName()) ? "" : " " + p.getName()));
                }
            }
        }
        return String.join(",", items);
    }

    /** The path of an entry or sub-entry from the head, e.g. entry.subentry. */
    public static String entryPath(String entity, String entry) {
        EntityType entryType = EntityMetadataCache.getDataEntityType(entity).getAllEntities().get(entry);
        if (!(entryType instanceof EntryType)) {
            throw new IllegalArgumentException("No entry " + entry + " in " + entity);
        }
        String path = entry;
        for (IDataEntityType up = entryType.getParent(); up instanceof EntryType; up = up.getParent()) {
            path = up.getName() + "." + path;
        }
        return path;
    }

    private void showBill(BillShowParameter p) {
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, p);
        eachList(pl -> pl.beforeShowBill(e));
        showForm(p);
    }

    private void openFocusRow(BillList bl, OperationStatus status) {
        if (bl.getFocusRowPkId() == null) {
            throw new IllegalStateException("No row of the list is selected");
        }
        BillShowParameter p = new BillShowParameter();
        p.setFormId(bl.getEntity());
        p.setPkId(bl.getFocusRowPkId());
        p.setStatus(status);
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showBill(p);
    }

    // ---- IFormView

    @Override
    public FormShowParameter getFormShowParameter() {
        return param;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public String getPageId() {
        return param.getPageId();
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public void showForm(FormShowParameter p) {
        for (Map.Entry<String, Object> e : p.getCustomParams().entrySet()) {
            if (e.getValue() instanceof Collection && !(e.getValue() instanceof JSONArray)) {
                e.setValue(new JSONArray(new ArrayList<>((Collection<?>) e.getValue())));
            }
        }
        Records.add(shownLine(p));
        p.setRootPageId(param.getRootPageId());
        boolean inContainer = p.getOpenStyle().getShowType() == ShowType.InContainer;
        FormView child = new FormView(p, this);
        try {
            child.open(!inContainer);
        } catch (RuntimeException e) {
            Forms.error(e);
            return;
        }
        if (inContainer) {
            FormView old = embedded.put(String.valueOf(p.getOpenStyle().getTargetKey()), child);
            if (old != null) {
                old.closed = true;
                Forms.unregister(old);
            }
        }
    }

    private static String shownLine(FormShowParameter p) {
        StringBuilder sb = new StringBuilder("form shown: ").append(p.getFormId());
        if (p instanceof ListShowParameter) {
            ListShowParameter lp = (ListShowParameter) p;
            sb.append(" list=").append(lp.getBillFormId());
            List<QFilter> filters = filtersOf(lp.getListFilterParameter());
            if (!filters.isEmpty()) {
                sb.append(" filter=").append(filters);
            }
        }
        if (p instanceof BillShowParameter && ((BillShowParameter) p).getPkId() != null) {
            sb.append(" pk=").append(((BillShowParameter) p).getPkId());
        }
        if (p.getStatus() != null) {
            sb.append(" status=").append(p.getStatus());
        }
        if (p.getOpenStyle().getShowType() == ShowType.InContainer) {
            sb.append(" in=").append(p.getOpenStyle().getTargetKey());
        }
        return sb.append(' ').append(Json.write(p.getCustomParams())).toString();
    }

    @Override
    public void showTipNotification(String message) {
        Records.add("tip: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        Records.add("success: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        Records.add("error: " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        Records.add("confirm: " + message);
        Forms.confirm(this, listener);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        Records.add("visible " + String.join(",", keys) + ": " + visible);
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        Records.add("enabled " + String.join(",", keys) + ": " + enable);
    }

    /**
     * Empty body in this stub; the platform refreshes the control's display from the model, while
     * here nothing is rendered.
     */
    @Override
    public void updateView(String key) {
    }

    /**
     * Empty body in this stub, as with the single-key form above; no row is redrawn.
     */
    @Override
    public void updateView(String key, int row, int parentRow) {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> props) {
        if (props.get("mustInput") instanceof Boolean) {
            mustInput.put(key, (Boolean) props.get("mustInput"));
        }
        Records.add("style " + key + ": " + JSON.toJSONString(props, SerializerFeature.MapSortField));
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        Records.add("returned: " + (data instanceof String ? data : Json.write(data)));
    }

    /** A download: the file's name and its text (UTF-8, shown with plain line ends). */
    @Override
    public void download(String fileName, byte[] content) {
        Records.add("file " + fileName + ":\n" + new String(content, StandardCharsets.UTF_8).replace("\r\n", "\n"));
    }

    /** The open form embedded in this one that has the field, or null. */
    private FormView embeddedWith(String field) {
        for (FormView child : embedded.values()) {
            if (!child.closed && child.type.findProperty(field) != null) {
                return child;
            }
        }
        return null;
    }

    /** Closes the view: beforeClosed, then its parent becomes current and the parent plug-in's closedCallBack gets the returned data. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        each(p -> p.beforeClosed(e));
        closed = true;
        Records.add("closed");
        for (FormView child : embedded.values()) {
            child.closed = true;
            Forms.unregister(child);
        }
        Forms.unregister(this);
        CloseCallBack callBack = param.getCloseCallBack();
        if (callBack != null && parent != null) {
            ClosedCallBackEvent event = new ClosedCallBackEvent(parent, callBack.getActionId(), returnData);
            if (callBack.getPlugin() instanceof AbstractFormPlugin) {
                ((AbstractFormPlugin) callBack.getPlugin()).closedCallBack(event);
            } else if (callBack.getPlugin() instanceof Consumer) {
                @SuppressWarnings("unchecked")
                Consumer<ClosedCallBackEvent> consumer = (Consumer<ClosedCallBackEvent>) callBack.getPlugin();
                consumer.accept(event);
            }
        }
    }

    @Override
    public OperationResult invokeOperation(String opKey) {
        return invokeOperation(opKey, null);
    }

    /** beforeDoOperation (cancel stops it), the operation, afterDoOperation with its result. */
    @Override
    public OperationResult invokeOperation(String opKey, OperateOption option) {
        OperateOption opt = option == null ? OperateOption.create() : option;
        FormOperate op = new FormOperate(opKey, opt);
        BillList bl = list ? billList() : null;
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        if (bl != null) {
            selected.addAll(bl.getSelectedRows());
        }
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op, selected);
        each(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            OperationResult cancelled = new OperationResult();
            cancelled.setSuccess(false);
            return cancelled;
        }
        OperationResult result = runOperation(opKey, opt, bl);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, opKey, result);
        each(p -> p.afterDoOperation(after));
        return result;
    }

    private OperationResult runOperation(String opKey, OperateOption option, BillList bl) {
        OperationResult done = new OperationResult();
        if ("close".equals(opKey)) {
            close();
            return done;
        }
        if ("refresh".equals(opKey)) {
            if (bl != null) {
                loadList(bl);
            } else if (!newData && type.getAlias() != null) {
                model.setDataEntity(BusinessDataServiceHelper.loadSingle(model.getDataEntity().getPkValue(), type.getName()));
            }
            return done;
        }
        if (list) {
            switch (opKey) {
                case "new":
                case "addnew":
                    BillShowParameter p = new BillShowParameter();
                    p.setFormId(type.getName());
                    p.setStatus(OperationStatus.ADDNEW);
                    p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showBill(p);
                    return done;
                case "modify":
                case "edit":
                    openFocusRow(bl, OperationStatus.EDIT);
                    return done;
                case "view":
                    openFocusRow(bl, OperationStatus.VIEW);
                    return done;
                default:
                    break;
            }
        }
        if (!storeOperation(opKey)) {
            return done;
        }
        boolean formSave = !list && "save".equals(type.getOperationType(opKey));
        String missing = formSave ? missingMustInput() : null;
        if (missing != null) {
            done.setSuccess(false);
            done.setMessage("请填写“" + missing + "”。");
            Records.add("operation " + opKey + ": failed: " + done.getMessage());
            return done;
        }
        DynamicObject[] objs;
        if (list) {
            List<Object> pks = new ArrayList<>(Arrays.asList(bl.getSelectedRows().getPrimaryKeyValues()));
            objs = Orm.load(type, pks).toArray(new DynamicObject[0]);
        } else {
            objs = new DynamicObject[]{model.getDataEntity()};
        }
        OperationResult result = OperationServiceHelper.executeOperate(opKey, type.getName(), objs, option);
        Records.add("operation " + opKey + ": " + (result.isSuccess() ? "done" : "failed: " + result.getMessage()));
        if (result.isSuccess() && formSave) {
            newData = false;
            param.setStatus(OperationStatus.EDIT);
            model.setDataChanged(false);
        }
        if (bl != null) {
            loadList(bl);
        }
        return result;
    }

    /** The caption of the first empty head field that is required (by its metadata or a plug-in's mark), or null. */
    private String missingMustInput() {
        for (IDataEntityProperty p : type.getFields().values()) {
            boolean must = mustInput.getOrDefault(p.getName(), p instanceof FieldProp && ((FieldProp) p).isMustInput());
            if (must && EmptyUtil.isEmpty(model.getValue(p.getName()))) {
                return p.getDisplayName().getLocaleValue();
            }
        }
        return null;
    }

    /** Operations that change the store: save, delete, enable, disable (by key or type) and those with an operation plug-in. */
    private boolean storeOperation(String opKey) {
        if (type.getAlias() == null) {
            return false;
        }
        switch (type.getOperationType(opKey)) {
            case "save":
            case "delete":
            case "enable":
            case "disable":
                return true;
            default:
                return type.getOpPlugins().containsKey(opKey);
        }
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return Forms.view(pageId);
    }

    @Override
    public <T> T getService(Class<T> serviceType) {
        if (serviceType == FormViewPluginProxy.class) {
            return serviceType.cast(new FormViewPluginProxy(plugins));
        }
        return null;
    }

    /** A report's query: its filter holds the form's head field values. */
    @Override
    public ReportQueryParam getQueryParam() {
        FilterInfo filter = new FilterInfo();
        for (IDataEntityProperty p : model.getDataEntityType().getFields().values()) {
            Object v = model.getValue(p.getName());
            if (v instanceof DynamicObjectCollection && p instanceof MulBasedataProp) {
                List<DynamicObject> refs = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    refs.add(row.getDynamicObject("fbasedataid"));
                }
                v = refs.isEmpty() ? null : refs;
            }
            if (v != null && !"".equals(v)) {
                filter.getFilterItems().add(new FilterItemInfo(p.getName(), v));
            }
        }
        return new ReportQueryParam(filter);
    }

    // ---- what a person does (the runner's commands)

    /** A value typed into a field (its row becomes the current row), into a field of a form embedded in this one, or into a filter column. */
    public void set(String field, Object value, int row, int parentRow) {
        FormView inner = list || type.findProperty(field) != null ? null : embeddedWith(field);
        if (inner != null) {
            inner.set(field, value, row, parentRow);
            return;
        }
        CommonFilterColumn column = columnOf(field);
        // An entry field named like a filter column is that column unless a row is given.
        boolean filterColumn = column != null && row < 0 && model.entryOf(field) != null;
        if (!list && !filterColumn && type.findProperty(field) != null && !model.isEntry(field)) {
            String entry = model.entryOf(field);
            if (entry != null && parentRow >= 0) {
                model.setEntryCurrentRowIndex(model.parentEntryOf(entry), parentRow);
            }
            if (entry != null && row >= 0) {
                model.setEntryCurrentRowIndex(entry, row);
            }
            model.setValue(field, value, row, parentRow);
            return;
        }
        if (column == null) {
            throw new IllegalArgumentException("No field " + field + " in " + param.getFormId());
        }
        filterContainer().setValues(column, OrmSql.toList(value));
    }

    /** A click: cell click listeners (a field of an entry), beforeClick, then click listeners; a filter container searches, a progress bar ticks, a chart gets the slice name, the background task bar runs a task's click class. */
    public void click(String key, String arg) {
        if (TaskBar.click(key)) {
            return;
        }
        Control c = getControl(key);
        if (c instanceof FilterContainer) {
            search((FilterContainer) c);
            return;
        }
        if (c instanceof ProgressBar) {
            ProgressEvent e = new ProgressEvent(c);
            for (ProgresssListener l : new ArrayList<>(((ProgressBar) c).getProgressListeners())) {
                l.onProgress(e);
            }
            if (e.getProgress() != null) {
                Records.add("progress " + key + ": " + e.getProgress());
            }
            return;
        }
        String entry = list ? null : model.entryOf(key);
        if (entry != null && getControl(entry) instanceof EntryGrid) {
            EntryGrid grid = getControl(entry);
            for (CellClickListener l : new ArrayList<>(grid.getCellClickListeners())) {
                l.cellClick(new CellClickEvent(grid, key));
            }
        }
        BeforeClickEvent before = new BeforeClickEvent(c);
        for (ClickListener l : new ArrayList<>(c.getClickListeners())) {
            if (l instanceof AbstractFormPlugin) {
                ((AbstractFormPlugin) l).beforeClick(before);
            }
        }
        if (before.isCancel()) {
            return;
        }
        EventObject evt = c instanceof PieChart ? new ChartClickEvent(c, arg) : new EventObject(c);
        for (ClickListener l : new ArrayList<>(c.getClickListeners())) {
            l.click(evt);
        }
    }

    private void search(FilterContainer fc) {
        if (list) {
            FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(fc);
            eachList(p -> p.filterContainerSearchClick(args));
            loadList(billList());
        } else {
            ListFilterParameter fp = new ListFilterParameter();
            fp.getQFilters().addAll(fc.filters());
            SearchClickEvent e = new SearchClickEvent(fc, fp, fc.filterValues(), fc.currentCommonFilter());
            each(p -> p.filterSearchClickEvent(e));
        }
    }

    /** A toolbar item click: beforeItemClick (cancel stops it), then itemClick. */
    public void item(String key) {
        Control bar = getControl(TOOLBAR_KEY);
        BeforeItemClickEvent before = new BeforeItemClickEvent(bar, key);
        each(p -> p.beforeItemClick(before));
        if (before.isCancel()) {
            return;
        }
        ItemClickEvent e = new ItemClickEvent(bar, key);
        each(p -> p.itemClick(e));
    }

    /** A row click in an entry (it becomes the current row) or in a list (it becomes the selected, focused row). */
    public void row(String key, int row) {
        Control c = getControl(key);
        if (c instanceof BillList) {
            BillList bl = (BillList) c;
            bl.select(row);
            for (ListRowClickListener l : new ArrayList<>(bl.getListRowClickListeners())) {
                l.listRowClick(new ListRowClickEvent(bl));
            }
            return;
        }
        if (!model.isEntry(key)) {
            throw new IllegalArgumentException("No entry " + key + " in " + param.getFormId());
        }
        if (row < 0 || row >= model.getEntryRowCount(key)) {
            throw new IllegalArgumentException("No row " + row + " in entry " + key + " (" + model.getEntryRowCount(key) + " rows)");
        }
        model.setEntryCurrentRowIndex(key, row);
        if (c instanceof EntryGrid) {
            ((EntryGrid) c).setSelectRows(new int[]{row});
            for (RowClickEventListener l : new ArrayList<>(((EntryGrid) c).getRowClickListeners())) {
                l.entryRowClick(new RowClickEvent(c, row));
            }
        }
    }

    /** Selects rows of a list (the view's list when no key is given) or of an entry grid. */
    public void select(String key, int[] rows) {
        Control c = key == null ? billList() : getControl(key);
        if (c instanceof BillList) {
            ((BillList) c).select(rows);
        } else if (c instanceof EntryGrid) {
            ((EntryGrid) c).setSelectRows(rows);
            if (rows.length > 0) {
                model.setEntryCurrentRowIndex(key, rows[0]);
            }
        } else {
            throw new IllegalArgumentException("No list or entry " + (key == null ? "" : key + " ") + "to select in");
        }
    }

    /** A hyperlink click in a list row: billListHyperLinkClick, the list's (entry) hyperlink listeners; unless cancelled a list opens the row's bill. */
    public void link(String field, int row) {
        BillList bl = billList();
        if (bl == null) {
            throw new IllegalArgumentException("No list in " + param.getFormId());
        }
        if (row >= 0) {
            bl.select(row);
        }
        ListSelectedRow current = bl.getCurrentSelectedRowInfo();
        if (current == null) {
            throw new IllegalStateException("No row of the list is selected");
        }
        HyperLinkClickEvent evt = new HyperLinkClickEvent(bl, field);
        HyperLinkClickArgs args = new HyperLinkClickArgs(evt);
        eachList(p -> p.billListHyperLinkClick(args));
        MainEntityType listType = EntityMetadataCache.getDataEntityType(bl.getEntity());
        IDataEntityProperty p = listType.findProperty(field);
        if (p != null && p.getParent() != listType) {
            EntryHyperLinkClickEvent entryEvt = new EntryHyperLinkClickEvent(bl, current.getPrimaryKeyValue(),
                    current.getEntryPrimaryKeyValue());
            for (EntryHyperLinkClickListener l : new ArrayList<>(bl.getEntryHyperLinkClickListeners())) {
                l.hyperLinkClick(entryEvt);
            }
        } else {
            for (HyperLinkClickListener l : new ArrayList<>(bl.getHyperLinkClickListeners())) {
                l.hyperLinkClick(evt);
            }
        }
        if (list && !args.isCancel()) {
            openFocusRow(bl, OperationStatus.EDIT);
        }
    }

    /** The picker of a basedata field (beforeF7Select of its listeners) or of a filter column (filterContainerBeforeF7Select); closing it with rows selected fills the field. */
    public void f7(String field) {
        IDataEntityProperty p = list ? null : type.findProperty(field);
        if (p instanceof BasedataProp) {
            BasedataProp prop = (BasedataProp) p;
            ListShowParameter sp = ShowFormHelper.createShowListForm(prop.getBaseEntityId(), prop instanceof MulBasedataProp);
            Control c = getControl(field);
            BeforeF7SelectEvent e = new BeforeF7SelectEvent(c, prop, sp);
            if (c instanceof BasedataEdit) {
                for (BeforeF7SelectListener l : new ArrayList<>(((BasedataEdit) c).getBeforeF7SelectListeners())) {
                    l.beforeF7Select(e);
                }
            }
            if (e.isCancel()) {
                return;
            }
            if (sp.getCloseCallBack() == null) {
                Consumer<ClosedCallBackEvent> fill = ev -> {
                    List<Object> pks = picked(ev);
                    if (!pks.isEmpty()) {
                        model.setValue(field, prop instanceof MulBasedataProp ? pks : pks.get(0));
                    }
                };
                sp.setCloseCallBack(new CloseCallBack(fill, field));
            }
            showForm(sp);
            return;
        }
        CommonFilterColumn column = columnOf(field);
        if (column == null) {
            throw new IllegalArgumentException("No basedata field or filter column " + field + " in " + param.getFormId());
        }
        FilterContainer fc = filterContainer();
        List<QFilter> qfilters = new ArrayList<>();
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(fc, column.getFilterFieldName(), qfilters);
        each(pl -> pl.filterContainerBeforeF7Select(e));
        ListShowParameter sp = ShowFormHelper.createShowListForm(fc.refEntity(column), true);
        sp.getListFilterParameter().getQFilters().addAll(qfilters);
        Consumer<ClosedCallBackEvent> fill = ev -> {
            List<Object> pks = picked(ev);
            if (!pks.isEmpty()) {
                fc.setValues(column, pks);
            }
        };
        sp.setCloseCallBack(new CloseCallBack(fill, field));
        showForm(sp);
    }

    private static List<Object> picked(ClosedCallBackEvent ev) {
        List<Object> pks = new ArrayList<>();
        if (ev.getReturnData() instanceof ListSelectedRowCollection) {
            for (Object pk : ((ListSelectedRowCollection) ev.getReturnData()).getPrimaryKeyValues()) {
                pks.add(pk);
            }
        }
        return pks;
    }

    /** The runner's close: returns the given data (a list without data returns its selected rows), then closes. */
    public void closeWith(Object data, boolean hasData) {
        if (hasData) {
            returnDataToParent(data);
        } else if (list && billList() != null && !billList().getSelectedRows().isEmpty()) {
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            rows.addAll(billList().getSelectedRows());
            returnDataToParent(rows);
        }
        close();
    }

    /** What show prints: the model (a list: its rows), or one field, entry or list as JSON, or the model of the form embedded in a container. */
    public List<String> show(String key) {
        if (embedded.containsKey(key)) {
            return embedded.get(key).show(null);
        }
        List<String> lines = new ArrayList<>();
        Control c = key == null ? (list ? billList() : null) : controls.get(key);
        if (c instanceof BillList) {
            for (DynamicObject row : ((BillList) c).getRows()) {
                lines.add(Json.write(row));
            }
        } else if (key == null) {
            lines.add(Json.write(model.getDataEntity()));
        } else if (!list && (type.findProperty(key) != null)) {
            lines.add(Json.write(model.getValue(key)));
        } else {
            CommonFilterColumn column = columnOf(key);
            if (column == null) {
                throw new IllegalArgumentException("No field " + key + " in " + param.getFormId());
            }
            lines.add(Json.write(column.getDefaultValues()));
        }
        return lines;
    }

    /** The rows of a list view, with a heading line. */
    public List<String> listLines() {
        List<String> lines = new ArrayList<>();
        BillList bl = billList();
        lines.add("list " + bl.getEntity() + ": " + bl.getRows().size() + " row(s)");
        lines.addAll(show(null));
        return lines;
    }
}
