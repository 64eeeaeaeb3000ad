/*
 * Drives the risk trade warning setting form. After data binding, and whenever the bill entity
 * changes, it fills the warn operation combo from the chosen bill's number. Ticking smart insight
 * or data analysis makes that option's setting field mandatory; unticking it drops the mark and
 * clears the field. On save, validSave reads the same flags and cancels the operation if an
 * enabled option lacks its setting or if neither option is on.
 */
package kd.tmc.fcs.formplugin.risk;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.common.helper.BillOperationHelper;
import kd.tmc.fcs.common.property.OpreatTypeProp;

public class RiskTradeWarnEdit extends AbstractFormPlugin {


    @Override
    public void afterBindData(EventObject e) {
        this.setWarnOperationComboItem();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        IFormView view = this.getView();
        String propkey = e.getProperty().getName();
        // 单据
        if ("billentity".equals(propkey)) {
            this.setWarnOperationComboItem();
            // The old operation may not belong to the newly chosen bill, so the selection is
            // cleared after the combo items are reloaded.
            model.setValue("warnop", null);
        } else if ("smartinsight".equals(propkey)) {// 智能洞察
            if (dataEntity.getBoolean("smartinsight")) {
                TmcViewInputHelper.registerMustInput(view, true, "smartsetting");
            } else {
                TmcViewInputHelper.registerMustInput(view, false, "smartsetting");
                // Clearing the value when the option is turned off keeps a leftover setting from
                // being saved with a disabled option.
                model.setValue("smartsetting", null);
            }
        } else if ("dataanalysis".equals(propkey)) {// 大数据分析
            if (dataEntity.getBoolean("dataanalysis")) {
                TmcViewInputHelper.registerMustInput(view, true, "riskscreening");
            } else {
                TmcViewInputHelper.registerMustInput(view, false, "riskscreening");
                model.setValue("riskscreening", null);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // 保存
        if ("save".equals(operateKey)) {
            this.validSave(args);
        }
    }

    /**
     * Does nothing when no bill entity is chosen, so the combo keeps its current items. The bill's
     * number decides which operations are listed.
     */
    private void setWarnOperationComboItem() {
        DynamicObject billEntity = (DynamicObject) this.getModel().getValue("billentity");
        if (EmptyUtil.isNoEmpty(billEntity)) {
            BillOperationHelper.setOperateComboItem(this.getView(), billEntity.getString("number"), OpreatTypeProp.RISK_TRADE_WARN_LIST, "warnop");
        }
    }

    /**
     * Each check can only set cancel to true and none resets it, so any failing check blocks the
     * save. Example: with smartinsight on and smartsetting empty, checkMustInput returns false and
     * the save is cancelled, even though the at-least-one rule passes.
     */
    private void validSave(BeforeDoOperationEventArgs args) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        DynamicObject dataEntity = model.getDataEntity();
        boolean isSmart = dataEntity.getBoolean("smartinsight");
        boolean isDataAnal = dataEntity.getBoolean("dataanalysis");
        if (isSmart) {// 校验必录项
            if (!TmcViewInputHelper.checkMustInput(view, model, false, "smartsetting"))
                args.setCancel(true);
        }
        if (isDataAnal) {
            if (!TmcViewInputHelper.checkMustInput(view, model, false, "riskscreening"))
                args.setCancel(true);
        }
        // 必须开启一个
        if (!isSmart && !isDataAnal) {
            // Shown only when both options are off. The message is loaded by resource key, so the
            // displayed text follows the key.
            view.showTipNotification(ResManager.loadKDString("“智能洞察”、“大数据分析”必须开启一个以上。", "RiskTradeWarnEdit_0", "tmc-fcs-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }


}
