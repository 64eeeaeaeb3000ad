/*
 * Edit form for screening dimensions: a card entry "entry" of types, each holding a grid
 * "subentry" of screen items. The header fields "temptypename" and "tempsuccessres" mirror the
 * current card row. setTempTypeName copies the row into them after binding and on row clicks, and
 * propertyChanged writes edits back. Clicking a "screensettingdesc" cell opens the
 * "fcs_riskdiagitem" form, and its close callback stores the returned id in "screensetting".
 * Changing a screen item clears that id and queues it in the page cache, and a successful save
 * deletes the queued records. Clicking "conditiondesc" opens a modal condition editor built from
 * the selected bill entity's property tree.
 */
package kd.tmc.fcs.formplugin.risk;

import java.util.Arrays;
import java.util.EventObject;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.tmc.fbp.common.helper.ExpressionFromHelper;
import kd.tmc.fbp.common.helper.TmcFormHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @description ：排查维度编辑页面插件
 */


public class RiskScreenEdit extends AbstractBasePlugIn implements CellClickListener, RowClickEventListener {

    /**
     * Key of the card-row panel; clicking it reloads the header proxy fields from the current card
     * row.
     */
    private static final String CARDENTRYROWAP = "cardentryrowap";
    private static final String TODEL_ITEM = "todel_item";//待删除的排查项ID

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Cell clicks on the item grid open the diagnosis-item form; see cellClick.
        EntryGrid gridControl = this.getControl("subentry");
        gridControl.addCellClickListener(this);

        this.addClickListeners(new String[]{CARDENTRYROWAP,"conditiondesc"});

        CardEntry typeNameEntry = this.getControl("entry");
        typeNameEntry.addRowClickListener(this);

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.setTempTypeName();
    }

    private void setTempTypeName() {
        IDataModel model = this.getModel();
        // Reads the current card row; the helper fills the proxy fields rather than
        // model.setValue, and propertyChanged copies user edits of them back to this row.
        int rowEntry = model.getEntryCurrentRowIndex("entry");
        Object typeName = model.getValue("typename", rowEntry);
        TmcViewInputHelper.setValWithoutDataChanged(model, "temptypename", typeName);
        TmcViewInputHelper.setValWithoutDataChanged(model, "tempsuccessres", model.getValue("successres", rowEntry));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first change of the change set is read; the new value is copied into the row or
        // used to decide clearing.
        ChangeData changeData =  e.getChangeSet()[0];
        String name = e.getProperty().getName();
        IDataModel model = this.getModel();
        int row = model.getEntryCurrentRowIndex("entry");
        switch (name) {
            case "temptypename":
                // With no current card row, the index is negative and the edit is not copied into
                // any row.
                if (row >= 0) {
                    model.setValue("typename",changeData.getNewValue(), row);
                }
                break;
            case "tempsuccessres":
                if (row >= 0) {
                    model.setValue("successres", changeData.getNewValue(), row);
                }
                break;
            case "billentity":
                // A new bill entity makes existing screen items invalid, so all card rows are
                // removed and one blank row is added for input.
                model.deleteEntryData("entry");//清空所选单据对应的排查项
                model.batchCreateNewEntryRow("entry",1);
                break;
            case "screenitem":
                //排查项值发生变化，删除上次选中的值。
                int rowEntry = model.getEntryCurrentRowIndex("entry");
                int rowSubEntry = model.getEntryCurrentRowIndex("subentry");
                // The linked diagnosis-item id is read from the current grid row inside the
                // current card row, before the field is reset to 0.
                Object screenId = model.getValue("screensetting", rowSubEntry, rowEntry);
                if (EmptyUtil.isNoEmpty(screenId)) {
                    model.setValue("screensetting",0L, rowSubEntry, rowEntry);

                    IPageCache pageCache = this.getPageCache();
                    String toDelItems = pageCache.get(TODEL_ITEM);
                    // Ids build up comma-joined, e.g. "101" plus 205 gives "101,205"; the record
                    // is deleted only after the next successful save.
                    toDelItems = EmptyUtil.isNotBlank(toDelItems) ? toDelItems + "," + screenId : screenId.toString();
                    pageCache.put(TODEL_ITEM,toDelItems);
                }
                break;
            case "conditiondesc":
                // Clearing the description also clears the stored condition and its JSON tag, both
                // header fields.
                if(EmptyUtil.isEmpty(changeData.getNewValue())){
                    model.setValue("condition",null);
                    model.setValue("condition_tag",null);
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (evt.getSource() instanceof Control) {
            String key = ((Control) evt.getSource()).getKey();
            // A click on the card-row panel resyncs the header, while a click on "conditiondesc"
            // opens the condition editor.
            if (CARDENTRYROWAP.equals(key)) {
                this.setTempTypeName();
            }else if("conditiondesc".equals(key)){
                this.showStartConditionForm();
            }
        }
    }
    private void showStartConditionForm() {
        // A bill entity must be chosen first, because the editor's field tree is built from it.
        if(TmcViewInputHelper.checkMustInput(this.getView(), this.getModel(),false,"billentity")){
            IDataModel model =this.getModel();
            // "condition_tag" holds the condition JSON, passed to the editor as "formula" so it
            // opens with the current condition.
            String value = (String)model.getValue("condition_tag");
            DynamicObject objBill =(DynamicObject)model.getValue("billentity");
            openFilter(objBill.getString("number"), value);
        }
    }
    private void openFilter(String billEntity, String conditionJson) {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(billEntity);
        PropTreeBuildOption option = new PropTreeBuildOption();
        option.setCurrentEntity(billEntity);
        // The property tree of the bill entity's metadata is serialized to JSON and passed as
        // "treenodes" for the editor to offer fields.
        TreeNode billTreeNode = FormTreeBuilder.buildDynamicPropertyTree(mainType, option);
        String fieldNodes = SerializationUtils.toJsonString(billTreeNode);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fcs_ctrlcondition");
        showParameter.getCustomParams().put("formula",conditionJson);
        showParameter.getCustomParams().put("entitynumber",mainType.getName());
        showParameter.getCustomParams().put("treenodes",fieldNodes);
        // The callback key "conditiondesc" routes the editor's result to ExpressionFromHelper in
        // closedCallBack.
        showParameter.setCloseCallBack(new CloseCallBack(this,"conditiondesc"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        // A diagnosis-item form closed without return data leaves "screensetting" unchanged.
        if ("screensettingdesc".equals(actionId) && EmptyUtil.isNoEmpty(returnData)) {
            IDataModel model =  this.getModel();
            int row = model.getEntryCurrentRowIndex("entry");
            int subRow = this.getModel().getEntryCurrentRowIndex("subentry");
            // The returned id goes into the grid row that was current when the form opened,
            // assuming selection has not moved.
            model.setValue("screensetting",returnData, subRow, row);
        }else if("conditiondesc".equals(actionId)){
            ExpressionFromHelper.dealCallbackOfCloseForm(event,"conditiondesc","condition_tag",this);
        }
    }

    @Override
    public void cellClick(CellClickEvent event) {
        String fieldKey = event.getFieldKey();
        if ("screensettingdesc".equals(fieldKey)) {
            this.showDiagnosisItemForm();
        }
    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }

    private void showDiagnosisItemForm() {
        IDataModel model = this.getModel();
        int rowEntry = model.getEntryCurrentRowIndex("entry");
        int rowSubEntry = model.getEntryCurrentRowIndex("subentry");
        String screenItem = (String) model.getValue("screenitem", rowSubEntry, rowEntry);
        IFormView view = this.getView();
        // A screen item value is required first; a tip is shown and nothing opens when it is
        // blank.
        if (EmptyUtil.isBlank(screenItem)) {
            view.showTipNotification(ResManager.loadKDString("筛查项值不能为空。","RiskScreenEdit_0","tmc-fcs-formplugin"));
            return;
        }
        if (TmcViewInputHelper.checkMustInput(view, model, false, "billentity")) {
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId("fcs_riskdiagitem");
            parameter.setAppId(TmcFormHelper.getAppId("fcs_riskdiagitem"));
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            // The bill entity number is read from the data entity after checkMustInput ensured it
            // is set.
            String appBill = model.getDataEntity().getDynamicObject("billentity").getString("number");
            Object screenSetting = model.getValue("screensetting", rowSubEntry, rowEntry);
            // An existing linked record is opened by its primary key; otherwise a new one is
            // started with the bill number and screen item as parameters.
            if (EmptyUtil.isNoEmpty(screenSetting)) {
                parameter.setPkId(screenSetting);
            } else {
                parameter.setCustomParam("appbill", appBill);
                parameter.setCustomParam("screenitem", screenItem);
            }
            parameter.setCloseCallBack(new CloseCallBack(this, "screensettingdesc"));
            this.getView().showForm(parameter);
        }

    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        Object source = evt.getSource();
        if (source instanceof CardEntry) {
            CardEntry cardEntry = (CardEntry) source;
            String entryKey = cardEntry.getEntryKey();
            // Only row clicks on the "entry" card resync the header fields.
            if ("entry".equals(entryKey)) {
                this.setTempTypeName();
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Deletion runs only after a successful "save", so items changed but never saved are kept.
        if (Objects.nonNull(args.getOperationResult()) && args.getOperationResult().isSuccess()) {
            if ("save".equals(args.getOperateKey())) {
                //对保存成功的进行删除操作
                IPageCache pageCache = this.getPageCache();
                String toDelItems = pageCache.get(TODEL_ITEM);
                if (EmptyUtil.isNotBlank(toDelItems)) {
                    // StringUtils.split drops empty tokens and the Set removes duplicates, e.g.
                    // "101,205,101" becomes {101, 205}.
                    Set<Long> delList = Arrays.stream(StringUtils.split(toDelItems, ",")).map(Long::valueOf).collect(Collectors.toSet());
                    DeleteServiceHelper.delete("fcs_riskdiagitem", new QFilter("id", "in", delList).toArray());
                }
            }

        }

    }
}
