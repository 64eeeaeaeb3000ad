/*
 * Shows repeat-push entries of fcs_safetyinspect in an in-memory entry grid, lets users fill in
 * handling fields, and on save writes those edits back with direct SQL. The setwhite operation
 * adds selected tenants to fcs_tenantwhite. The shared qFilters list carries the filters from the
 * first filter init or from a search click into fillPageData, which appends its own filter and
 * rebuilds the grid. propertyChanged flags edited rows with inputandnosave; save updates only
 * flagged rows and then clears their flags.
 */
package kd.tmc.fcs.formplugin.safetyinspect;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.dync.AbstractTmcDyncListPlugin;

/**
 * Module            :资金云 - 资金监控-安全监控
 */

public class InputReasonPlugin extends AbstractTmcDyncListPlugin {

    private static final String ENTRYENTITY = "entryentity";
    /**
     * The aliases flatten repeatentry fields, so each query row is one repeat entry carrying its
     * header's customer, tenant and bizdate. The entry id becomes the grid's id and later the
     * fentryid of the update.
     */
    private static final String SELECTFIELDS = "repeatentry.id id,customer,tenantname,bizdate,repeatentry.srcbillentityname srcbillentityname,"
            + "repeatentry.destbillentityname destbillentityname,repeatentry.pushtype pushtype,repeatentry.count count,repeatentry.dealer dealer,"
            + "repeatentry.dealtime dealtime,repeatentry.reasontype reasontype,repeatentry.reason reason,repeatentry.reason_tag reason_tag,"
            + "repeatentry.contacter contacter,repeatentry.contacterphone contacterphone";
    /**
     * Shared by the filter events and fillPageData; fillPageData appends to whatever list is
     * current.
     */
    private List<QFilter> qFilters = new ArrayList<>(10);

    @Override
    public void filterContainerInit(FilterContainerInitEvent event) {
        super.filterContainerInit(event);
        // The page cache flag limits the default load to the first filter init of the page.
        if (getPageCache().get("isFirstInit") == null) {
            getPageCache().put("isFirstInit", "true");
            Date date = new Date();
            // The default range starts at the date from getLastDay(date, 1), formatted by
            // getDataFormat, and ends before the truncated current date, with that end excluded.
            qFilters.add(new QFilter("bizdate", ">=", DateUtils.getDataFormat(DateUtils.getLastDay(date, 1), true)).and("bizdate", "<", DateUtils.truncateDate(date)));
            this.fillPageData();
        }
    }

    @Override
    public void filterSearchClickEvent(SearchClickEvent event) {
        super.filterSearchClickEvent(event);
        // Replaces the list with the fast filters, so the default range from the first init no
        // longer applies; the search's bizdate filter is added on its own.
        qFilters = event.getFastQFilters();
        qFilters.add(event.getQFilter("bizdate"));
        this.fillPageData();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        AbstractOperate op = (AbstractOperate) args.getSource();
        String opKey = op.getOperateKey();
        IDataModel model = this.getModel();
        DynamicObjectCollection entrys = model.getEntryEntity(ENTRYENTITY);
        if ("save".equals(opKey)) {
            // Grouping by seq gives one key per flagged row. The code treats seq as 1-based, which
            // is why the flag is cleared at index key - 1.
            Map<Integer, List<DynamicObject>> needUpdateRows = entrys.stream().filter(row -> row.getBoolean("inputandnosave")).collect(Collectors.groupingBy(row -> row.getInt("seq")));
            // The update targets the entry table by fentryid. The parameter array must follow this
            // order: the seven handling values, then the entry id.
            String sql = "update t_fcs_safetyinspect_r set fdealer = ? ,fdealtime = ? ,freasontype = ? ,freason = ? ,freason_tag = ?,fcontacter = ?,fcontacterphone = ? where fentryid = ?";
            List<Object[]> paramList = new ArrayList<>(needUpdateRows.size());
            for (Map.Entry<Integer, List<DynamicObject>> needUpdateRow : needUpdateRows.entrySet()) {
                Object[] params = new Object[8];
                DynamicObject entryRow = needUpdateRow.getValue().get(0);
                params[0] = entryRow.getString("dealer");
                params[1] = entryRow.getDate("dealtime");
                params[2] = entryRow.getString("reasontype");
                params[3] = entryRow.getString("reason");
                params[4] = entryRow.getString("reason_tag");
                params[5] = entryRow.getString("contacter");
                params[6] = entryRow.getString("contacterphone");
                params[7] = entryRow.getLong("id");
                paramList.add(params);
                // Clearing the flag keeps the next save from rewriting rows that have not been
                // edited since.
                this.getModel().setValue("inputandnosave", false, needUpdateRow.getKey() - 1);
            }
            // With no flagged rows, no database call is made.
            if (EmptyUtil.isNoEmpty(paramList)) {
                DBRoute mainDBRoute = DBRoute.of("tmc");
                DB.executeBatch(mainDBRoute, sql, paramList);
            }

        } else if ("setwhite".equals(opKey)) {// 设置白名单
            EntryGrid entryGrid = this.getView().getControl(ENTRYENTITY);
            int[] selectRows = entryGrid.getSelectRows();
            Set<String> selectTenants = new HashSet<>(8);
            for (int selectRow : selectRows) {
                String tenant = (String) this.getModel().getValue("tenantname", selectRow);
                if (EmptyUtil.isNoEmpty(tenant)) {
                    // Keeps only tenants whose byte length in the default charset equals their
                    // character count, so names containing characters encoded in more than one
                    // byte are skipped.
                    byte[] bytes = tenant.getBytes();
                    if (bytes.length == tenant.length()) {
                        selectTenants.add(tenant);
                    }
                }
            }

            // Tenants already on the whitelist are removed, so only new ones get records.
            // Duplicates within the selection already collapsed in the set.
            DynamicObjectCollection whites = QueryServiceHelper.query("fcs_tenantwhite", "id,tenant", new QFilter[]{new QFilter("tenant", "in", selectTenants)});
            if (whites.size() > 0) {
                Set<String> whiteTenants = whites.stream().map(white -> white.getString("tenant")).collect(Collectors.toSet());
                selectTenants.removeAll(whiteTenants);
            }

            List<DynamicObject> newWhites = new ArrayList<>(10);
            for (String tenant : selectTenants) {
                DynamicObject newWhite = BusinessDataServiceHelper.newDynamicObject("fcs_tenantwhite");
                newWhite.set("tenant", tenant);
                newWhites.add(newWhite);
            }
            if (newWhites.size() > 0) {
                SaveServiceHelper.save(newWhites.toArray(new DynamicObject[0]));
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // The flag goes on the entry's current row index, taken as the row being edited.
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
        switch (name) {
            case "dealer":
            case "dealtime":
            case "reasontype":
            case "reason":
            case "reason_tag":
            case "contacter":
            case "contacterphone":
                // Only the seven handling fields mark a row. Any other property, including
                // inputandnosave itself, falls through the switch untouched.
                this.getModel().setValue("inputandnosave", true, entryCurrentRowIndex);
        }
    }

    @Override
    protected String getEntityName() {
        return "fcs_safetyinspect";
    }

    /**
     * Order matters: the filter is added, the query runs, old rows are deleted, new rows are
     * created inside beginInit/endInit, and then the grid view is refreshed.
     */
    protected void fillPageData() {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Appended to the shared list on every call, so the list grows with each reload that is
        // not preceded by a search.
        qFilters.add(new QFilter("repeatentry.pushtype", "!=", " "));
        DynamicObjectCollection repeatDatas = QueryServiceHelper.query("fcs_safetyinspect", SELECTFIELDS, qFilters.toArray(new QFilter[0]), "bizdate desc");
        model.deleteEntryData(ENTRYENTITY);
        // Bracketing the batch creation with beginInit and endInit keeps the fill from being
        // treated as editing, which would otherwise flag rows through propertyChanged.
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        // The field order here must match the value order in each addRow array below.
        vs.addField("id").addField("tenantname").addField("customer").addField("bizdate").addField("srcbillentityname")
                .addField("destbillentityname").addField("pushtype").addField("count").addField("dealer").addField("dealtime")
                .addField("reasontype").addField("reason").addField("reason_tag").addField("contacter").addField("contacterphone");
        for (DynamicObject row : repeatDatas) {
            vs.addRow(new Object[]{row.getLong("id"), row.getString("tenantname"), row.getString("customer"), row.getDate("bizdate"),
                    row.getString("srcbillentityname"), row.getString("destbillentityname"), row.getString("pushtype"), row.getString("count"),
                    row.getString("dealer"), row.getDate("dealtime"), row.getString("reasontype"), row.getString("reason"),
                    row.getString("reason_tag"), row.getString("contacter"), row.getString("contacterphone")});
        }
        model.batchCreateNewEntryRow(ENTRYENTITY, vs);
        model.endInit();
        // The grid is refreshed explicitly because the rows were created in init mode.
        this.getView().updateView(ENTRYENTITY);
    }

}
