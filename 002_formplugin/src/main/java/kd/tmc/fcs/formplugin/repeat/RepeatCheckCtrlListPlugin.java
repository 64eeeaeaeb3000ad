/*
 * Exports SQL insert scripts for the repeat-check control configurations selected in the list when
 * the btn_gensql toolbar item is clicked. For the tmc database, PreInsDataScriptBuilder generates
 * inserts for the header, multilingual and amount-control tables filtered by the selected FIDs. It
 * then adds the sub-amount table, whose rows are found through the FENTRYID values of the
 * amount-control rows. That script is exported first. The selected configurations are then loaded
 * to pick the control entities that are in PayAccesslProp.BLACK_LIST and whose configured
 * operations are not all in PayAccesslProp.OPKEYS. A second, sys.meta script is built and exported
 * only for those entities.
 */
package kd.tmc.fcs.formplugin.repeat;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.sqlscript.PreInsDataScriptBuilder;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fcs.common.helper.GenSqlHelper;
import kd.tmc.fcs.common.property.PayAccesslProp;

/**
 * 付款重复单据校验控制插件（用于生成sql）
 */
public class RepeatCheckCtrlListPlugin extends AbstractListPlugin {
    /**
     * Toolbar item key that triggers generation; other item keys get only the base handling.
     */
    private static final String BTN_GENSQL = "btn_gensql";

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (BTN_GENSQL.equals(itemKey)) {
            BillList billList = this.getView().getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // With no selection the FID IN filters would be empty, so the handler stops before
            // building anything.
            if (selectedRows.isEmpty()) {
                return;
            }

            // Selected primary keys are parsed to Long for idListToString; a non-numeric key
            // string throws and aborts the export.
            Object[] pkids = selectedRows.getPrimaryKeyValues();
            List<Long> ids = Arrays.stream(pkids).map((s) -> {
                return Long.parseLong(s.toString());
            }).collect(Collectors.toList());
            StringBuilder tmc = new StringBuilder();
            tmc.append("/*  creator：").append(RequestContext.get().getUserName()).append("\r\n");
            // The header warns that the script only inserts current rows, so entry rows removed
            // from a configuration need hand-written delete statements.
            tmc.append(ResManager.loadKDString("请注意：若修改配置时有删除分录行，请自行添加删除旧行语句，本脚本不会生成。\r\n", "PayAccessBlackListPlugin_2", "tmc-fcs-formplugin", new Object[0]));
            tmc.append(ResManager.loadKDString("请注意数据库属于资金库：dbkey=\"tmc\"\r\n示例：", "PayAccessBlackListPlugin_0", "tmc-fcs-formplugin", new Object[0]));
            tmc.append("<SqlScript dbkey=\"tmc\" Separator=\";\" Type=\"KSQL\">preinsdata/kd_X.X.X_fcs_checkctrl.sql</SqlScript> \r\n");
            tmc.append("********************************************************************* \r\n");
            tmc.append("*/ \r\n");
            // A single builder is reused for all four tmc tables and for the optional metadata
            // script.
            PreInsDataScriptBuilder builder = new PreInsDataScriptBuilder();
            String tmcSelect = "FID,FNUMBER,FNAME,FISPRESET,FSTATUS,FENABLE,FMASTERID,FCTRLENTITYID,FPAYACCESSID,FISCTRLAMT,FSRCENTITYID,FFILTER,FFILTER_TAG,FCUSTOMSIGN,FISREPEAT,FREPEATOP,FISBYRECORD,FSRCBILLIDFIELD,FREPEATMESSAGE,FCTRLAMTOP,FCTRLRULE,FISBOTP,FISLOAD,FISMATCH,FCTRLMESSAGE,FOPREAT";
            String tmcWhere = "FID IN (" + TmcBusinessBaseHelper.idListToString(ids) + ")";
            Map<String, Object> tmcMap = builder.genInsertSQLScript(DBRouteConst.TMC, "T_FCS_CHECKCTRL", tmcSelect, tmcWhere, null, null);
            tmc.append(tmcMap.get("sql"));
            tmc.append("\r\n\r\n");
            // Long-text export runs for the header table and the amount-control table, but not for
            // the multilingual or sub-amount tables.
            GenSqlHelper.exportLongTextXml(this.getView(), tmcMap);
            String tmcLSelect = "FPKID,FID,FCOMMENT,FLOCALEID,FNAME,FREPEATMESSAGE,FCTRLMESSAGE";
            String tmcLWhere = "FID IN (" + TmcBusinessBaseHelper.idListToString(ids) + ")";
            Map<String, Object> tmcLMap = builder.genInsertSQLScript(DBRouteConst.TMC, "T_FCS_CHECKCTRL_L", tmcLSelect, tmcLWhere, null, null);
            tmc.append(tmcLMap.get("sql"));
            tmc.append("\r\n\r\n");
            String tmcAmtSelect = "FID,FENTRYID,FSEQ,FSRCAMTFIELD,FSRCAMTFIELDNAME,FSRCRULE,FTARGETAMTFIELD,FTARGETAMTFIELDNAME,FTARGETRULE,FTARGETCONDITIONDESC,FTARGETCONDITION,FTARGETCONDITION_TAG,FSRCCONDITIONDESC,FSRCCONDITION,FSRCCONDITION_TAG,FISSRCABS,FISSRCMULAMT,FSRCMULAMT,FSRCMULAMT_TAG,FSRCMULAMTDESC,FISTARGETABS,FISTARGETMULAMT,FTARGETMULAMT,FTARGETMULAMT_TAG,FTARGETMULAMTDESC";
            String tmcAmtWhere = "FID IN (" + TmcBusinessBaseHelper.idListToString(ids) + ")";
            // Amount-control entries belong to a header through FID, so the selected ids find them
            // directly.
            Map<String, Object> tmcAmtMap = builder.genInsertSQLScript(DBRouteConst.TMC, "T_FCS_CHECKCTRL_AMTCTRL", tmcAmtSelect, tmcAmtWhere, null, null);
            tmc.append(tmcAmtMap.get("sql"));
            tmc.append("\r\n\r\n");
            GenSqlHelper.exportLongTextXml(this.getView(), tmcAmtMap);
            // Sub-amount rows are keyed by FENTRYID rather than FID, so the entry ids of the
            // selected headers are read from tmc first.
            DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("tmc"), "select FENTRYID from T_FCS_CHECKCTRL_AMTCTRL where FID IN (" + TmcBusinessBaseHelper.idListToString(ids) + ")");
            List<Long> entryIds = new ArrayList<>();
            for (Row row : dataSet) {
                entryIds.add(row.getLong("FENTRYID"));
            }
            // The DataSet is closed once all entry ids are copied into the list.
            dataSet.close();

            // Skipped when the selected headers have no amount-control entries, which avoids an
            // empty FENTRYID IN filter.
            if (entryIds.size() > 0) {
                String tmcSubAmtSelect = "FDETAILID,FENTRYID,FSEQ,FOTHERTARGETENTITY,FOTHERTARGETAMTFIELD,FOTHERTARGETAMTFIELDNAME,FOTHERCONDITIONDESC,FOTHERCONDITION,FOTHERCONDITION_TAG,FISOTHERABS,FISOTHERMULAMT,FOTHERMULAMT,FOTHERMULAMT_TAG,FOTHERMULAMTDESC";
                String tmcSubAmtWhere = "FENTRYID IN (" + TmcBusinessBaseHelper.idListToString(entryIds) + ")";
                Map<String, Object> tmcSubAmtMap = builder.genInsertSQLScript(DBRouteConst.TMC, "T_FCS_CHECKCTRL_SUBAMT", tmcSubAmtSelect, tmcSubAmtWhere, null, null);
                tmc.append(tmcSubAmtMap.get("sql"));
                tmc.append("\r\n\r\n");
                GenSqlHelper.exportLongTextXml(this.getView(), tmcSubAmtMap);
            }

            // The tmc script is exported before the metadata check, so it is produced even when no
            // metadata script follows.
            GenSqlHelper.exportSql(this.getView(), tmc.toString().getBytes(StandardCharsets.UTF_8), "kd_X.X.X_fcs_checkctrl.sql");

            // Loaded only to read each configuration's control entity and operation list.
            Map<Object, DynamicObject> checkCtrl = TmcDataServiceHelper.loadFromCache(pkids, "fcs_checkctrl");
            Set<String> entity = checkCtrl.values().stream().filter((c) -> {
                // Unlike the payment-access export, only blacklisted entities are kept here. Each
                // one also needs an operation outside OPKEYS. For example, ",save,submit" loses
                // its first comma, splits into save and submit, and the entity is dropped only if
                // OPKEYS holds both.
                return PayAccesslProp.BLACK_LIST.contains(c.getDynamicObject("ctrlentity").getString("number")) && !PayAccesslProp.OPKEYS.containsAll(Arrays.stream(c.getString("opreat").replaceFirst(",", "").split(",")).collect(Collectors.toList()));
            }).map((c) -> {
                return c.getDynamicObject("ctrlentity").getString("number");
            }).collect(Collectors.toSet());
            // The platform script is built and exported only when at least one configuration
            // passed the filter.
            if (entity.size() > 0) {
                StringBuilder meta = new StringBuilder();
                meta.append("/*  creator：").append(RequestContext.get().getUserName()).append("\r\n");
                meta.append(ResManager.loadKDString("请注意：该脚本可能历史已预置过，请根据单据实体和操作检查是否已预置，若有不需要再次预置。\r\n", "PayAccessBlackListPlugin_3", "tmc-fcs-formplugin", new Object[0]));
                meta.append(ResManager.loadKDString("请注意数据库属于系统平台：dbkey=\"sys.meta\"\r\n示例：", "PayAccessBlackListPlugin_1", "tmc-fcs-formplugin", new Object[0]));
                meta.append("<SqlScript dbkey=\"sys.meta\" Separator=\";\" Type=\"KSQL\">preinsdata/kd_X.X.X_fcs_meta_opbizrule.sql</SqlScript>\r\n");
                meta.append("********************************************************************* \r\n");
                meta.append("*/ \r\n");
                GenSqlHelper.exportMetaSql(builder, meta, "PayAccess_hide", entity);
                GenSqlHelper.exportSql(this.getView(), meta.toString().getBytes(StandardCharsets.UTF_8), "kd_X.X.X_fcs_meta_opbizrule.sql");
            }

        }
    }
}
