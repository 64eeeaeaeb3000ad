/*
 * Edit-form plugin for a risk diagnosis item. Each filter entry row holds a check object, two
 * stored filter expressions with their readable descriptions, and a sub-entry of parameter rows.
 * When a new record opens, it copies the application bill and screening item passed in by the
 * caller, picks the check scope, seeds parameter rows for that screening item, and then clears the
 * changed flag. Clicks on the condition, object-scope and parameter-field controls open modal
 * pickers; each picker's close callback carries the control key as its action id, which
 * closedCallBack uses to route the result into the current filter row and parameter row. Changing
 * the check scope rebuilds the filter entry, and a successful save hands the record id to the
 * parent form.
 */
package kd.tmc.fcs.formplugin.risk;

import java.util.EventObject;
import java.util.Objects;
import java.util.Optional;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.common.enums.RiskCheckScopeEnum;
import kd.tmc.fcs.common.enums.ScreenItemEnum;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @description 风险诊断项编辑界面插件
 *
 */
public class RiskDiagItemEdit extends AbstractBasePlugIn {

    /**
     * 筛查条件描述长度默认限制
     */
    private static final int MAX_FILTER_DESC = 500;

    /**
     * Registers the three controls whose keys the click handler switches on; a key added to that
     * switch but not listed here never reaches it.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"flconditionname", "flobjscopname", "paramfield"});
    }

    /**
     * Seeds defaults only for a new record, detected by an empty primary key on the show
     * parameter; an existing record keeps its stored values and parameter rows.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        BillShowParameter parameter = (BillShowParameter) this.getView().getFormShowParameter();
        if (EmptyUtil.isEmpty(parameter.getPkId())) {
            // When screenitem is absent, every equals check in addParamEntryByScreenItem fails and
            // no scope or parameter rows are seeded.
            Object appBill = parameter.getCustomParam("appbill");
            Object screenItem = parameter.getCustomParam("screenitem");
            // 新增的初始数据不需要标记为已修改
            IDataModel model = this.getModel();
            TmcViewInputHelper.setValWithoutDataChanged(model, "appbill", appBill);
            TmcViewInputHelper.setValWithoutDataChanged(model, "screenitem", screenItem);

            this.addParamEntryByScreenItem(screenItem);
            // Clears the changed flag after all seeding, including the rows appended straight to
            // the parameter collection, so the form counts as unmodified until the user edits it.
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * Runs on every bind, new or existing, so similarity is mandatory whenever the stored
     * screening item is GROUP_BUSINESS or TRADE_ONESELF, including records reopened for editing.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = this.getModel();
        String screenItem = model.getDataEntity().getString("screenitem");
        if (StringUtils.equalsAny(screenItem, ScreenItemEnum.GROUP_BUSINESS.getValue(), ScreenItemEnum.TRADE_ONESELF.getValue())) {
            TmcViewInputHelper.registerMustInput(this.getView(), true, "similarity");
        }
    }

    /**
     * Maps the screening item to a check scope and a fixed list of parameter codes with localized
     * labels, appended to the paramentry of the filter row that is current at bind time.
     * TRADE_INTERCHANGE, GROUP_BUSINESS, TRADE_AMOUNT, UNIT_RELATION, BUSINESS_RELATION,
     * TRADE_FREQUENCY and TRADE_TIME get the OTHER scope; TRADE_ONESELF and RECPAY_RELATION get
     * CONTENT. Any other value, null included, matches nothing and leaves the form untouched.
     */
    private void addParamEntryByScreenItem(Object screenItem) {
        if (ScreenItemEnum.TRADE_INTERCHANGE.getValue().equals(screenItem)) {
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "checkway", RiskCheckScopeEnum.OTHER.getValue());
            int row = this.getModel().getEntryCurrentRowIndex("filterentry");
            DynamicObject paramObj = this.getModel().getEntryEntity("filterentry").get(row);
            // Parameters are appended only when the current filter row object is not empty;
            // otherwise the scope is still set but the row gets no parameters.
            if (EmptyUtil.isNoEmpty(paramObj)) {
                DynamicObjectCollection paramEntry = paramObj.getDynamicObjectCollection("paramentry");
                // Each call appends one row, so the grid lists the codes in call order, from
                // forwardpayaccount first to reverserecaccount last.
                this.addParamEntry(paramEntry, "forwardpayaccount", ResManager.loadKDString("正向-付款账号", "RiskDiagItemEdit_2", "tmc-fcs-formplugin", new Object[0]));
                this.addParamEntry(paramEntry, "payamount", ResManager.loadKDString("付款金额", "RiskDiagItemEdit_3", "tmc-fcs-formplugin", new Object[0]));
                this.addParamEntry(paramEntry, "forwardrecaccount", ResManager.loadKDString("正向-收款账号", "RiskDiagItemEdit_4", "tmc-fcs-formplugin", new Object[0]));
                this.addParamEntry(paramEntry, "reversepayaccount", ResManager.loadKDString("逆向-付款账号", "RiskDiagItemEdit_5", "tmc-fcs-formplugin", new Object[0]));
                this.addParamEntry(paramEntry, "recamount", ResManager.loadKDString("收款金额", "RiskDiagItemEdit_6", "tmc-fcs-formplugin", new Object[0]));
                this.addParamEntry(paramEntry, "reverserecaccount", ResManager.loadKDString("逆向-收款账号", "RiskDiagItemEdit_7", "tmc-fcs-formplugin", new Object[0]));
            }
        } else if (ScreenItemEnum.TRADE_ONESELF.getValue().equals(screenItem)) {
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "checkway", RiskCheckScopeEnum.CONTENT.getValue());
            int row = this.getModel().getEntryCurrentRowIndex("filterentry");
            DynamicObject paramObj = this.getModel().getEntryEntity("filterentry").get(row);
            if (EmptyUtil.isNoEmpty(paramObj)) {
                DynamicObjectCollection paramEntry = paramObj.getDynamicObjectCollection("paramentry");
                // TRADE_ONESELF gets five parameters: three document fields (opbanknum, desc,
                // company) and the registration fields companyname and business.
                this.addParamEntry(paramEntry, "opbanknum", ResManager.loadKDString("对方银行账号，用于判断内部往来", "RiskDiagItemEdit_22", "tmc-fcs-formplugin", new Object[0]));
                this.addParamEntry(paramEntry, "desc", ResManager.loadKDString("事由", "RiskDiagItemEdit_30", "tmc-fcs-formplugin", new Object[0]));
                this.addParamEntry(paramEntry, "company", ResManager.loadKDString("本单据对方公司", "RiskDiagItemEdit_25", "tmc-fcs-formplugin", new Object[0]));
                this.addParamEntry(paramEntry, "companyname", ResManager.loadKDString("工商信息公司", "RiskDiagItemEdit_14", "tmc-fcs-formplugin", new Object[0]));
                this.addParamEntry(paramEntry, "business", ResManager.loadKDString("工商信息经营范围", "RiskDiagItemEdit_15", "tmc-fcs-formplugin", new Object[0]));
            }
        } else if (ScreenItemEnum.GROUP_BUSINESS.getValue().equals(screenItem)) {
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "checkway", RiskCheckScopeEnum.OTHER.getValue());
            int row = this.getModel().getEntryCurrentRowIndex("filterentry");
            DynamicObject paramObj = this.getModel().getEntryEntity("filterentry").get(row);
            if (EmptyUtil.isNoEmpty(paramObj)) {
                DynamicObjectCollection paramEntry = paramObj.getDynamicObjectCollection("paramentry");
                // GROUP_BUSINESS compares this document with the screened object's document, so
                // most codes come in pairs, such as company and checkcompany or opbanknum and
                // checkopbanknum. companyname and business stand alone.
                this.addParamEntry(paramEntry, "company", ResManager.loadKDString("本单据对方公司", "RiskDiagItemEdit_25", "tmc-fcs-formplugin", new Object[0]));
                this.addParamEntry(paramEntry, "checkcompany", ResManager.loadKDString("筛查对象单据对方公司", "RiskDiagItemEdit_26", "tmc-fcs-formplugin", new Object[0]));
                this.addParamEntry(paramEntry, "companyname", ResManager.loadKDString("工商信息公司", "RiskDiagItemEdit_14", "tmc-fcs-formplugin", new Object[0]));
                this.addParamEntry(paramEntry, "business", ResManager.loadKDString("工商信息经营范围", "RiskDiagItemEdit_15", "tmc-fcs-formplugin", new Object[0]));
                this.addParamEntry(paramEntry, "accountbank", ResManager.loadKDString("本单据公司", "RiskDiagItemEdit_12", "tmc-fcs-formplugin", new Object[0]));
                this.addParamEntry(paramEntry, "checkaccount", ResManager.loadKDString("筛查对象单据公司", "RiskDiagItemEdit_13", "tmc-fcs-formplugin", new Object[0]));
                this.addParamEntry(paramEntry, "opbanknum", ResManager.loadKDString("本单据对方账号", "RiskDiagItemEdit_28", "tmc-fcs-formplugin", new Object[0]));
                this.addParamEntry(paramEntry, "checkopbanknum", ResManager.loadKDString("筛查对象单据对方账号", "RiskDiagItemEdit_29", "tmc-fcs-formplugin", new Object[0]));
            }
        } else if (ScreenItemEnum.TRADE_AMOUNT.getValue().equals(screenItem)) {
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "checkway", RiskCheckScopeEnum.OTHER.getValue());
            int row = this.getModel().getEntryCurrentRowIndex("filterentry");
            DynamicObject paramObj = this.getModel().getEntryEntity("filterentry").get(row);
            if (EmptyUtil.isNoEmpty(paramObj)) {
                DynamicObjectCollection paramEntry = paramObj.getDynamicObjectCollection("paramentry");
                // Codes prefixed src describe this document, and col or filter codes describe the
                // screened object; rejectAcctBank is the only one without a counterpart.
                this.addParamEntry(paramEntry, "srcAmount", ResManager.loadKDString("本单金额", "RiskDiagItemEdit_8", "tmc-fcs-formplugin", new Object[0]));
                this.addParamEntry(paramEntry, "srcOrg", ResManager.loadKDString("本单组织", "RiskDiagItemEdit_9", "tmc-fcs-formplugin", new Object[0]));
                this.addParamEntry(paramEntry, "srcAcctBank", ResManager.loadKDString("本单账户", "RiskDiagItemEdit_10", "tmc-fcs-formplugin", new Object[0]));
                this.addParamEntry(paramEntry, "colAmount", ResManager.loadKDString("筛查对象金额", "RiskDiagItemEdit_16", "tmc-fcs-formplugin", new Object[0]));
                this.addParamEntry(paramEntry, "filterOrg", ResManager.loadKDString("筛查对象组织", "RiskDiagItemEdit_17", "tmc-fcs-formplugin", new Object[0]));
                this.addParamEntry(paramEntry, "filterAcctBank", ResManager.loadKDString("筛查对象账户", "RiskDiagItemEdit_18", "tmc-fcs-formplugin", new Object[0]));
                this.addParamEntry(paramEntry, "rejectAcctBank", ResManager.loadKDString("本单账号剔除", "RiskDiagItemEdit_23", "tmc-fcs-formplugin", new Object[0]));
            }
        } else if (!ScreenItemEnum.TRADE_FREQUENCY.getValue().equals(screenItem) && !ScreenItemEnum.TRADE_TIME.getValue().equals(screenItem)) {
            if (ScreenItemEnum.RECPAY_RELATION.getValue().equals(screenItem)) {
                TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "checkway", RiskCheckScopeEnum.CONTENT.getValue());
                int row = this.getModel().getEntryCurrentRowIndex("filterentry");
                DynamicObject paramObj = this.getModel().getEntryEntity("filterentry").get(row);
                if (EmptyUtil.isNoEmpty(paramObj)) {
                    DynamicObjectCollection paramEntry = paramObj.getDynamicObjectCollection("paramentry");
                    // RECPAY_RELATION gets four parameters; the UNIT_RELATION and
                    // BUSINESS_RELATION branch below repeats these four and adds srcOrg, filterOrg
                    // and acctBankObjReject.
                    this.addParamEntry(paramEntry, "orgCheckLeft", ResManager.loadKDString("本单组织", "RiskDiagItemEdit_9", "tmc-fcs-formplugin", new Object[0]));
                    this.addParamEntry(paramEntry, "orgCheckRight", ResManager.loadKDString("筛查对象交易对手", "RiskDiagItemEdit_21", "tmc-fcs-formplugin", new Object[0]));
                    this.addParamEntry(paramEntry, "acctBankSelfReject", ResManager.loadKDString("本单账号剔除", "RiskDiagItemEdit_23", "tmc-fcs-formplugin", new Object[0]));
                    this.addParamEntry(paramEntry, "relationShipField", ResManager.loadKDString("关联关系", "RiskDiagItemEdit_27", "tmc-fcs-formplugin", new Object[0]));
                }
            } else if (ScreenItemEnum.UNIT_RELATION.getValue().equals(screenItem) || ScreenItemEnum.BUSINESS_RELATION.getValue().equals(screenItem)) {
                TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "checkway", RiskCheckScopeEnum.OTHER.getValue());
                int row = this.getModel().getEntryCurrentRowIndex("filterentry");
                DynamicObject paramObj = this.getModel().getEntryEntity("filterentry").get(row);
                if (EmptyUtil.isNoEmpty(paramObj)) {
                    DynamicObjectCollection paramEntry = paramObj.getDynamicObjectCollection("paramentry");
                    this.addParamEntry(paramEntry, "orgCheckLeft", ResManager.loadKDString("本单组织", "RiskDiagItemEdit_9", "tmc-fcs-formplugin", new Object[0]));
                    this.addParamEntry(paramEntry, "orgCheckRight", ResManager.loadKDString("筛查对象交易对手", "RiskDiagItemEdit_21", "tmc-fcs-formplugin", new Object[0]));
                    // srcOrg reuses the resource key of orgCheckLeft above, so these two rows show
                    // the same label and differ only in their parameter code.
                    this.addParamEntry(paramEntry, "srcOrg", ResManager.loadKDString("本单组织", "RiskDiagItemEdit_9", "tmc-fcs-formplugin", new Object[0]));
                    this.addParamEntry(paramEntry, "filterOrg", ResManager.loadKDString("筛查对象组织", "RiskDiagItemEdit_17", "tmc-fcs-formplugin", new Object[0]));
                    this.addParamEntry(paramEntry, "acctBankSelfReject", ResManager.loadKDString("本单账号剔除", "RiskDiagItemEdit_23", "tmc-fcs-formplugin", new Object[0]));
                    this.addParamEntry(paramEntry, "acctBankObjReject", ResManager.loadKDString("筛查对象账号剔除", "RiskDiagItemEdit_24", "tmc-fcs-formplugin", new Object[0]));
                    this.addParamEntry(paramEntry, "relationShipField", ResManager.loadKDString("关联关系", "RiskDiagItemEdit_27", "tmc-fcs-formplugin", new Object[0]));
                }
            }
        } else {
            // Reached only for TRADE_FREQUENCY and TRADE_TIME; the list mirrors the TRADE_AMOUNT
            // one, with srcDate and colDate in place of srcAmount and colAmount.
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "checkway", RiskCheckScopeEnum.OTHER.getValue());
            int row = this.getModel().getEntryCurrentRowIndex("filterentry");
            DynamicObject paramObj = this.getModel().getEntryEntity("filterentry").get(row);
            if (EmptyUtil.isNoEmpty(paramObj)) {
                DynamicObjectCollection paramEntry = paramObj.getDynamicObjectCollection("paramentry");
                this.addParamEntry(paramEntry, "srcDate", ResManager.loadKDString("本单交易日期", "RiskDiagItemEdit_19", "tmc-fcs-formplugin", new Object[0]));
                this.addParamEntry(paramEntry, "srcOrg", ResManager.loadKDString("本单组织", "RiskDiagItemEdit_9", "tmc-fcs-formplugin", new Object[0]));
                this.addParamEntry(paramEntry, "srcAcctBank", ResManager.loadKDString("本单账户", "RiskDiagItemEdit_10", "tmc-fcs-formplugin", new Object[0]));
                this.addParamEntry(paramEntry, "colDate", ResManager.loadKDString("筛查对象交易日期", "RiskDiagItemEdit_20", "tmc-fcs-formplugin", new Object[0]));
                this.addParamEntry(paramEntry, "filterOrg", ResManager.loadKDString("筛查对象组织", "RiskDiagItemEdit_17", "tmc-fcs-formplugin", new Object[0]));
                this.addParamEntry(paramEntry, "filterAcctBank", ResManager.loadKDString("筛查对象账户", "RiskDiagItemEdit_18", "tmc-fcs-formplugin", new Object[0]));
                this.addParamEntry(paramEntry, "rejectAcctBank", ResManager.loadKDString("本单账号剔除", "RiskDiagItemEdit_23", "tmc-fcs-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Adds a new row to the given parameter collection and fills only the code and its label;
     * other columns such as parambill and paramfield keep their defaults for the user to fill.
     */
    private void addParamEntry(DynamicObjectCollection paramEntry, String param, String paramInfo) {
        DynamicObject addNew = paramEntry.addNew();
        addNew.set("param", param);
        addNew.set("paraminfo", paramInfo);
    }

    /**
     * Dispatches by control key and ignores sources that are not controls or keys not in the
     * switch. The paramfield key is passed on to become the close-callback action id, while the
     * other two helpers set their own key.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (evt.getSource() instanceof Control) {
            String key = ((Control) evt.getSource()).getKey();
            switch (key) {
                case "flconditionname":
                    this.showAppBillForm();
                    break;
                case "flobjscopname":
                    this.showObjectScopeForm();
                    break;
                case "paramfield":
                    this.showRowSelectFieldForm(key);
            }
        }
    }

    /**
     * Opens the condition editor over the fields of the header's application bill. It is seeded
     * with the condition JSON already stored in flcondition_tag of the current filter row, so
     * editing resumes from the saved expression.
     */
    private void showAppBillForm() {
        IDataModel model = this.getModel();
        int row = model.getEntryCurrentRowIndex("filterentry");
        DynamicObject dataEntity = model.getDataEntity();
        String value = (String) model.getValue("flcondition_tag", row);
        this.openFilter("flconditionname", dataEntity.getDynamicObject("appbill").getString("number"), value);
    }

    private void showObjectScopeForm() {
        // Opens the object-scope editor only when the mandatory check on flobject passes, because
        // the editor's fields come from that bill's entity.
        if (TmcViewInputHelper.checkMustInput(this.getView(), this.getModel(), false, new String[]{"flobject"})) {
            IDataModel model = this.getModel();
            int row = model.getEntryCurrentRowIndex("filterentry");
            String value = (String) model.getValue("flobjscope_tag", row);
            DynamicObject objBill = (DynamicObject) model.getValue("flobject", row);
            this.openFilter("flobjscopname", objBill.getString("number"), value);
        }
    }

    /**
     * 条件编辑界面
     */
    private void openFilter(String key, String billEntity, String conditionJson) {
        // Builds the bill's property tree with default options apart from the current entity,
        // serializes it to JSON, and passes it to fcs_ctrlcondition with the existing formula and
        // entity name. The close callback is keyed by the clicking control, so closedCallBack
        // knows which description and tag pair to write.
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(billEntity);
        PropTreeBuildOption option = new PropTreeBuildOption();
        option.setCurrentEntity(billEntity);
        //获取树节点
        TreeNode billTreeNode = FormTreeBuilder.buildDynamicPropertyTree(mainType, option);
        String fieldNodes = SerializationUtils.toJsonString(billTreeNode);

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fcs_ctrlcondition");
        showParameter.getCustomParams().put("formula", conditionJson);
        showParameter.getCustomParams().put("entitynumber", mainType.getName());
        showParameter.getCustomParams().put("treenodes", fieldNodes);
        showParameter.setCloseCallBack(new CloseCallBack(this, key));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }


    /**
     * Opens the field picker for the current parameter row, addressed by the current filter row
     * and the current row of its paramentry; the listed fields come from the bill chosen in that
     * row's parambill.
     */
    private void showRowSelectFieldForm(String key) {
        IDataModel model = this.getModel();
        int row = this.getModel().getEntryCurrentRowIndex("filterentry");
        int subRow = this.getModel().getEntryCurrentRowIndex("paramentry");
        Object paramBill = model.getValue("parambill", subRow, row);
        // Without a parameter bill there is no entity to list fields from, so a tip is shown and
        // nothing opens.
        if (EmptyUtil.isEmpty(paramBill)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择应用单据。", "RiskDiagItemEdit_0", "tmc-fcs-formplugin", new Object[0]));
        } else {
            DynamicObject paramObj = model.getEntryEntity("filterentry").get(row).getDynamicObjectCollection("paramentry").get(subRow);
            String entityType = paramObj.getDynamicObject("parambill").getString("number");
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("botp_selectfield");
            MainEntityType sourceMainType = EntityMetadataCache.getDataEntityType(entityType);
            PropTreeBuildOption option = new PropTreeBuildOption();
            option.setCurrentEntity(entityType);
            // Includes child entities, drops base-data primary keys, keeps only physical fields,
            // and prefixes entry fields with their entry key.
            option.setIncludeChildEntity(true);
            option.setIncludeBDPropPK(false);
            option.setOnlyPhysicsField(true);
            option.setIncludeEntryEntityAsKeyPrefix(true);
            //获取树节点
            TreeNode treeNode = FormTreeBuilder.buildDynamicPropertyTree(sourceMainType, option);
            // If the root node has no children, the bill offers no selectable field, so a tip
            // replaces the picker.
            if (CollectionUtils.isEmpty(treeNode.getChildren())) {
                this.getView().showTipNotification(ResManager.loadKDString("当前单据无可选择字段。", "RiskDiagItemEdit_1", "tmc-fcs-formplugin", new Object[0]));
            } else {
                String toJson = SerializationUtils.toJsonString(treeNode);
                showParameter.getCustomParams().put("treenodes", toJson);
                showParameter.setCloseCallBack(new CloseCallBack(this, key));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(showParameter);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData changeData = e.getChangeSet()[0];
        String name = e.getProperty().getName();
        IDataModel model = this.getModel();
        // Changing the check scope deletes every filter row, and with them their parameter rows
        // and stored expressions, then leaves exactly one new row. For example, switching to
        // CONTENT leaves one row whose flobject equals the header's appbill.
        if ("checkway".equals(name)) {
            model.deleteEntryData("filterentry");
            Object newValue = changeData.getNewValue();
            model.batchCreateNewEntryRow("filterentry", 1);
            if (RiskCheckScopeEnum.CONTENT.getValue().equals(newValue)) {
                model.setValue("flobject", model.getValue("appbill"), 0);
            }
        } else if ("parambill".equals(name)) {
            int row = model.getEntryCurrentRowIndex("filterentry");
            int subRow = this.getModel().getEntryCurrentRowIndex("paramentry");
            model.setValue("paramfield", null, subRow, row);
            this.getView().updateView("parambill", subRow, row);
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        Object returnData = e.getReturnData();
        // Null return data is ignored, so no field is written.
        if (Objects.nonNull(returnData)) {
            String actionId = e.getActionId();
            IDataModel model = this.getModel();
            if ("paramfield".equals(actionId)) {
                int row = this.getModel().getEntryCurrentRowIndex("filterentry");
                int subRow = this.getModel().getEntryCurrentRowIndex("paramentry");
                // Blank results are skipped; when the result holds comma-separated keys, only the
                // first is kept, so "a,b" writes a.
                if (EmptyUtil.isNotBlank(returnData.toString())) {
                    String[] split = StringUtils.split(returnData.toString(), ",");
                    model.setValue("paramfield", split[0], subRow, row);
                }
            } else if ("flconditionname".equals(actionId)) {
                // Both expression editors share one writer and differ only in which description
                // and tag fields receive the result.
                this.setFilterEntryExpression("flconditionname", "flcondition_tag", e);
            } else if ("flobjscopname".equals(actionId)) {
                this.setFilterEntryExpression("flobjscopname", "flobjscope_tag", e);
            }
        }
    }

    /**
     * Parses the returned condition JSON and stores it in the tag field of the current filter row,
     * where the next opening of the editor reads it back. Its readable translation from exprTran
     * goes to the description field. Blank results change nothing.
     */
    private void setFilterEntryExpression(String descKey, String tagKey, ClosedCallBackEvent evt) {
        IDataModel model = this.getModel();
        int row = this.getModel().getEntryCurrentRowIndex("filterentry");
        String condition = Optional.ofNullable(evt.getReturnData()).map(Objects::toString).orElse(null);
        if (StringUtils.isNotBlank(condition)) {
            CRCondition filterObj = SerializationUtils.fromJsonString(condition, CRCondition.class);
            model.setValue(tagKey, condition, row);
            // The description stays empty when exprTran is only whitespace.
            String desp = "";
            if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(filterObj.getExprTran().trim())) {
                desp = filterObj.getExprTran();
            }
            // Caps the description at MAX_FILTER_DESC characters, so a 620-character translation
            // keeps its first 500.
            if (desp.length() > MAX_FILTER_DESC) {
                desp = desp.substring(0, MAX_FILTER_DESC);
            }
            model.setValue(descKey, desp);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // A null operation result counts as failure; other operations and failed saves leave the
        // form open.
        boolean isSuccess = null != args.getOperationResult() && args.getOperationResult().isSuccess();

        //保存成功后自动关闭页面，并返回创建的id给父页面
        if (isSuccess && "save".equals(args.getOperateKey())) {
            IDataModel model = this.getModel();
            Object dataId = model.getDataEntity().get("id");
            this.getView().returnDataToParent(dataId);
            this.getView().close();
        }
    }
}
