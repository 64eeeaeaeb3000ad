/*
 * Turns the payment-access records selected in the list into downloadable SQL insert scripts when
 * the btn_gensql toolbar item is clicked. The selected primary keys drive two paths. One path
 * loads each record to collect the numbers of its destination and source entities that are not in
 * PayAccesslProp.BLACK_LIST. The other path has PreInsDataScriptBuilder generate inserts for the
 * T_FCS_PAYACCESS and T_FCS_PAYACCESS_L tables in the tmc database. A script for those tables is
 * always exported once rows are selected. A second script for the sys.meta database, built by
 * GenSqlHelper.exportMetaSql from the collected entity numbers, is exported only when at least one
 * number was collected.
 */
package kd.tmc.fcs.formplugin.payaccess;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.sqlscript.PreInsDataScriptBuilder;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.common.helper.GenSqlHelper;
import kd.tmc.fcs.common.property.PayAccesslProp;

/**
 * 付款准入列表插件（用于生成sql）
 */
public class PayAccessListPlugin extends AbstractListPlugin {

    /**
     * Item key of the toolbar button that starts script generation; any other item key gets only
     * the base handling.
     */
    private static final String BTN_GENSQL = "btn_gensql";

    @Override
    public void itemClick(ItemClickEvent evt) {
        // The base class handles the click first, so the generation below runs after the default
        // behaviour for every item.
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (BTN_GENSQL.equals(itemKey)) {
            BillList billList = getView().getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // Without a selection there are no ids for the FID IN filters, so nothing is generated
            // or exported.
            if (selectedRows.isEmpty()) {
                return;
            }
            // Keys are turned into Long values for idListToString; a key whose string form is not
            // a number makes parseLong throw and stops the export.
            Object[] pkids = selectedRows.getPrimaryKeyValues();
            List<Long> ids = Arrays.stream(pkids).map(s -> Long.parseLong(s.toString())).collect(Collectors.toList());
            // The records are loaded only to read their entity references; the exported rows
            // themselves come from the database queries further down.
            Map<Object, DynamicObject> payAccesss = TmcDataServiceHelper.loadFromCache(pkids, "fcs_payaccess");
            // A set, so an entity number shared by several selected records goes into the metadata
            // script once.
            Set<String> entitySet = new HashSet<>(16);
            for (DynamicObject payAccess : payAccesss.values()) {
                DynamicObject destentity = payAccess.getDynamicObject("destentity");
                // The destination entity is read for every record without an empty check, while
                // the source entity below is optional.
                if (!PayAccesslProp.BLACK_LIST.contains(destentity.getString("number"))) {
                    entitySet.add(destentity.getString("number"));
                }
                DynamicObject srcentity = payAccess.getDynamicObject("srcentity");
                // A record without a source entity contributes only its destination entity number.
                if (EmptyUtil.isNoEmpty(srcentity) && !PayAccesslProp.BLACK_LIST.contains(srcentity.getString("number"))) {
                    entitySet.add(srcentity.getString("number"));
                }
            }
            StringBuilder tmc = new StringBuilder();
            tmc.append("/*  creator：").append(RequestContext.get().getUserName()).append("\r\n");
            tmc.append(ResManager.loadKDString("请注意数据库属于资金库：dbkey=\"tmc\"\r\n示例：", "PayAccessBlackListPlugin_0", "tmc-fcs-formplugin", new Object[0]));
            tmc.append("<SqlScript dbkey=\"tmc\" Separator=\";\" Type=\"KSQL\">preinsdata/kd_X.X.X_fcs_payaccess.sql</SqlScript> \r\n");
            tmc.append("********************************************************************* \r\n");
            tmc.append("*/ \r\n");
            // The metadata header is built in advance, but it is written out only if entitySet is
            // non-empty.
            StringBuilder meta = new StringBuilder();
            meta.append("/*  creator：").append(RequestContext.get().getUserName()).append("\r\n");
            meta.append(ResManager.loadKDString("请注意：该脚本可能历史已预置过，请根据单据实体和操作检查是否已预置，若有不需要再次预置。\r\n", "PayAccessBlackListPlugin_3", "tmc-fcs-formplugin", new Object[0]));
            meta.append(ResManager.loadKDString("请注意数据库属于系统平台：dbkey=\"sys.meta\"\r\n示例：", "PayAccessBlackListPlugin_1", "tmc-fcs-formplugin", new Object[0]));
            meta.append("<SqlScript dbkey=\"sys.meta\" Separator=\";\" Type=\"KSQL\">preinsdata/kd_X.X.X_fcs_meta_opbizrule.sql</SqlScript>\r\n");
            meta.append("********************************************************************* \r\n");
            meta.append("*/ \r\n");
            // One builder instance serves both the tmc table inserts and the metadata inserts.
            PreInsDataScriptBuilder builder = new PreInsDataScriptBuilder();
            // 1.查询并准备资金库的数据
            String tmcSelect = "FID,FDESTENTITYID,FISBOTPADD,FOPERATE,FMASTERID,FSTATUS,FFILTER_TAG,FCUSTOMSIGN,FNUMBER,FNAME,FFILTER,FDESTLKFIELD,FISCUSTOMENTITY,FENABLE,FISPRESET,FSRCLKPROP,FSRCENTITYID,FDESTLKPKFIELD";
            // The filter selects only the chosen rows; for example, ids 101 and 102 restrict the
            // insert script to those two FID values.
            String tmcWhere = "FID IN (" + TmcBusinessBaseHelper.idListToString(ids) + ")";
            // The returned map's "sql" entry holds the insert text appended to the script, and the
            // same map is then handed to exportLongTextXml.
            Map<String, Object> tmcMap = builder.genInsertSQLScript(DBRouteConst.TMC, "T_FCS_PAYACCESS", tmcSelect, tmcWhere, null, null);
            tmc.append(tmcMap.get("sql"));
            tmc.append("\r\n\r\n");
            GenSqlHelper.exportLongTextXml(getView(), tmcMap);
            String tmcLSelect = "FID,FPKID,FLOCALEID,FCOMMENT,FNAME";
            String tmcLWhere = "FID IN (" + TmcBusinessBaseHelper.idListToString(ids) + ")";
            // The multilingual rows share FID with the header table, so the same id list selects
            // them; this map is not passed to exportLongTextXml.
            Map<String, Object> tmcLMap = builder.genInsertSQLScript(DBRouteConst.TMC, "T_FCS_PAYACCESS_L", tmcLSelect, tmcLWhere, null, null);
            tmc.append(tmcLMap.get("sql"));
            tmc.append("\r\n\r\n");
            // 2.查询并准备平台中单据的隐藏操作
            GenSqlHelper.exportMetaSql(builder, meta, "PayAccess_hide", entitySet);
            // 3.导出sql 1.资金库 2.平台
            GenSqlHelper.exportSql(getView(), tmc.toString().getBytes(StandardCharsets.UTF_8), "kd_X.X.X_fcs_payaccess.sql");
            // The tmc script was exported unconditionally above; the platform script follows only
            // when some selected record had a non-blacklisted entity.
            if (entitySet.size() > 0) {
                GenSqlHelper.exportSql(getView(), meta.toString().getBytes(StandardCharsets.UTF_8), "kd_X.X.X_fcs_meta_opbizrule.sql");
            }
        }
    }

}
