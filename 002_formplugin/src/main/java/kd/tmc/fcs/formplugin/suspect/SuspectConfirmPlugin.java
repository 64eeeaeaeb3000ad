/*
 * Lists the unconfirmed "landing" suspected-duplicate records (fcs_suspectbill) for the bills
 * passed in the "billid" show parameter, and sends the user's decision back to the parent view.
 * The same filter is applied when the list is set up and before binding. afterBindData caches the
 * ids of all matching records in the page cache, and both the confirm check and executeOperate
 * read that cache. Confirm requires that all suspect records of each selected bill are selected,
 * calls the fcs suspectRepeatService to write back, and returns data with "operate" = "confirm".
 * The page-cache key "operate" tells beforeClosed whether to return every bill as unconfirmed
 * instead. The bill-number and entry hyperlinks open related bills.
 */
package kd.tmc.fcs.formplugin.suspect;

import com.alibaba.fastjson.JSONArray;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.EntryHyperLinkClickEvent;
import kd.bos.form.events.EntryHyperLinkClickListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.common.enums.SuspectCtrlTypeEnum;

/**
 * <h1>疑似重复单据确认插件</h1>
 */
public class SuspectConfirmPlugin extends AbstractSuspectListPlugin implements HyperLinkClickListener, EntryHyperLinkClickListener {

    private static final Log logger = LogFactory.getLog(SuspectConfirmPlugin.class);

    @Override
    public void initialize() {
        super.initialize();
        BillList billList = this.getControl("billlistap");
        billList.addHyperClickListener(this);
        billList.addEntryHyperLinkClickListener(this);
        // The filter is built once and captured by the lambda, so every later filter request on
        // the list reuses the billid set read from the show parameters at initialization.
        QFilter qFilter = getQFilter();
        billList.addSetFilterListener(setFilterEvent -> {
            setFilterEvent.getQFilters().add(qFilter);
        });
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        BillList billList = this.getControl("billlistap");
        QFilter qFilter = getQFilter();
        // Also adds the filter to the current filter parameter and reloads, so the first load is
        // already limited to the requested bills.
        billList.getFilterParameter().getQFilters().add(qFilter);
        billList.refreshData();
    }

    /**
     * 控制过滤确认的单据
     * @return
     */
    private QFilter getQFilter() {
        JSONArray billIds = (JSONArray) this.getView().getFormShowParameter().getCustomParam("billid");
        // Without a "billid" parameter the 1 = 1 filter leaves the list unrestricted, and
        // afterBindData then caches every suspect record id.
        if (billIds != null) {
            QFilter qFilter = new QFilter("billid", QCP.in, billIds);
            qFilter.and("ctrltype", QCP.equals, SuspectCtrlTypeEnum.LANDING.getValue());
            qFilter.and("confirm", QCP.equals, false);
            return qFilter;
        }
        return QFilter.of("1 = 1");
    }


    /**
     * 单据字段超链接点击事件
     * @param evt
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Other hyperlink fields are ignored here.
        if ("billno".equals(evt.getFieldName())) {
            this.showDestBill();
        }
    }

    /**
     * 缓存所有的疑似重复数据
     */
    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);
        QFilter qFilter = this.getQFilter();
        // Uses the same filter as the list, so the cache holds every record the list can show, not
        // only the current page; it is stored as JSON for beforeDoOperation and executeOperate.
        List<Object> allSuspectBills = QueryServiceHelper.query("fcs_suspectbill",
                "id", qFilter.toArray()).stream().map(s -> s.get("id")).collect(Collectors.toList());
        this.getView().getPageCache().put("allSuspectBills", SerializationUtils.toJsonString(allSuspectBills));
    }

    /**
     * 操作前校验
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        FormOperate formOperate = (FormOperate) args.getSource();
        // Only the "confirm" and "close" operation keys are handled; other operations pass through
        // without changes.
        if ("confirm".equals(formOperate.getOperateKey())) {
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            Map<String, Object> returnData = new HashMap<>(16);
            returnData.put("operate", "confirm");
            if(selectedRows == null || selectedRows.size() == 0){
                this.getView().showTipNotification(ResManager.loadKDString("请先勾选疑似重复记录后再操作。", "SuspectBillListPlugin_3", "tmc-fcs-formplugin"));
                args.setCancel(true);
                return;
            }

            // 所有疑似单据信息
            List<Object> allSuspectBills = SerializationUtils.fromJsonStringToList(this.getView().getPageCache().get("allSuspectBills"), Object.class);
            // 选中的疑似单据信息
            List<Object> selectedBillIds = billList.getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
            logger.info("疑似重复确认选中id:" + selectedBillIds.toString());
            // The cached list itself is reduced to the ids that were not selected, e.g. cached [1,
            // 2, 3] with [2] selected leaves [1, 3].
            List<Object> notSelectedBillIds = allSuspectBills;
            notSelectedBillIds.removeAll(selectedBillIds);

            // 再次查询数据，校验选中数据与数据库是否一致
            DynamicObjectCollection query = QueryServiceHelper.query("fcs_suspectbill", "id,billid,billentity.number", new QFilter[]{
                    new QFilter("id", QCP.in, selectedBillIds)
            });
            DynamicObject[] confirmSuspectBills = query.toArray(new DynamicObject[0]);
            logger.info("查出的确认疑似重复数据：" + Arrays.toString(confirmSuspectBills));
            // Each distinct selected id must still exist; e.g. three selected rows with one
            // deleted meanwhile return two rows, so the selection is cleared, the list reloads and
            // the operation is cancelled.
            if (EmptyUtil.isEmpty(confirmSuspectBills) || confirmSuspectBills.length != new HashSet<>(selectedBillIds).size() ){
                this.getView().showTipNotification(ResManager.loadKDString("选中数据和数据库数据不一致，请重新选择。", "SuspectBillListPlugin_4", "tmc-fcs-formplugin"));
                billList.getSelectedRows().clear();
                billList.refreshData();
                args.setCancel(true);
                return;
            }

            // One bill can have several suspect records, so the bill ids are collected into a set.
            Set<Long> confirmBilllIds = Arrays.stream(confirmSuspectBills).map(s -> s.getLong("billid")).collect(Collectors.toSet());

            Set<Long> notConfirmBilllIds = new HashSet<>(10);
            if (notSelectedBillIds.size() > 0) {
               DynamicObjectCollection queryCollection = QueryServiceHelper.query("fcs_suspectbill", "id,billid,billentity.number", new QFilter[]{
                       new QFilter("id", QCP.in, notSelectedBillIds)
               });
               DynamicObject[] notConfirmSuspectBills = queryCollection.toArray(new DynamicObject[0]);
               notConfirmBilllIds = Arrays.stream(notConfirmSuspectBills).map(s -> s.getLong("billid")).collect(Collectors.toSet());
               Set<Long> repeatIds = new HashSet<>(confirmBilllIds);
               // Example: bill 100 has suspect records 1 and 2; selecting only 1 leaves 2
               // unselected with billid 100, the intersection is {100} and confirmation is
               // refused, so each bill's records must be confirmed together.
               repeatIds.retainAll(notConfirmBilllIds);
               if (repeatIds.size() > 0) {
                   this.getView().showTipNotification(ResManager.loadKDString("存在没有全部确认的疑似重复单据记录，请全部确认。", "SuspectConfirmPlugin_1", "tmc-fcs-formplugin"));
                   args.setCancel(true);
                   return;
               }
            }

            returnData.put("executeOperate", this.getView().getFormShowParameter().getCustomParam("executeOperate"));
            // The entity number comes from the first record only and is both returned and used as
            // the only key of writeBackIds.
            String entityNumber = confirmSuspectBills[0].getString("billentity.number");
            returnData.put("billentity", entityNumber);
            // The bill ids of the unselected records are returned as still unconfirmed.
            returnData.put("notConfirmBilllIds",notConfirmBilllIds);
            logger.info("返回的疑似重复data：" + returnData.toString());
            Map<String, Set<Long>> writeBackIds = new HashMap<>(4);
            writeBackIds.put(entityNumber, confirmBilllIds);
            // Receives the selected suspect record ids, the entity-to-bill-ids map and the flag
            // "1".
            DispatchServiceHelper.invokeBizService("tmc", "fcs",
                    "suspectRepeatService", "updateSuspectRepeatInfo", new Object[]{selectedBillIds, writeBackIds, "1"});
            this.getView().returnDataToParent(SerializationUtils.toJsonString(returnData));
            // Marks the page so beforeClosed does not replace this return data with the
            // all-unconfirmed data from executeOperate.
            this.getView().getPageCache().put("operate", "confirm");
        } else if ("close".equals(formOperate.getOperateKey())) {
            // Any value other than "confirm" makes beforeClosed call executeOperate.
            this.getView().getPageCache().put("operate", "close");
            this.getView().close();
        }
    }

    /**
     * 回传数据至其它操作处理
     */
    private void executeOperate() {
        // Re-queries all cached suspect records and returns all their bill ids as unconfirmed. The
        // data has no "operate" key, so the workflow close callback does not resume submission.
        Map<String, Object> returnData = new HashMap<>(16);
        List<Object> allSuspectBills = SerializationUtils.fromJsonStringToList(this.getView().getPageCache().get("allSuspectBills"), Object.class);
        DynamicObjectCollection query = QueryServiceHelper.query("fcs_suspectbill", "id,billid,billentity.number", new QFilter[]{
                new QFilter("id", QCP.in, allSuspectBills)
        });
        DynamicObject[] allSuspectBillsObj = query.toArray(new DynamicObject[0]);
        Set<Long> allBilllIds = Arrays.stream(allSuspectBillsObj).map(s -> s.getLong("billid")).collect(Collectors.toSet());
        returnData.put("executeOperate", this.getView().getFormShowParameter().getCustomParam("executeOperate"));
        // With no records found the entity number is returned as null.
        String entityNumber = allSuspectBillsObj.length > 0 ? allSuspectBillsObj[0].getString("billentity.number") : null;
        returnData.put("billentity", entityNumber);
        returnData.put("notConfirmBilllIds",allBilllIds);
        this.getView().returnDataToParent(SerializationUtils.toJsonString(returnData));
    }

    /**
     * 如果没确认就关闭执行executeOperate
     * @param e
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e){
        super.beforeClosed(e);
        String operate = this.getView().getPageCache().get("operate");
        // Also true when "operate" was never set, e.g. the window was closed without using either
        // operation.
        if (!"confirm".equals(operate)) {
            this.executeOperate();
        }
    }

    @Override
    public void hyperLinkClick(EntryHyperLinkClickEvent evt) {
        // The row key is the suspect record id and the entry key picks its suspect entry. The
        // entry's suspect bill opens read-only in a new tab, and nothing opens when the record or
        // entry is not found.
        long billPK = Long.parseLong(evt.getPk().toString());
        Object entryPk = evt.getEntryPk();
        QFilter qFilter = new QFilter("id", QCP.equals, billPK);

        DynamicObject[] fcs_suspectbills = BusinessDataServiceHelper.load("fcs_suspectbill", "id,suspectentry,suspectentry.suspectbillno,suspectentry.suspectbillid,suspectentry.suspectbillentity", new QFilter[]{qFilter});
        if (!EmptyUtil.isEmpty(fcs_suspectbills)) {
            DynamicObjectCollection suspectentry = fcs_suspectbills[0].getDynamicObjectCollection("suspectentry");
            List<DynamicObject> selectedEntry = suspectentry.stream().filter(e -> entryPk.equals(e.getPkValue())).collect(Collectors.toList());
            if (!EmptyUtil.isEmpty(selectedEntry)) {
                BillShowParameter parameter = new BillShowParameter();
                parameter.setStatus(OperationStatus.VIEW);
                parameter.setPkId(selectedEntry.get(0).getLong("suspectbillid"));
                parameter.setFormId(selectedEntry.get(0).getDynamicObject("suspectbillentity").getString("number"));
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(parameter);
            }
        }
    }

}
