/*
 * Drives a risk pop-up window for one business record, whose entity and id come in through the
 * form's custom parameters. After data binding, updateButtonFlex reads the enabled warning setup
 * for that entity and uses its flags to show, enable and preselect three tab buttons. It then runs
 * the smart-insight service and a risk screening, or loads a stored error record, and fills two
 * card entries with the flagged items or with the enabled checks. It ends by setting a low, medium
 * or high risk level and a tip text. Clicking a tab calls checkControl, which shares its
 * highlighting logic with the default selection.
 */
package kd.tmc.fcs.formplugin.faketrade;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.common.enums.RiskLevelEnum;
import kd.tmc.fcs.common.enums.RiskResultEnum;
import kd.tmc.fcs.common.helper.RiskServiceHelper;

/**
 * @description:  风险浮窗插件 通用 核心风险点 数据分析
 */
public class RiskFloatFormPlugin extends AbstractFormPlugin {
    /**
     * Tab keys that checkControl switches between; each key K has a panel named "flex_K". Only
     * three buttons get click listeners, but "fileanalysis" is still restyled and its panel hidden
     * on every switch.
     */
    private static final Set<String> BTN_GROUP = new HashSet<>(Arrays.asList("general", "idi", "predict", "fileanalysis"));
    private static final String BTN_GENERAL = "general";
    private static final String BTN_IDI = "idi";
    private static final String BTN_PREDICT = "predict";
    private static final String BTN_NODATA = "/icons/pc/state/notdelay_notstart.png";
    /**
     * Set as the image URL of the idi and predict buttons once their checks pass or fail.
     */
    private static final String BTN_PASS = "/icons/pc/state/success_28_28.png";
    private static final String BTN_UNPASS = "/icons/pc/state/warning34_34.png";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after binding so that the card entries exist in the model before rows are rebuilt.
        updateButtonFlex();
    }

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(BTN_GENERAL, BTN_IDI, BTN_PREDICT);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctrl = (Control) evt.getSource();
        String key = ctrl.getKey();
        // Only tab buttons switch panels; other clicks just go to the base class.
        if (BTN_GROUP.contains(key)) {
            checkControl(key);
        }
    }


    /**
     * Records the chosen key in the page cache under "checked", gives it a blue border on a
     * light-blue background and shows its panel. Every other key in BTN_GROUP gets a white border
     * and background, and its panel is hidden.
     */
    private void checkControl(String  key){
        getPageCache().put("checked",key);
        Map<String, Object> checkProperties =  changeBorder("#2A71F5","#E0EFFF");
        Map<String, Object> unCheckProperties =  changeBorder("#FFFFFF","#FFFFFF");
        this.getView().updateControlMetadata(key,checkProperties);
        this.getView().setVisible(Boolean.TRUE, new String[]{"flex_"+key});
        // Works on a copy so the shared static set keeps all four keys.
        Set<String> unChecks = new HashSet<>(BTN_GROUP);
         unChecks.remove(key);
        for(String unCheck:unChecks){
            this.getView().updateControlMetadata(unCheck,unCheckProperties);
            this.getView().setVisible(Boolean.FALSE, new String[]{"flex_"+unCheck});
        }
    }


    /**
     * Builds a control-metadata map: "s" holds a style whose "b" entry maps the four sides to
     * "1px_solid_<color>", and "bc" holds the background. For example, ("#2A71F5","#E0EFFF") gives
     * side "b" = "1px_solid_#2A71F5" and "bc" = "#E0EFFF". An empty border colour leaves the style
     * map empty, but it is still stored under "s".
     */
    private   Map<String, Object> changeBorder(String borderColor,String BackColor) {
        Map<String, Object> propertiesMap = new HashMap<>(16);
        Map<String, Object> style = new HashMap<>(16);
        if (!StringUtils.isEmpty(borderColor)) {
            Map<String, Object> border=new HashMap<>(16);
            border.put("b", "1px_solid_"+borderColor);
            border.put("l", "1px_solid_"+borderColor);
            border.put("r", "1px_solid_"+borderColor);
            border.put("t", "1px_solid_"+borderColor);
            style.put("b",border);
        }
        propertiesMap.put("s",style);
        propertiesMap.put("bc",BackColor);
        return propertiesMap;
    }

    private void updateButtonFlex(){
        // Read as a String here; the data-analysis branch later parses it with Long.parseLong.
        String billId = (String) this.getView().getFormShowParameter().getCustomParam("bizDataId");
        String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("entityNumber");
        //风险预警表 生效的
        QFilter filter_enable = new QFilter("enable", "=", "1");
        //风险预警表 单据的
        QFilter filter_entity = new QFilter("billentity", "=", entityNumber);
        // The enabled warning configuration for this entity decides, through its three flags,
        // which tabs are shown and enabled; without one the window shows no check.
        DynamicObject risk = QueryServiceHelper.queryOne("fcs_risktrade_warn", "aiwarn,smartinsight,dataanalysis,riskscreening", new QFilter[]{filter_enable, filter_entity});
        // With no enabled setup, the method leaves tabs, entries and the risk label as they were
        // bound.
        if (risk == null) {
            return;
        }
        // 是否启用AI预警
        Boolean isAiWarn = risk.getBoolean("aiwarn");
        // 是否启用智能洞察
        Boolean isSmartInsight = risk.getBoolean("smartinsight");
        // 是否启用大数据分析
        Boolean dataAnalysis = risk.getBoolean("dataanalysis");


        this.getView().setVisible(isAiWarn,BTN_GENERAL);
        this.getView().setVisible(isSmartInsight,BTN_IDI);
        this.getView().setVisible(dataAnalysis,BTN_PREDICT);
        this.getView().setVisible(isAiWarn,"labelequal");
        // The "labeladd" label appears only when all three checks are enabled.
        this.getView().setVisible(isAiWarn && isSmartInsight && dataAnalysis,"labeladd");
        this.getView().setEnable(isAiWarn,BTN_GENERAL);
        this.getView().setEnable(isSmartInsight,BTN_IDI);
        this.getView().setEnable(dataAnalysis,BTN_PREDICT);


        // Default tab: all three flags on selects general; otherwise smart insight selects idi;
        // otherwise data analysis selects predict. For example, aiwarn=true, smartinsight=false,
        // dataanalysis=true selects predict. Only aiwarn being on selects nothing.
        if(isAiWarn && isSmartInsight && dataAnalysis){
            checkControl(BTN_GENERAL);// 默认选中通用
        }else {
            if (isSmartInsight) {
                checkControl(BTN_IDI);// 默认选中智能洞察
            } else {
                if (dataAnalysis) {
                    checkControl(BTN_PREDICT);// 没有智能洞察时 数据分析默认选中
                }
            }
        }

        //调用智能洞察，用于判断是否有异常
        boolean passSmartInsight = true;
        // passSmartInsight stays true when the check is disabled or the service returns an empty
        // string. Only a non-"success" status, compared case-insensitively, marks a failure.
        if (isSmartInsight) {
            // Passes an object of the bill's entity type that holds only its id, together with
            // this page's id.
            DynamicObject bizBill = BusinessDataServiceHelper.newDynamicObject(entityNumber);
            bizBill.set("id",  billId);
            String result = (String) DispatchServiceHelper.invokeBizService("data", "idi", "IDISchemaParallelService", "executeSchema", new Object[]{bizBill,getView().getPageId()});
            if (StringUtils.isNotEmpty(result)) {
                Map resultMap = SerializationUtils.fromJsonString(result, Map.class);
                String status = (String) resultMap.get("status");
                Button idi = this.getControl(BTN_IDI);
                if ("success".equalsIgnoreCase(status)) {
                    idi.setUrl(BTN_PASS);
                } else {
                    idi.setUrl(BTN_UNPASS);
                    passSmartInsight = false;
                }
            }
        }








        // Collects the type names of the flagged risk items, joined with "、", for use in the
        // medium- and high-risk tips.
        String msg = "";
        boolean passDataAnalysis = true;
        if (dataAnalysis) {//调用数据分析 判断是否存疑 如果有存疑 则为高/中风险单据；如果无存疑则查找对应风控规则
            DynamicObject oneResult;
            Long errorDataId = (Long)this.getView().getFormShowParameter().getCustomParam("errorDataId");
            DynamicObject riskscreening = null;
            // With an errorDataId, the stored fcs_errordata record is used and no screening runs.
            // riskscreening then stays null and is loaded later only if there are no flagged
            // items.
            if(errorDataId != null){
                oneResult = BusinessDataServiceHelper.loadSingle(errorDataId,"fcs_errordata");
            }else {
                Long riskscreeningId = risk.getLong("riskscreening");
                riskscreening = BusinessDataServiceHelper.loadSingle(riskscreeningId, "fcs_riskscreening");
                //风险审查
                Long bizBillId = Long.parseLong(billId);
                // Screens this one bill with the setup's screening scheme and takes its result by
                // id. A missing result is treated as a normal trade at the next step.
                Map<Long, DynamicObject> results = RiskServiceHelper.invokeProposal(Collections.singletonList(bizBillId), riskscreening, true);
                oneResult = results.get(bizBillId);
            }
            String resultType = null != oneResult ? oneResult.getString("result") : RiskResultEnum.NORMAL_TRADE.getValue();
            Button predict = this.getControl(BTN_PREDICT);
            if (RiskResultEnum.NORMAL_TRADE.getValue().equals(resultType)) {
                predict.setUrl(BTN_PASS);
            } else {
                predict.setUrl(BTN_UNPASS);
            }


            IDataModel model = getModel();
            //存在存疑的风险事项
            if (null != oneResult && !EmptyUtil.isEmpty(oneResult.getDynamicObjectCollection("entry"))) {
                DynamicObjectCollection entry = oneResult.getDynamicObjectCollection("entry");
                passDataAnalysis = false;
                this.getView().setVisible(false,"successap");
                StringBuilder sb = new StringBuilder();
                // Clearing and recreating the rows keeps card row i aligned with flagged item i,
                // so setValue(..., i) targets the right card.
                model.deleteEntryData("entryentity");
                model.batchCreateNewEntryRow("entryentity",entry.size());
                CardEntry cardEntry = this.getControl("entryentity");
                // 循环加一级风险事项
                for (int i = 0; i < entry.size(); i++) {
                    sb.append(entry.get(i).getString("typename")).append('、');
                    model.setValue("texthead",entry.get(i).getString("typename"),i);
                    DynamicObjectCollection subEntry = entry.get(i).getDynamicObjectCollection("subentry");
                    int itemShow = 0;
                    // 最多展示五个item
                    for (int j = 0 ; j < subEntry.size() && j < 5;j++){
                        model.setValue("item" + j,subEntry.get(j).getString("errordesc"),i);
                        model.setValue("itemdetail"+j,subEntry.get(j).getString("errordescdetail"),i);
                        itemShow = j;
                    }
                    // For example, two sub-items give itemShow=1, so slots 2 to 4 are hidden. With
                    // no sub-items itemShow stays 0, so slot 0 stays visible but empty.
                    for (int j = itemShow+1; j < 5; j++){// 隐藏未使用的item，itemShow为最后展示的item序号
                        cardEntry.setChildVisible(false, i, new String[]{"carditem"+j, "itemdetail"+j});
                    }


                }
                // Drops the trailing separator, so "A、B、" becomes "A、B".
                if (sb.indexOf("、") != -1) {
                    sb.deleteCharAt(sb.lastIndexOf("、"));
                }
                msg = sb.toString();
            } else {//存疑为空 展示风控规则中启用的检查项
                this.getView().setVisible(true,"successap");
                this.getView().setVisible(false,"entryentity");
                predict.setUrl(BTN_PASS);
                // This is reached on the errorDataId path, where the setup's screening scheme was
                // not loaded.
                if(null == riskscreening){
                    riskscreening = BusinessDataServiceHelper.loadSingle( risk.getLong("riskscreening"), "fcs_riskscreening");
                }
                if(null != riskscreening){
                    DynamicObjectCollection entry = riskscreening.getDynamicObjectCollection("entry");
                    model.deleteEntryData("successentry");
                    model.batchCreateNewEntryRow("successentry",entry.size());
                    CardEntry cardEntry = this.getControl("successentry");
                    // 循环加一级风险事项
                    for (int i = 0; i < entry.size(); i++) {
                        // Keeps only the sub-checks flagged subenable. A check with none has its
                        // row area hidden; otherwise its success text and up to five descriptions
                        // are shown.
                        List<DynamicObject> subEntry = entry.get(i).getDynamicObjectCollection("subentry").stream().filter(t -> t.getBoolean("subenable")).collect(Collectors.toList());
                        if (subEntry.isEmpty()) {
                            cardEntry.setChildVisible(false, i, new String[]{"cardentryrowap1"});
                        } else {
                            model.setValue("stexthead", entry.get(i).getString("successres"), i);
                            int itemShow = 0;
                            // 最多展示五个item
                            for (int j = 0; j < subEntry.size() && j < 5; j++) {
                                model.setValue("sitem" + j, subEntry.get(j).getString("successdesc"), i);
                                itemShow = j;
                            }
                            for (int j = itemShow + 1; j < 5; j++) {// 隐藏未使用的item，itemShow为最后展示的item序号
                                cardEntry.setChildVisible(false, i, new String[]{"scarditem" + j});
                            }
                        }
                    }
                    this.getView().updateView("successentry");
                }
            }
        }
        // Refreshed in every case, including when data analysis is disabled.
        this.getView().updateView("entryentity");

        // Both checks passing gives low risk. Only smart insight passing gives medium risk, with
        // msg named. Only data analysis passing gives high risk, and both failing gives high risk
        // with msg named. A disabled check counts as passed.
        RiskLevelEnum riskLevelEnum = RiskLevelEnum.LOW_RISK;
        String tip;
        if (passSmartInsight && passDataAnalysis) {
            tip = ResManager.loadKDString("由于智能洞察、大数据分析未发现异常，本单据为低风险单据。", "RiskFloatFromPlugin_0", "tmc-fcs-formplugin", new Object[0]);
        } else if (passSmartInsight) {
            riskLevelEnum = RiskLevelEnum.MEDIUM_RISK;
            tip = ResManager.loadKDString("当前单据所有智能洞察检查项无异常，但是由于存在%s等因素，本单据为中风险单据。", "RiskFloatFromPlugin_1", "tmc-fcs-formplugin", new Object[]{msg});
        } else if (passDataAnalysis) {
            riskLevelEnum = RiskLevelEnum.HIGH_RISK;
            tip = ResManager.loadKDString("当前单据存在部分智能洞察检查项存在异常，本单据为高风险单据。", "RiskFloatFromPlugin_2", "tmc-fcs-formplugin", new Object[0]);
        } else {
            riskLevelEnum = RiskLevelEnum.HIGH_RISK;
            tip = ResManager.loadKDString("当前单据存在部分智能洞察检查项存在异常，此外，由于存在%s等因素，本单据为高风险单据。", "RiskFloatFromPlugin_3", "tmc-fcs-formplugin", new Object[]{msg});
        }

        // The tip is shown in the predict_end label.
        Label label = this.getControl("predict_end");
        label.setText(tip);



        this.updateContent(riskLevelEnum);
    }

    /**
     * Shows the level's image, its text and its font colour, which is passed as the "fc" metadata
     * property of risk_label.
     */
    private void updateContent(RiskLevelEnum riskLevelEnum) {
        Image riskIcon = this.getControl("risk_icon");
        riskIcon.setUrl(riskLevelEnum.getBackgroundImgKey());

        Label factorText = this.getControl("risk_label");
        factorText.setText(riskLevelEnum.getText());

        Map<String, Object> properties = new HashMap<>();
        properties.put("fc", riskLevelEnum.getColor());
        this.getView().updateControlMetadata("risk_label", properties);
    }


}
