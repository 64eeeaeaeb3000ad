/*
 * List plugin that shows a reminder with the number of enabled intelligent execution schemas whose
 * schedule plans are still running. afterBindData gets the schema ids from getIntellExecSchemas,
 * shows the "tips" panel only when there is at least one, and writes the count into the "num"
 * label. Clicking the number or "view" reruns the same query and opens the schema list filtered to
 * those ids; clicking "hide" only hides the panel. Which schemas count depends on the app the list
 * was opened under.
 */
package kd.tmc.fcs.formplugin.schedule;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description 调度执行计划提醒列表插件
 */
public class ScheduleTipsList extends AbstractListPlugin {
	/**
	 * Keys of the reminder panel and of its three clickable controls.
	 */
	private static final String TIPS = "tips";
	private static final String NUM = "num";
	private static final String VIEW = "view";
	private static final String HIDE = "hide";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners(NUM,VIEW,HIDE);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		Set<Object> IntellExecSchemaIds = getIntellExecSchemas();
		int IntellExecSchemaCounts = IntellExecSchemaIds.size();
		// 设置界面元素的显示与隐藏
		getView().setVisible(IntellExecSchemaCounts > 0, TIPS);
		// 设置界面要显示的提醒数量
		Label numLabel = getView().getControl(NUM);
		numLabel.setText(String.valueOf(IntellExecSchemaCounts));
	}

	/** 获取启用且调度计划未过期的执行方案ID **/
	private Set<Object> getIntellExecSchemas() {
		String appId = this.getView().getFormShowParameter().getAppId();

		QFilter qFilter;
		// 若在BEI主入口打开，按过滤配置中的业务类型及操作标识筛选执行方案
		if (TmcAppEnum.BEI.getValue().equals(appId)) {
			Map<Object, DynamicObject> configs = TmcDataServiceHelper.loadFromCache("fcs_schedulefilterconf",
				"entitynumber,opkey", new QFilter[]{});
			qFilter = QFilter.of("1 != 1");
			for (Map.Entry<Object, DynamicObject> entry : configs.entrySet()) {
				DynamicObject config = entry.getValue();
				// entitynumber字段里填写需要过滤的业务类型
				List<String> entitynumbers = Arrays.stream(config.getString("entitynumber").split(","))
					.collect(Collectors.toList());
				QFilter configFilter = new QFilter("operationentry.bussiness", "in", entitynumbers);
				// opkey字段里填写操作标识，进一步限定执行方案
				String opkey = config.getString("opkey");
				if (EmptyUtil.isNoEmpty(opkey)) {
					configFilter.and("taskentry.operatekey", "in",
						Arrays.stream(opkey.split(",")).collect(Collectors.toList()));
				}
				qFilter.or(configFilter);
			}
		}else {
			// For any other app, schemas count if an operation entry belongs to an app in the TMC
			// cloud, or to CAS or TR.
			List<String> appIds = QueryServiceHelper.query("bos_devportal_bizapp", "id", new QFilter[]{new QFilter("bizcloud", "=", TmcAppEnum.TMC.getId())})
					.stream()
					.map(s -> s.getString("id"))
					.collect(Collectors.toList());
			appIds.add(TmcAppEnum.CAS.getId());
			appIds.add(TmcAppEnum.TR.getId());
			qFilter = new QFilter("operationentry.appid", "in", appIds);
		}

		DynamicObjectCollection schemas = QueryServiceHelper.query("gl_intellexecschema", "id,sheduleplanid",
			new QFilter[] {qFilter, new QFilter("enable", "=", "1")});
		// 获取调度计划ID集合
		Set<String> sheduleplanIds = schemas.stream().map(s -> s.getString("sheduleplanid"))
			.collect(Collectors.toSet());
		// 过滤条件：重复模式不为 n、结束时间大于等于当前日期
		QFilter planFilter = new QFilter("repeatmode", "!=", "n").and("id", "in", sheduleplanIds).and("endtime", ">=", new Date());
		// 获取调度计划ID
		List<String> scheduleIds = QueryServiceHelper.query("sch_schedule", "id", planFilter.toArray())
			.stream().map(s -> s.getString("id")).collect(Collectors.toList());
		// Keeps schemas whose plan passed the plan filter; collecting into a set merges repeated
		// schema ids.
		return schemas.stream()
			.filter(s -> scheduleIds.contains(s.getString("sheduleplanid")))
			.map(s -> s.get("id"))
			.collect(Collectors.toSet());
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control)evt.getSource();
		String key = source.getKey();
		switch (key) {
			case NUM:
			case VIEW:
				// Recomputed on each click, so the opened list reflects current data and can
				// differ from the count shown earlier.
				Set<Object> IntellExecSchemaIds = getIntellExecSchemas();
				// 若点击数字或查看按钮，打开执行方案列表
				ListShowParameter listShowParameter = new ListShowParameter();
				listShowParameter.setBillFormId("gl_intellexecschema");
				MainEntityType type = EntityMetadataCache.getDataEntityType("gl_intellexecschema");
				listShowParameter.setCaption(type.getDisplayName().getLocaleValue());
				listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				// 按执行方案ID过滤列表
				listShowParameter.getListFilterParameter()
					.setFilter(new QFilter("id", "in", IntellExecSchemaIds));
				this.getView().showForm(listShowParameter);
				break;
			case HIDE:
				// 若点击关闭按钮，关闭提醒
				this.getView().setVisible(Boolean.FALSE, TIPS);
				break;
		}

	}


}
