/*
 * Window where the user picks a risk screening type, organizations, a date range and, optionally,
 * specific bills, then returns these choices to the parent page after a successful confirm. On new
 * data it sets the date range to the current month. It also builds the type drop-down from enabled
 * screening records and keeps each record id's bill entity number and name in the page cache as
 * "number#name". Clicking the data range field opens a list of that bill entity, filtered through
 * the error field mapping, and the close callback writes the picked bills back. Changing any
 * filter field clears the picked bills.
 */
package kd.tmc.fcs.formplugin.risk;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.common.helper.ErrorFieldMapHelper;

/**
 * 实时筛查窗口插件
 */
public class RealScreeningPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Hooks the org F7 so its list can be limited to authorized orgs, and makes the data range
     * field clickable so it can open the bill picker.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit org = this.getControl("org");
        org.addBeforeF7SelectListener(this);
        this.addClickListeners("datarange");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Date currentDate = DateUtils.getCurrentDate();
        // Defaults to the whole current month: a current date on the 15th gives the 1st as start
        // and the month's last day as end.
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(),"startdate", DateUtils.getMinMonthDate(currentDate));
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(),"enddate",DateUtils.getMaxMonthDate(currentDate));
        QFilter qFilter = new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue());
        // Only enabled screening records feed the drop-down, and only their id and billentity are
        // loaded.
        Map<Object, DynamicObject> riskScreenData = TmcDataServiceHelper.loadFromCache("fcs_riskscreening", "id,billentity", qFilter.toArray());
        ComboEdit dataTypeComboEdit = this.getControl("datatype");
        List<ComboItem> dataTypeComboItemList = new ArrayList<>(10);
        // Maps each screening id to "billnumber#billname", e.g. id 10 with number "abc" and name
        // "Def" gives "10" -> "abc#Def". showBillForm reads the part before # and afterDoOperation
        // reads the part after it.
        Map<String, String> cache = new HashMap<>(16);
        for (DynamicObject  value : riskScreenData.values()) {
            DynamicObject billEntity = value.getDynamicObject("billentity");
            LocaleString displayName = new LocaleString(billEntity.getString("name"));
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(displayName);
            String riskId = String.valueOf(value.get("id"));
            comboItem.setValue(riskId);
            dataTypeComboItemList.add(comboItem);
            cache.put(riskId,billEntity.getString("number")+"#"+ billEntity.getString("name"));
        }
        // Kept in the page cache because later requests (the data range click and confirm) need
        // the id-to-entity lookup after this local map is gone.
        this.getPageCache().put(cache);
        dataTypeComboEdit.setComboItems(dataTypeComboItemList);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldName = e.getProperty().getName();
        // A change to the org, dates or type can make the bills already picked no longer match, so
        // the shown numbers and their stored ids are cleared together.
        if ("org".equals(fieldName)
            || "startdate".equals(fieldName)
            || "enddate".equals(fieldName)
            || "datatype".equals(fieldName)) {
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(),"datarange", null);
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(),"billid_tag", null);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String property = evt.getProperty().getName();
        if ("org".equals(property)) {
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParam = showParameter.getListFilterParameter();
            List<QFilter> qFilters = filterParam.getQFilters();
            String appId = getView().getFormShowParameter().getAppId();
            // Org choices are narrowed to the ids TmcOrgDataHelper returns for the current user,
            // this form's app and a fixed entity and permission key.
            List<Long> authOrgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(),appId,"fcs_risktrade_platform","47150e89000000ac");
            QFilter orgFilter = new QFilter("id","in",authOrgIds);
            qFilters.add(orgFilter);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        if ("datarange".equals(control.getKey())) {
            // The picker needs the screening type to know which bill entity to list, so it opens
            // only when datatype is filled.
            if (TmcViewInputHelper.checkMustInput(this.getView(), this.getModel(), false, "datatype")){
                showBillForm();
            }
        }
    }
    private void showBillForm() {
        String dataType = (String) this.getModel().getValue("datatype");
        // Resolves the type id to its bill entity number (the part before #) through the cache
        // built in afterCreateNewData.
        String entity = this.getPageCache().get(dataType).split("#")[0];
        // The error field mapping for that entity names the source fields that match the common
        // company and business date fields. Without a mapping, the list opens unfiltered.
        DynamicObject errorFieldMap = ErrorFieldMapHelper.getErrorFieldMapBySrcEntity(entity);
        ListShowParameter showParameter = ShowFormHelper.createShowListForm(entity, true);
        if (EmptyUtil.isNoEmpty(errorFieldMap)) {
            List<QFilter> qFilters = new ArrayList<>();
            DynamicObjectCollection entrys = errorFieldMap.getDynamicObjectCollection("entry");

            // 公司/组织
            String companyField = ErrorFieldMapHelper.querySrcFieldPropByDestField(entrys, "company");
            if (companyField != null) {
                DynamicObjectCollection org = (DynamicObjectCollection)this.getModel().getValue("org");
                if (EmptyUtil.isNoEmpty(org)) {
                    // Org is a multi-select base data field, so each row's fbasedataid holds one
                    // selected org.
                    List<Long> orgIds = org.stream().map(s -> s.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
                    qFilters.add(new QFilter(companyField, "in", orgIds));
                }
            }

            // 业务日期范围
            String bizDateField = ErrorFieldMapHelper.querySrcFieldPropByDestField(entrys, "bizdate");
            if (bizDateField != null) {
                Date startDate = (Date)this.getModel().getValue("startdate");
                Date endDate = (Date)this.getModel().getValue("enddate");
                // Both ends are inclusive, so a bill dated exactly on startdate or enddate is
                // listed.
                QFilter dateQfilter = new QFilter(bizDateField, ">=", startDate);
                dateQfilter.and(bizDateField, "<=", endDate);
                qFilters.add(dateQfilter);
            }

            // Replaces the list's filters with the ones built above. A mapping with neither field
            // gives an empty filter list.
            showParameter.getListFilterParameter().setQFilters(qFilters);
        }

        // The datarange action id routes the picked rows back into closedCallBack.
        showParameter.setCloseCallBack(new CloseCallBack(this, "datarange"));
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if (actionId.contains("datarange")) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();
            // Nothing changes if the user closed the list without picking rows.
            if (EmptyUtil.isNoEmpty(rows)) {
                // The first row decides the display form for all rows: bill numbers when it has
                // one, otherwise primary keys.
                String firesBillNo = rows.get(0).getBillNo();
                // 如果没有编号的单据，那么使用单据id
                if (firesBillNo == null) {
                    // e.g. keys 101 and 102 give "101;102".
                    String idNos = rows.stream().map(s -> String.valueOf(s.getPrimaryKeyValue())).collect(Collectors.joining(";"));
                    this.getModel().setValue("datarange", idNos);
                } else {
                    String billNos = rows.stream().map(ListSelectedRow::getBillNo).collect(Collectors.joining(";"));
                    this.getModel().setValue("datarange", billNos);
                }

                // 实际单据id
                List<Object> pkIds = rows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
                // Keeps the real keys as a JSON array, e.g. [101,102], because the shown text may
                // be bill numbers. afterDoOperation returns this string to the parent.
                this.getModel().setValue("billid_tag", SerializationUtils.toJsonString(pkIds));
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        if ("confirm".equals(operateKey)) {
            OperateOption option = op.getOption();
            // Copies the pageId that the opener passed to this form into the confirm operation's
            // options, where the operation can read it.
            String pageId = (String) this.getView().getFormShowParameter().getCustomParam("pageId");
            option.setVariableValue("pageId",pageId);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        // Only a confirm with a non-null, successful result returns data and closes the window. On
        // failure the window stays open.
        if ("confirm".equals(opKey) && args.getOperationResult()!=null && args.getOperationResult().isSuccess()) {
            String dataType = (String) this.getModel().getValue("datatype");
            // Here the part after # is used, so datatype is returned as the bill entity name,
            // while datatypeid carries the screening id.
            String entity = this.getPageCache().get(dataType).split("#")[1];
            Date startDate = (Date) this.getModel().getValue("startdate");
            Date endDate = (Date) this.getModel().getValue("enddate");
            String billIdStr = (String) this.getModel().getValue("billid_tag");
            Map<String,String> returnMap = new HashMap<>(16);
            returnMap.put("datatype",entity);
            // Dates go back as yyyy-MM-dd strings because the returned map holds only strings.
            returnMap.put("startdate",DateUtils.formatString(startDate,"yyyy-MM-dd"));
            returnMap.put("enddate",DateUtils.formatString(endDate,"yyyy-MM-dd"));
            returnMap.put("billIdStr",billIdStr);
            returnMap.put("datatypeid",dataType);
            // Moment the confirm succeeded, in epoch milliseconds.
            long startTime = System.currentTimeMillis();
            returnMap.put("startTime",String.valueOf(startTime));
            DynamicObjectCollection org = (DynamicObjectCollection)this.getModel().getValue("org");
            String orgInfo;
            // Builds a short org label from the first org's name, adding the localized "etc."
            // suffix when more than one org is picked.
            if (EmptyUtil.isNoEmpty(org)) {
                orgInfo = org.get(0).getDynamicObject("fbasedataid").getString("name");
                if (org.size()>1) {
                    orgInfo += ResManager.loadKDString("等","RealScreeningPlugin_0",  "tmc-fcs-formplugin", new Object[0]);
                }
            } else {
                // With no org chosen, the root org's name is used with the same suffix.
                long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
                DynamicObject rootOrg = TmcOrgDataHelper.getOrgById(rootOrgId);
                orgInfo = rootOrg.get("name") + ResManager.loadKDString("等","RealScreeningPlugin_0",  "tmc-fcs-formplugin", new Object[0]);
            }
            // A localized "organization" word is appended in every case.
            returnMap.put("orgInfo",orgInfo + ResManager.loadKDString("组织","RealScreeningPlugin_1",  "tmc-fcs-formplugin", new Object[0]));
            this.getView().returnDataToParent(returnMap);
            this.getView().close();
        }
    }

}
