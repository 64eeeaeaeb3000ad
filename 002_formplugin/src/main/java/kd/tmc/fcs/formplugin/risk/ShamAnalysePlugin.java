/*
 * Opens a screening form for one error data record. On new data it reads the record id from the
 * "id" custom parameter, loads that row from fcs_errordata and copies its fields into the model
 * through the helper that sets values without data-change handling. On confirm it cancels the
 * operation while the result still holds the suspect trade value, so the user must choose a
 * definite result first.
 */
package kd.tmc.fcs.formplugin.risk;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fcs.common.enums.RiskResultEnum;

/**
 * Module			:TMC - 错误数据查询
 */

public class ShamAnalysePlugin extends AbstractBillPlugIn {


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The caller must pass the record id as custom parameter "id"; the cast requires it to be
        // a Long.
        Long errorDataId = (Long) this.getView().getFormShowParameter().getCustomParam("id");
        // Aliases such as "datatype.id as datatype" and "account.bankaccountnumber as account" let
        // the reference ids and the account number be read below by plain names matching the model
        // fields.
        final String selectFields = "id,datatype.id as datatype,biztime,billno,company.id as company,account.bankaccountnumber as account,"
                + "counterparty,oppunit,debitamount,creditamount,description,paybank,result,oppbank";
        QFilter qFilter = new QFilter("id", "=", errorDataId);
        DynamicObjectCollection errorDatas = QueryServiceHelper.query("fcs_errordata", selectFields, qFilter.toArray());
        // The record must exist. With no matching row the collection is empty and get(0) fails
        // before any field is set.
        DynamicObject errorData = errorDatas.get(0);
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "id", errorDataId);
        // The query also selects result, but result is never copied here, so the screening result
        // starts from the form's own value.
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "billno", errorData.get("billno"));
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "datatype", errorData.get("datatype"));
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "biztime", errorData.get("biztime"));
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "debitamount", errorData.get("debitamount"));
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "creditamount", errorData.get("creditamount"));
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "description", errorData.get("description"));
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "company", errorData.get("company"));
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "account", errorData.get("account"));
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "paybank", errorData.get("paybank"));
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "counterparty", errorData.get("counterparty"));
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "oppunit", errorData.get("oppunit"));
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "oppbank", errorData.get("oppbank"));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        // Read for every operation, but used only for confirm.
        String result = (String) this.getModel().getValue("result");
        if ("confirm".equals(key)) {
            // Any result other than the suspect trade value passes, including null, since equals
            // is called on the enum's value.
            if (RiskResultEnum.SUSPECT_TRADE.getValue().equals(result)) {
                this.getView().showTipNotification(ResManager.loadKDString("请确定筛查结果。", "ShamAnalysePlugin_0", "tmc-fcs-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }
}
