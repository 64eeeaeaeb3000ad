/*
 * List plugin for strategy execution bill logs. It swaps in a data provider that fills a
 * display-only execution summary on each loaded page of rows. It also turns the viewdetail
 * operation into opening the screening log list, limited to the batches recorded on the focused
 * log.
 */
package kd.tmc.fcs.formplugin.risk;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 风控策略执行日志列表 插件
 */
public class RiskBillLogList extends AbstractListPlugin {
    /**
     * Operation key intercepted in beforeDoOperation.
     */
    public static final String VIEWDETAIL = "viewdetail";

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // Only the rows of the requested page are touched, so the summary is computed at
                // each page load rather than stored.
                DynamicObjectCollection dataCollection = super.getData(start, limit);
                // execinfo gets the localized text filled with execnum, successnum and failnum,
                // e.g. 5, 4 and 1 read as 5 items screened, 4 succeeded, 1 failed.
                dataCollection.forEach(t ->
                        t.set("execinfo", String.format(ResManager.loadKDString("筛查项%1$d条，成功%2$d条，失败%3$d条", "RiskBillLogList_0", "tmc-fcs-formplugin"), t.getInt("execnum"), t.getInt("successnum"), t.getInt("failnum")))
                );
                return dataCollection;
            }
        });
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        if (RiskBillLogList.VIEWDETAIL.equals(operateKey)) {
            // The standard operation is cancelled so only this custom detail view runs.
            args.setCancel(true);
            BillList billList = this.getControl("billlistap");
            Long id = (Long) billList.getFocusRowPkId();
            DynamicObject billLog = QueryServiceHelper.queryOne("fcs_riskbill_log", "batchid,billno", new QFilter("id", "=", id).toArray());
            // A missing log row and an empty batchid both end in the tip below.
            String batchIds = billLog == null ? null : billLog.getString("batchid");
            // 没有筛查项可执行
            if (EmptyUtil.isBlank(batchIds)) {
                this.getView().showTipNotification(ResManager.loadKDString("没有筛查项执行。", "RiskBillLogList_1", "tmc-fcs-formplugin"));
                return;
            }
            // batchid holds comma-separated ids, e.g. "11,12" gives [11, 12]. Blank pieces are
            // filtered out before parsing.
            List<Long> batchIdList  = Arrays.stream(org.apache.commons.lang3.StringUtils.split(batchIds, ","))
                    .filter(StringUtils::isNotBlank)
                    .map(Long::parseLong)
                    .collect(Collectors.toList());

            ListShowParameter parameter = new ListShowParameter();
            parameter.setBillFormId("fcs_riskscreen_log");
            parameter.setFormId("bos_list");
            // Opens as a new tab in the main sub-tab area.
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.getOpenStyle().setTargetKey("_submaintab_");
            List<QFilter> qFilters = parameter.getListFilterParameter().getQFilters();
            qFilters.add(new QFilter("id","in",batchIdList));
            // The log's bill number is passed to the opened list as a custom parameter.
            parameter.setCustomParam("billno",billLog.getString("billno"));
            this.getView().showForm(parameter);
        }
    }
}
