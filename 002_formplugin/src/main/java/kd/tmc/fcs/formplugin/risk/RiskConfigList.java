/*
 * Adds a connection test to the risk configuration list: the tbl_test button posts an empty JSON
 * body to the risk server's echo path and reports success or failure.
 */
package kd.tmc.fcs.formplugin.risk;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.ItemClickEvent;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;
import kd.tmc.fbp.service.ebservice.http.HttpHelper;
import kd.tmc.fcs.common.helper.RiskServiceHelper;

/**
 * 风控配置列表插件
 */
public class RiskConfigList extends AbstractTmcListPlugin {
    private static final String TBL_TEST = "tbl_test";

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (TBL_TEST.equals(itemKey)) {
            try {
                String url = RiskServiceHelper.getRiskServerPath() + "/echo";
                // 用post真实调用一次echo接口测试连接
                HttpHelper.doPost(url,"{}",5000);
                this.getView().showSuccessNotification(ResManager.loadKDString("连接成功。", "RiskConfigList_0", "tmc-fcs-formplugin"));
            } catch (Exception e) {
                this.getView().showTipNotification(ResManager.loadKDString("连接失败。", "RiskConfigList_1", "tmc-fcs-formplugin"));
            }
        }
    }
}
