package kd.tmc.fcs.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.TmcAppEnum;

/**
 * The applications whose scheduled jobs a schedule proposal may run: the applications of the
 * treasury cloud, plus cash management and treasury.
 */
public class ScheduleTaskHelper {

    /** item1 = the application number (as sch_taskdefine.appid holds it), item2 = its name; ordered by number. */
    public static List<Tuple<String, String>> getAppList() {
        QFilter filter = new QFilter("bizcloud", "=", TmcAppEnum.TMC.getId())
                .or(new QFilter("id", "in", Arrays.asList(TmcAppEnum.CAS.getId(), TmcAppEnum.TR.getId())));
        List<Tuple<String, String>> apps = new ArrayList<>();
        for (DynamicObject app : QueryServiceHelper.query("bos_devportal_bizapp", "number,name",
                new QFilter[]{filter}, "number")) {
            apps.add(Tuple.create(app.getString("number"), app.getString("name")));
        }
        return apps;
    }

    /** The same applications as combo items: value = number, caption = name. */
    public static List<ComboItem> getAppComboItems() {
        List<ComboItem> items = new ArrayList<>();
        for (Tuple<String, String> app : getAppList()) {
            items.add(new ComboItem(new LocaleString(app.item2), app.item1));
        }
        return items;
    }
}
