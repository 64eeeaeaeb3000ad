/*
 * Files the day's safety-inspection repeat-check findings as bugs in an external DMP service, then
 * records the returned bug numbers on the inspection entries. The scheduled execute calls doPost,
 * which runs the calls in a fixed order: it gets an app token, logs in with that token to get an
 * access token, and then posts one insert request for each record from getTodayRecords. Each bug
 * number that comes back is collected in a map keyed by entry id. backWritingBugNumber then writes
 * these numbers back and saves the bills.
 */
package kd.tmc.fcs.mservice.safetyinspect;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.HttpClientUtils;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.common.enums.RepeatCheckResultEnum;
import kd.tmc.fcs.common.model.SafetyUpBugInfo;

/**
 * 安全巡检数据上报DMP
 */
public class SafetyDataDMPTask extends AbstractTask {
    private final static Log logger = LogFactory.getLog(SafetyDataDMPTask.class);
    /**
     * Joins each repeat-check entry (r) to its inspection header (h) for customer and business
     * date, and to the DMP config row (d) for its source app to get the route id and on-duty
     * phone. The conditions on h and d in the WHERE clause drop any row that has no matching
     * header or config, so the left joins act as inner joins. Only entries created on or after the
     * bound date are kept, excluding the bizcheck push type and any entry with a blank source app
     * id.
     */
    private final static String sql = "select " +
            "r.fentryid entryid," +
            "r.fsrcbillentity srcbillentity," +
            "r.fdestbillentity destbillentity," +
            "r.fsrcbillentityname srcbillentityname," +
            "r.fdestbillentityname destbillentityname," +
            "r.fpushtype pushtype," +
            "r.fcount count," +
            "h.fcustomer customer," +
            "h.fbizdate bizdate," +
            "d.frouteid routeid," +
            "d.fphone phone " +
            "from t_fcs_safetyinspect_r r " +
            "left join t_fcs_safetyinspect h on r.fid = h.fid " +
            "left join t_fcs_safetydata_dmp d on r.fsrcappid = d.fappid " +
            "where h.fcreatetime >= to_date(?) and r.fpushtype != 'bizcheck' and r.fsrcappid != ' ' and r.fsrcappid != '' and r.fsrcappid is not null and d.fphone != ' '";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        logger.info("SafetyDataDMPTask start");
        //DMP提单地址
        String postUrl = "https://devops.example:8000";
        String shortUrl = "/app/dmp/DmpBugApi";
        this.doPost(postUrl,shortUrl);
        logger.info("SafetyDataDMPTask end");
    }

    /**
     * All steps share one try block, so a failure in either token call, the query or any single
     * bug post stops the rest of the loop. The finally block still writes back the numbers
     * gathered up to that point, so bugs that were already filed keep their numbers.
     */
    private void doPost(String postUrl,String shortUrl){
        //访问令牌
        String accessToken = null;
        //保存提单后的编号用于回写
        Map<Long,String> bugNumberMap = new HashMap<>(16);
        try {
            //通过HttpClient获取应用Token
            Map<String, String> bodyMap = new HashMap<>(8);

            bodyMap.put("appId", getDMPConfigValue("appId"));
            bodyMap.put("appSecret", getDMPConfigValue("appSecret"));
            bodyMap.put("accountId", getDMPConfigValue("accountId"));
            bodyMap.put("tenantid", getDMPConfigValue("tenantid"));
            String bodyStr = JSONObject.toJSONString(bodyMap);
            String appTokenURL = postUrl+"/api/getAppToken.do";
            String resultObj = doPostByHttpClient(appTokenURL , bodyStr);
            // The state is checked only when the response has a data field. If it does and the
            // state is success, the token is read from data.app_token.
            Map res = SerializationUtils.fromJsonString(resultObj, Map.class);
            String appToken = null;
            Object data = res.get("data");
            if (null != data) {
                if (!("success".equalsIgnoreCase(res.get("state").toString()))) {
                    throw new Exception("url " + appTokenURL + " login fail " + resultObj);
                } else {
                    if (data instanceof Map) {
                        appToken = ((Map)data).get("app_token").toString();
                    }
                }
            }

            Map<String, String> accessMap = new HashMap<>(8);

            accessMap.put("user", getDMPConfigValue("user"));
            accessMap.put("usertype", getDMPConfigValue("usertype"));
            accessMap.put("accountId", getDMPConfigValue("accountId"));
            accessMap.put("tenantid", getDMPConfigValue("tenantid"));
            accessMap.put("apptoken", appToken);
            String accessString = JSONObject.toJSONString(accessMap);
            String accessTokenURL = postUrl+"/api/login.do";
            resultObj = doPostByHttpClient(accessTokenURL , accessString);
            res = SerializationUtils.fromJsonString(resultObj, Map.class);
            // Unlike the app-token step, this response's state is checked every time, and any
            // state other than success ends the run with the raw response as the message.
            if (!("success".equalsIgnoreCase(res.get("state").toString()))) {
                throw new Exception(resultObj);
            }else {
                data = res.get("data");
                if (data instanceof Map) {
                    accessToken = ((Map)data).get("access_token").toString();
                }
            }

            List<SafetyUpBugInfo> infos = getTodayRecords();

            if(!infos.isEmpty()){
                for(SafetyUpBugInfo info : infos){
                    Map<String, String> queryParaMap = new HashMap<>();
                    //业务线名称
                    queryParaMap.put("product", ResManager.loadKDString("支付安全巡检服务","SafetyDataDMPTask_0", "tmc-fcs-mservice"));
                    //路由 id
                    queryParaMap.put("route",info.getRoutId());
                    //客户突出展示信息
                    String dataenv = String.format(ResManager.loadKDString("客户环境：%s","SafetyDataDMPTask_1", "tmc-fcs-mservice"),info.getCustomer());
                    queryParaMap.put("dataenv",dataenv);
                    //标题
                    String name = String.format(ResManager.loadKDString("支付安全巡检出现%s","SafetyDataDMPTask_2", "tmc-fcs-mservice"),info.getPushType());
                    queryParaMap.put("name", name);
                    //描述
                    String bugdes = String.format(ResManager.loadKDString("检查日期：%1$s，源单：%2$s，目标单：%3$s，异常次数：%4$s","SafetyDataDMPTask_3", "tmc-fcs-mservice"),info.getBizDate(),info.getSrcBillEntityName(),info.getDestBillEntityName(),info.getCount());
                    queryParaMap.put("bugdes", bugdes);
                    //值班人员手机号
                    queryParaMap.put("pic",info.getPhone());

                    bodyStr = JSONObject.toJSONString(queryParaMap);
                    // Wraps the single bug as the only element of a data array, with action
                    // insert. This gives one request per record.
                    String importData = "{\"data\":[\r\n" + bodyStr + "],\r\n\"action\":\"insert\"}";
                    String url = postUrl +"/kapi%s?access_token=" + accessToken;
                    // The %s placeholder is replaced by shortUrl, giving base +
                    // "/kapi/app/dmp/DmpBugApi?access_token=<token>". The log line below prints
                    // the URL without the token.
                    url = String.format(url,shortUrl);
                    logger.info("url:"+postUrl+"/kapi"+shortUrl);
                    logger.info("importData:"+importData);
                    String msg = doPostByHttpClient(url,importData);
                    Map map = SerializationUtils.fromJsonString(msg, Map.class);
                    Boolean isSuccess = (Boolean) map.get("success");
                    logger.info(msg);
                    // Only an explicit success=true is used. The created bug is taken as the first
                    // element of the data list, and a blank number is not recorded, so that entry
                    // is not written back.
                    if (Boolean.TRUE.equals(isSuccess)){
                        Map thisBugData = (Map) ((List) map.get("data")).get(0);
                        String number = (String)thisBugData.get("number");
                        if (EmptyUtil.isNoEmpty(number)){
                            bugNumberMap.put(info.getEntryId(),number);
                        }
                    }
                }
            }
        }catch (Exception e){
            logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }finally {
            this.backWritingBugNumber(bugNumberMap);
        }
    }

    /**
     * Loads every fcs_safetyinspect bill that has a repeat entry among the filed ids, sets
     * bugnumber on those entries, and saves all the loaded bills. The finally block calls this
     * even when the map is empty.
     */
    private void backWritingBugNumber(Map<Long,String> bugNumberMap) {
        logger.info(bugNumberMap.toString());
        Set<Long> entryIds = bugNumberMap.keySet();
        DynamicObject[] safetyRecords = TmcDataServiceHelper.load("fcs_safetyinspect",
                "id,repeatentry.id,repeatentry.bugnumber",
                new QFilter[]{new QFilter("repeatentry.id","in",entryIds)});
        for(DynamicObject record : safetyRecords){
            DynamicObjectCollection repeatEntrys = record.getDynamicObjectCollection("repeatentry");
            for(DynamicObject row : repeatEntrys){
                long entryId = row.getLong("id");
                // The number is looked up by entry id, so each entry gets the number DMP returned
                // for that entry; an entry that was not filed keeps its number.
                if (bugNumberMap.containsKey(entryId)) {
                    row.set("bugnumber",bugNumberMap.get(entryId));
                }
            }
        }
        SaveServiceHelper.save(safetyRecords);
    }

    private List<SafetyUpBugInfo> getTodayRecords(){
        // Formats the current date as yyyy-MM-dd for the to_date bind, so for example 2024-05-06
        // selects entries created from the start of that day onward.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(DateUtils.getCurrentDate());
        List<SafetyUpBugInfo> infos = new ArrayList<>(10);
        try (DataSet dataSet = DB.queryDataSet("fcs_SafetyDataDMPTask", DBRouteConst.TMC, sql, new Object[]{today})) {
            // Every whitelist row is read with no filter. Each row becomes a "source_destination"
            // entity key, for example "a_b". Any query row whose key matches is skipped and is
            // never filed.
            DynamicObjectCollection whiteDs = QueryServiceHelper.query("fcs_safetysetdmpwhite", "repeatctrlset.srcentity srcbillentity,repeatctrlset.ctrlentity destbillentity", null);
            Set<String> whiteSet = whiteDs.stream().map(s -> s.getString("srcbillentity") + "_" + s.getString("destbillentity")).collect(Collectors.toSet());
            for(Row data : dataSet){
                //判断当前记录是否提单过滤
                String thisSet = data.getString("srcbillentity") + "_" + data.getString("destbillentity");
                if(whiteSet.contains(thisSet)){
                    continue;
                }
                SafetyUpBugInfo info = new SafetyUpBugInfo();
                info.setCustomer(data.getString("customer"));
                info.setBizDate(DateUtils.formatString(data.getDate("bizdate"),"yyyy-MM-dd"));
                info.setSrcBillEntityName(data.getString("srcbillentityname"));
                info.setDestBillEntityName(data.getString("destbillentityname"));
                String pushType = data.getString("pushtype");
                // Maps the stored push type code to the display name used in the bug title. A code
                // not listed here leaves the push type unset. The SQL already excludes bizcheck.
                switch (pushType){
                    case "double":
                        info.setPushType(RepeatCheckResultEnum.REPEAT.getName());
                        break;
                    case "over":
                        info.setPushType(RepeatCheckResultEnum.EXCESS.getName());
                        break;
                    case "bizcheck":
                        info.setPushType(RepeatCheckResultEnum.BIZCHECK.getName());
                        break;
                    default:
                        break;
                }
                info.setCount(data.getString("count"));
                info.setRoutId(data.getString("routeid"));
                info.setPhone(data.getString("phone"));
                // The entry id becomes the key of bugNumberMap, which ties the returned bug number
                // back to this repeat entry.
                info.setEntryId(data.getLong("entryid"));
                infos.add(info);
            }
        }
        return infos;
    }

    /**
     * Sends the body as UTF-8 JSON and returns the raw response text, which callers parse as a
     * map.
     */
    private String doPostByHttpClient(String url,String data) throws IOException {
        Map<String, String> header = new HashMap<>(1);
        header.put("Content-Type", "application/json; charset=UTF-8");
        return HttpClientUtils.postjson(url, header, data);
    }

    /**
     * Reads dmp.properties from the classpath again on each call, so each config key costs one
     * resource load. On an IOException it logs the key and returns an empty string, and that empty
     * value is then sent in the request body.
     */
    private String getDMPConfigValue(String key){
        Properties properties = new Properties();
        try (InputStream is  = SafetyDataDMPTask.class.getClassLoader().getResourceAsStream("dmp.properties")){
            properties.load(is);
            return properties.getProperty(key);
        } catch (IOException e) {
            logger.error("getDMPConfigValueError:"+key);
            return "";
        }
    }

}
