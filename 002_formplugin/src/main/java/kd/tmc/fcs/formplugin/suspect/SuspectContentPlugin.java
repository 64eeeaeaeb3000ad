/*
 * Shows the suspectdescribe text of the first suspectentry row of the fcs_suspectbill record whose
 * id is the "pkId" show parameter in the "content" Html control. Plain text has its line breaks
 * turned into <br/>, while text already containing a table is shown unchanged. Nothing is shown
 * when the record is missing or has no entry rows.
 */
package kd.tmc.fcs.formplugin.suspect;

import java.util.EventObject;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Html;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * <h1>疑似重复单据展示插件</h1>
 */
public class SuspectContentPlugin extends AbstractFormPlugin implements ItemClickListener {

    private static Log logger = LogFactory.getLog(SuspectContentPlugin.class);

    // 控件KEY
    private static final String CONTENT = "content";

    // 重复信息实体
    private static final String CONTENTENTITY = "fcs_suspectbill";

    /**
     * CRLF is listed before LF, so "a\r\nb" becomes "a<br/>b" with one break, not two.
     */
    private static final Pattern pattern = Pattern.compile("(\r\n|\n)");


    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // "pkId" must be a String holding a number; any other value makes this line throw.
        Long messageId = Long.valueOf((String) customParams.get("pkId"));
        DynamicObject messageObject = BusinessDataServiceHelper.loadSingle(messageId,CONTENTENTITY);

        if (messageObject == null) {
            logger.info("MessageContentPlugin, message is null");
            return;
        }
        Html html = this.getView().getControl(CONTENT);
        DynamicObjectCollection suspectentry = messageObject.getDynamicObjectCollection("suspectentry");
        String suspectdescribe = null;
        if (suspectentry.size() > 0) {
            suspectdescribe = suspectentry.get(0).getString("suspectdescribe");
        }
        if (suspectdescribe != null) {
            // Text containing "</table>" is taken as HTML already and its line breaks are kept as
            // they are.
            if(!suspectdescribe.contains("</table>")){
                Matcher matcher = pattern.matcher(suspectdescribe);
                if (matcher.find()) {
                    suspectdescribe = matcher.replaceAll("<br/>");
                }
            }
            html.setConent(suspectdescribe);
        }
    }

}
