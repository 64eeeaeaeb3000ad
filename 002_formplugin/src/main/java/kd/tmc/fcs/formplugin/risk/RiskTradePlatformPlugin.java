/*
 * Drives a fund-risk dashboard page. Filter container events turn the chosen business-time range,
 * companies, bank accounts and bill numbers into a QFilter list, which is serialized into the page
 * cache under "qfilters". fillPageData then queries fcs_errordata rows, narrows the "billlistap"
 * list to their ids, and ranks the non-normal rows by type name into cards on "entry" and slices
 * on "piechartap". Clicking a card or slice opens the matching records. Selecting a list row shows
 * its detail in the "flexrisk" container. The "sharmtrade" and "analyse" operations open modal
 * forms, and closing the screening form dispatches a background job. filterContainerInit must run
 * first, because setCommonFilter reads initArgs and accountBankList, both set there.
 */
package kd.tmc.fcs.formplugin.risk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.chart.ChartType;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.Label;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ChartClickEvent;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.BackgroundTaskSubscriber;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.url.UrlService;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.VisibleVirtualAcctHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.dync.AbstractTmcDyncListPlugin;
import kd.tmc.fcs.common.enums.RiskResultEnum;
import kd.tmc.fcs.common.helper.RiskServiceHelper;

/**
 * 资金异常风险平台插件
 *
 */
public class RiskTradePlatformPlugin extends AbstractTmcDyncListPlugin implements HyperLinkClickListener, RowClickEventListener, SetFilterListener, ListRowClickListener {

	/**
	 * Twelve slice colours for the pie chart; drawPieChart picks one by card position.
	 */
	private static final String[] COLOR = new String[] {
			"#3987ED", "#9A4DFF", "#3DCCC0", "#FFB44A", "#FFD52E", "#F90D58",
			"#99D92B", "#85B8FF", "#FF854D", "#45CDFF", "#FF5257", "#40BD6E" };
	/**
	 * Company ids from the most recent filter values; setCommonFilter replaces the list on every
	 * call, and it starts empty.
	 */
	protected List<Long> selectedOrgIdList = new ArrayList<>(10);
	/**
	 * Bank accounts of the chosen or permitted companies. They are reloaded on first init and on
	 * each search before setCommonFilter runs, because initAcctItemsList builds the account combo
	 * items from this list.
	 */
	protected List<DynamicObject> accountBankList;
	/**
	 * Copy of the first filter container init event. setCommonFilter later rewrites that event's
	 * common filter columns, so this must be set before any search reaches setCommonFilter.
	 */
	protected FilterContainerInitArgs initArgs;

	@Override
	public void registerListener(EventObject evtObject) {
		// Routes the card grid, list, and pie chart events to this plugin. They reach
		// entryRowClick, hyperLinkClick, listRowClick, setFilter and click.
		super.registerListener(evtObject);
		EntryGrid entrysGrid = getControl("entry");
		entrysGrid.addRowClickListener(this);

		BillList billList = this.getControl("billlistap");
		billList.addHyperClickListener(this);
		billList.addListRowClickListener(this);
		billList.addSetFilterListener(this);

		PieChart pieChart = this.getControl("piechartap");
		pieChart.addClickListener(this);
	}

	@Override
	public void initialize() {
		super.initialize();
		BillList billList = this.getControl("billlistap");
		// Binds the list to the "subentry" entity before data binding happens.
		billList.setEntryEntity("subentry");
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		BillList billList = this.getControl("billlistap");
		// Preselects the first list row, so getSelectedData and dorwFloatLayer have a current row
		// right after the page opens.
		billList.selectRows(0);
	}

	@Override
	public void filterContainerInit(FilterContainerInitEvent args) {
		super.filterContainerInit(args);
		// Kept so that later searches can update the same common filter columns through
		// setCommonFilter.
		initArgs = new FilterContainerInitArgs(args);

		List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
		for (FilterColumn filterColumn : commonFilterColumns) {
			CommonFilterColumn commonFilter = (CommonFilterColumn) filterColumn;
			String fieldName = commonFilter.getFieldName();
			// The company-name column's default is cleared before the defaults are collected
			// below, so it adds nothing to filterMap.
			if ("company.name".equals(fieldName)) {
				commonFilter.setDefaultValue(null);
			}
		}
		// 第一次控制到只打开一次页面
		IPageCache pageCache = getPageCache();
		// The "isPageOpen" flag makes the default filters and the first data load run only once
		// per page. Later init events skip this block and keep the cached filters.
		if (EmptyUtil.isEmpty(pageCache.get("isPageOpen"))) {
			pageCache.put("isPageOpen", Boolean.TRUE.toString());
			List<QFilter> qFilterList = new ArrayList<>(10);
			for (FilterColumn filterColumn : args.getCommonFilterColumns()) {
				CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
				String fieldName = commonFilterColumn.getFieldName();
				if ("biztime".equals(fieldName)) {
					// Restricts the first load to the current month, from DateUtils' first day of
					// the month to its last day. This happens only when a "biztime" column exists.
					QFilter qFilter = new QFilter("biztime", ">=", DateUtils.getMinMonthDate(DateUtils.getCurrentDate()));
					qFilter.and("biztime", "<=", DateUtils.getMaxMonthDate(DateUtils.getCurrentDate()));
					qFilterList.add(qFilter);
				}
			}
			// Collects default values of columns that have filter columns, keyed by filter field
			// name. If two columns share a field name, the merge function keeps the first one's
			// values.
			Map<String, List<Object>> filterMap = args.getCommonFilterColumns().stream()
					.filter(t -> EmptyUtil.isNoEmpty(t.getFilterColumns()))
					.collect(Collectors.toMap(FilterColumn::getFilterFieldName, FilterColumn::getDefaultValues,
							(p, q) -> p));
			// Accounts must be loaded before setCommonFilter, because that method fills the
			// account combo from this list.
			this.accountBankList = getAccountBankList(filterMap);
			qFilterList.addAll(setCommonFilter(filterMap));
			List<String> stringList = qFilterList.stream()
					.map(QFilter::toSerializedString)
					.collect(Collectors.toList());
			// Overwrites any earlier cached filters. fillPageData reads them back through
			// getQFilterFromPagCache.
			pageCache.put("qfilters", SerializationUtils.toJsonString(stringList));
			fillPageData();
		}
	}

	@Override
	public void filterSearchClickEvent(SearchClickEvent event) {
		// Only the "biztime" conditions are taken from the filter parameter, through
		// addFilterWithNest. Company and account conditions are rebuilt from the custom filter
		// values by setCommonFilter.
		List<QFilter> qFilterList = new ArrayList<>(16);
		for (QFilter qFilter : event.getFilterParameter().getQFilters()) {
			addFilterWithNest(qFilter, qFilterList);
		}
		Map<String, List<Map<String, List<Object>>>> filtervalue = event.getFilterValues();
		List<Map<String, List<Object>>> customfilterList = filtervalue.get("customfilter");
		List<Map<String, List<Object>>> fastfilter = filtervalue.get("fastfilter");

		Map<String, List<Object>> customfilterMap = new HashMap<>(16);
		if (customfilterList != null) {
			for (Map<String, List<Object>> map : customfilterList) {
				// Skips fields whose only value is the empty string, so an unset field adds no
				// condition. For example, Value [""] is skipped, while ["101"] is stored under its
				// FieldName.
				if (map.get("Value").size() == 1 && StringUtils.equals("", map.get("Value").get(0).toString())) {
					continue;
				}
				customfilterMap.put(map.get("FieldName").get(0).toString(), map.get("Value"));
			}
		}
		// Reloads the accounts for the companies just chosen, so the account combo rebuilt in
		// setCommonFilter lists only their accounts.
		this.accountBankList = getAccountBankList(customfilterMap);
		// If the user has just changed the company filter, the account choice is dropped.
		// setCommonFilter then falls back to its default account value instead of keeping an
		// account from the previous companies.
		if (event.getCurrentCommonFilter() != null) {
			String clickFieldName = ((List<?>) event.getCurrentCommonFilter().get("FieldName")).get(0).toString();
			if ("company.id".equals(clickFieldName)) {
				customfilterMap.put("account.id", null);
			}
		}
		filtervalue.put("customfilter", new ArrayList<>());
		qFilterList.addAll(setCommonFilter(customfilterMap));
		// Each fast-filter entry becomes one condition that ORs a billno "like %value%" match for
		// every value. For example, values "A1" and "B2" give billno like %A1% or billno like
		// %B2%.
		if (!EmptyUtil.isEmpty(fastfilter)) {
			for (Map<String, List<Object>> map : fastfilter) {
				List<Object> values = map.get("Value");
				if (null != values && values.size() > 0) {
					QFilter billFilter = null;
					for (Object value : values) {
						StringBuilder sb = new StringBuilder();
						sb.append('%');
						sb.append(value);
						sb.append('%');
						if (billFilter == null) {
							billFilter = new QFilter("billno", "like", sb.toString());
						} else {
							billFilter = billFilter.or(new QFilter("billno", "like", sb.toString()));
						}
					}
					qFilterList.add(billFilter);
				}
			}
		}
		List<String> qFilterStrList = qFilterList.stream()
				.map(QFilter::toSerializedString)
				.collect(Collectors.toList());
		// Replaces the cached filter set with this search's filters and reloads cards, chart and
		// list from it.
		getPageCache().put("qfilters", SerializationUtils.toJsonString(qFilterStrList));
		fillPageData();

	}

	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		// When the account F7 opens, it limits the accounts to the cached company condition. If no
		// company condition is cached, it uses all companies the user may see. When two cached
		// filters share a property, the first is used.
		super.filterContainerBeforeF7Select(args);
		String fieldName = args.getFieldName();
		List<QFilter> qfilters = args.getQfilters();
		List<QFilter> cacheFilter = getQFilterFromPagCache();
		if (null == cacheFilter) {
			return;
		}
		Map<String, QFilter> filterMap = cacheFilter.stream()
				.collect(Collectors.toMap(QFilter::getProperty, Function.identity(), (p, q) -> p));
		QFilter orgFilter = filterMap.get("company.id");
		if ("account.id".equals(fieldName)) {
			if (Objects.nonNull(orgFilter)) {
				qfilters.add(orgFilter);
			} else {
				qfilters.add(new QFilter("company.id", "in", this.getHasPermOrg()));
			}
		}
	}

	/**
	 * 将过滤值转为long型
	 *
	 * @param objectList 过滤值数组
	 * @return long型列表
	 */
	protected List<Long> filterValueToLongList(List<Object> objectList) {
		// A null list gives an empty result, and blank values are dropped. Every other value is
		// parsed as a long, so a non-numeric value throws NumberFormatException. For example,
		// ["12", ""] gives [12].
		return Optional.ofNullable(objectList).orElseGet(Collections::emptyList)
				.stream()
				.filter(StringUtils::isNotBlank)
				.map(t -> Long.parseLong(t.toString()))
				.collect(Collectors.toList());
	}

	/**
	 * Syncs the default values of the remembered common filter columns with the chosen values, and
	 * returns filters for company and account only. For "biztime", only the column default is set,
	 * and no filter is returned.
	 */
	protected List<QFilter> setCommonFilter(Map<String, List<Object>> customfilterMap) {
		List<QFilter> qFilterList = new ArrayList<>(16);
		// Refreshes the chosen company ids on every call; an absent "company.id" key makes the
		// list empty.
		this.selectedOrgIdList = filterValueToLongList(customfilterMap.get("company.id"));// 过滤组织id
		List<ComboItem> bankNumberItems = initAcctItemsList();
		for (FilterColumn filterColumn : initArgs.getFilterContainerInitEvent().getCommonFilterColumns()) {
			CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
			String fieldName = commonFilterColumn.getFieldName();
			List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
			switch (fieldName) {
				case "company.name":
					// The company column takes the chosen company ids as its defaults, or an empty
					// list. Null ids become 0 in the resulting "company.id in" filter.
					if (!EmptyUtil.isEmpty(customfilterMap.get("company.id"))) {
						commonFilterColumn.setDefaultValues(customfilterMap.get("company.id"));
					} else {
						commonFilterColumn.setDefaultValues(new ArrayList<>());
					}
					if (!EmptyUtil.isEmpty(commonFilterColumn.getDefaultValues())) {
						List<Object> listObj = commonFilterColumn.getDefaultValues();// 获取组织的id
						List<Long> listLong = listObj.stream().map(o -> o == null ? 0 : Long.parseLong(o.toString()))
								.collect(Collectors.toList());
						qFilterList.add(new QFilter("company.id", "in", listLong));
					}
				break;

				case "account.bankaccountnumber":
					// The account combo is rebuilt from accountBankList on every call. The item
					// values are account ids, or "" for the single unrestricted item.
					listcomitem.clear();
					commonFilterColumn.setComboItems(bankNumberItems);

					// With no chosen account, a mandatory column with items defaults to the first
					// item's account id; otherwise it defaults to "". Because the first default is
					// then empty, the "" case adds no account filter. A chosen ["501"] gives
					// account.id in [501].
					if (EmptyUtil.isEmpty(customfilterMap.get("account.id"))) {
						if (commonFilterColumn.isMustInput() && bankNumberItems.size() > 0) {
							commonFilterColumn.setDefaultValues(new Object[] {bankNumberItems.get(0).getValue()});
						} else {
							commonFilterColumn.setDefaultValues(new Object[] {""});
						}
					} else {
						commonFilterColumn.setDefaultValues(customfilterMap.get("account.id"));
					}
					if (!EmptyUtil.isEmpty(commonFilterColumn.getDefaultValues().get(0))) {
						List<Object> listObj = commonFilterColumn.getDefaultValues();
						List<Long> listLong = listObj.stream().map(o -> o == null ? 0 : Long.parseLong(o.toString()))
								.collect(Collectors.toList());
						qFilterList.add(new QFilter("account.id", "in", listLong));
					}
				break;

				case "biztime":
					// Sets the date column default to the chosen values, which is null when
					// "biztime" was not in the map.
					commonFilterColumn.setDefaultValues(customfilterMap.get("biztime"));
				break;

				default:
				break;

			}
		}
		return qFilterList;
	}

	/**
	 * 启动初始化列表账户项
	 *
	 * @return 账户项 comboItems
	 */
	private List<ComboItem> initAcctItemsList() {
		// Builds one combo item per account, with the bank account number as caption and the id as
		// value. With no accounts, it returns a single unrestricted item whose value is "".
		List<ComboItem> acctItems = new ArrayList<>();
		if (EmptyUtil.isNoEmpty(this.accountBankList)) {
			for (DynamicObject cashAcct : this.accountBankList) {
				ComboItem item = new ComboItem();
				item.setCaption(new LocaleString(cashAcct.getString("bankaccountnumber")));
				item.setValue(cashAcct.getString("id"));
				acctItems.add(item);
			}
		} else {
			acctItems.add(
					new ComboItem(new LocaleString(ResManager.loadKDString("不限", "TmcTradeFilterPlugin_0",
							"tmc-fbp-formplugin", new Object[0])), ""));
		}
		return acctItems;
	}

	/**
	 * 加载页面数据
	 */
	protected void fillPageData() {
		fillPageData(this.getQFilterFromPagCache());
	}

	/**
	 * 获取实体名字,子类重写实现不同的实体名字
	 *
	 * @return 实体名字
	 */
	protected String getEntityName() {
		return "fcs_errordata_layout";
	}

	public void fillPageData(List<QFilter> qFilters) {
		// Adds the permitted-company condition when no company filter is present. This changes the
		// passed list and re-caches it.
		this.checkAddOrg(qFilters);
		String selectFields = "id,entry.typename as typename,result";// 查询异常主表
		// Selecting an entry field can give one row per entry, so one error record may appear in
		// several rows. The rows come back newest-modified first.
		DynamicObjectCollection errorDatas = QueryServiceHelper.query("fcs_errordata", selectFields,
				qFilters.toArray(new QFilter[] {}), "modifytime desc");
		// 根据异常数据填充异常单据列表
		BillList billlistap = this.getControl("billlistap");
		// The list shows exactly the error records found; collecting into a Set removes repeated
		// ids.
		billlistap.setFilter(new QFilter("id", "in",
				errorDatas.stream().map(s -> s.getLong("id")).collect(Collectors.toSet())));
		billlistap.refresh();
		// With no matching records, it shows cards for enabled risk models with zero counts and an
		// unlabelled chart, or clears both if no model is enabled. It also drops the list
		// selection, so the detail container shows the default layout.
		if (EmptyUtil.isEmpty(errorDatas)) {
			// 如果没有找到异常数据则填充有效风险模型信息
			selectFields = "entry.typename as typename";
			QFilter filter = new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue());// 过滤开启的模型
			DynamicObjectCollection riskModel = QueryServiceHelper.query("fcs_riskscreening", selectFields,
					filter.toArray());
			if (EmptyUtil.isNoEmpty(riskModel)) {
				Map<String, Integer> sortMap = dealRiskModel(riskModel);
				drawCardInfo(errorDatas, sortMap);
				drawPieChart(sortMap, false);
			} else {
				clearCardAndPieChart();
			}
			BillList billList = this.getControl("billlistap");
			ListSelectedRow currenRow = billList.getCurrentSelectedRowInfo();
			if (currenRow != null) {
				billList.removeSelectRow(currenRow.toString());
			}
			dorwFloatLayer();
			return;
		}
		// Groups rows by type name, leaving out normal-trade results and rows without a type. Each
		// count is therefore a number of queried rows, not of distinct records.
		Map<String, List<DynamicObject>> errorDatasByType = errorDatas.stream()
				.filter(o -> !RiskResultEnum.NORMAL_TRADE.getValue().equals(o.getString("result"))
						&& EmptyUtil.isNoEmpty(o.getString("typename")))
				.collect(Collectors.groupingBy(s -> s.getString("typename")));
		// Orders the types by count, highest first, so card NO.1 is the most frequent type.
		Map<String, Integer> sortMap = sortMap(errorDatasByType);
		drawCardInfo(errorDatas, sortMap);
		drawPieChart(sortMap, true);
		BillList billList = this.getControl("billlistap");
		// Reselects the first list row after the reload.
		billList.selectRows(0);
	}

	private Map<String, Integer> dealRiskModel(DynamicObjectCollection riskModel) {
		// Gives each enabled model type a count of 0 through summingInt(s -> 0). At most six types
		// are kept, for example six cards out of eight types. Which six survive depends on the
		// map's iteration order.
		Map<String, Integer> sortMap = riskModel.stream().collect(Collectors.groupingBy(s -> s.getString("typename"),
				Collectors.summingInt(s -> 0)));
		if (sortMap.size() > 6) {
			return sortMap.entrySet()
					.stream()
					.limit(6)
					.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
		}
		return sortMap;
	}

	/**
	 * Replaces all card rows, one per sortMap entry in its iteration order. beginInit and endInit
	 * wrap the batch creation. For example, {A=3, B=1} gives "NO.1" with count "3" and "NO.2" with
	 * count "1". The "ids" field holds the JSON list of error ids with that type name, which
	 * showErrorDataByIndex reads later.
	 */
	private void drawCardInfo(DynamicObjectCollection errorDatas, Map<String, Integer> sortMap) {
		int carSeq = 1;
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		model.deleteEntryData("entry");
		model.beginInit();
		TableValueSetter vs = new TableValueSetter();
		vs.addField("image");
		vs.addField("cardseq");
		vs.addField("count");
		vs.addField("cardtypename");
		vs.addField("ids");
		for (Map.Entry<String, Integer> integerEntry : sortMap.entrySet()) {
			String typeName = integerEntry.getKey();
			Integer count = integerEntry.getValue();
			List<Long> errorIds = errorDatas.stream()
					.filter(o -> EmptyUtil.isNoEmpty(o.getString("typename"))
							&& typeName.equals(o.getString("typename")))
					.map(s -> s.getLong("id"))
					.collect(Collectors.toList());
			// The icon file follows the card position, so card 1 uses zjy_risk1_40_40.png and card
			// 2 uses zjy_risk2_40_40.png.
			String realPath = UrlService.getDomainContextUrl()
					+ "/kingdee/tmc/images/pc/icon/lable/zjy_risk"
					+ carSeq + "_40_40.png";
			vs.addRow(new Object[] {realPath, "NO." + carSeq, String.valueOf(count), typeName,
					SerializationUtils.toJsonString(errorIds)});
			carSeq++;
		}
		model.batchCreateNewEntryRow("entry", vs);
		model.endInit();
		this.getView().updateView("entry");
	}

	private void drawPieChart(Map<String, Integer> sortMap, boolean isHaveData) {
		// isHaveData turns the percentage labels and label lines on or off. It also sets the
		// ring's outer radius: 70% with data, 80% without.
		PieChart pieChart = this.getControl("piechartap");
		pieChart.createSeries("fcs_risktrade_platform");
		pieChart.clearData();// 清除页面上图例样式数据
		pieChart.setShowTooltip(true);
		PieSeries series1 = pieChart.createPieSeries(
				ResManager.loadKDString("异常数据分布", "RiskTradePlatformPlugin_1", "tmc-fcs-fromplugin", new Object[] {}));
		series1.setType(ChartType.pie);
		Label label = new Label();
		label.setShow(isHaveData);
		label.setFormatter("{d}%");
		series1.setLabel(label);
		HashMap<String, Object> labelLine = new HashMap<>(4);
		labelLine.put("show", isHaveData);
		series1.setPropValue("labelLine", labelLine);
		if (isHaveData) {
			series1.setRadius("40%", "70%");
		} else {
			series1.setRadius("40%", "80%");
		}
		List<ItemValue> items = new ArrayList<>(10);
		int carSeq = 1;
		for (Map.Entry<String, Integer> integerEntry : sortMap.entrySet()) {
			// Each slice is named by position plus type name, and its value is that type's count.
			Integer count = integerEntry.getValue();
			// The colour is picked by 1-based card position, so position 1 takes the first COLOR
			// entry and position 2 the second; after the last entry the colours start again.
			items.add(new ItemValue("NO." + carSeq + integerEntry.getKey(), count, COLOR[(carSeq - 1) % COLOR.length]));
			carSeq++;
		}
		series1.setData(items.toArray(new ItemValue[0]));
		pieChart.refresh();
	}

	private void clearCardAndPieChart() {
		// Used when neither error data nor enabled risk models exist; it empties the cards and the
		// chart.
		getModel().deleteEntryData("entry");
		this.getView().updateView("entry");
		PieChart pieChart = this.getControl("piechartap");
		pieChart.clearData();// 清除页面上图例样式数据
		pieChart.refresh();
	}

	public static Map<String, Integer> sortMap(Map<String, List<DynamicObject>> map) {
		// Sorts by list size, largest first. List.sort is stable, so equal sizes keep the source
		// map's order. The LinkedHashMap keeps the sorted order for the cards. For example, {A:3
		// rows, B:5 rows} gives {B=5, A=3}.
		List<Map.Entry<String, List<DynamicObject>>> entryList = new ArrayList<>(map.entrySet());
		entryList.sort((o1, o2) -> o2.getValue().size() - o1.getValue().size());
		LinkedHashMap<String, Integer> linkedHashMap = new LinkedHashMap<>();
		for (Map.Entry<String, List<DynamicObject>> e : entryList) {
			linkedHashMap.put(e.getKey(), e.getValue().size());
		}
		return linkedHashMap;
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);

		Control source = (Control) evt.getSource();
		// Only pie-chart clicks are handled. The loop does not stop at the first match, so every
		// card whose name matches opens a list.
		if (source.getKey().equals("piechartap")) {
			String name = ((ChartClickEvent) evt).getName();
			if (name != null) {
				// The slice name is built in drawPieChart as "NO." + position + type name, the card's
				// cardseq followed by its cardtypename, so the card with that name is opened.
				DynamicObjectCollection cards = getModel().getEntryEntity("entry");
				for (int index = 0; index < cards.size(); index++) {
					if (name.equals(cards.get(index).getString("cardseq") + cards.get(index).getString("cardtypename"))) {
						showErrorDataByIndex(index);
					}
				}
			}
		}
	}
	/**
	 * Copies only "biztime" conditions, from the top level and from nested "and" and "or" filters.
	 * Each copy keeps only the property, operator and value, so every other condition is dropped.
	 */
	private void addFilterWithNest(QFilter qFilter, List<QFilter> qFilterList) {
		// 顶层
		if ("biztime".equals(qFilter.getProperty())) {
			qFilterList.add(new QFilter(qFilter.getProperty(), qFilter.getCP(), qFilter.getValue()));
		}
		// 嵌套，包含and 和 or
		List<QFilter.QFilterNest> nests = qFilter.getNests(true);
		if (!CollectionUtils.isEmpty(nests)) {
			for (QFilter.QFilterNest nest : nests) {
				QFilter nestFilter = nest.getFilter();
				if ("biztime".equals(nestFilter.getProperty())) {
					qFilterList.add(new QFilter(nestFilter.getProperty(), nestFilter.getCP(), nestFilter.getValue()));
				}
			}
		}
	}

	/**
	 * 根据用户选择的组织填充银行账户
	 *
	 * @param filterMap 选中的组织
	 * @return 银行账户
	 */
	protected List<DynamicObject> getAccountBankList(Map<String, List<Object>> filterMap) {
		// Limits accounts to the chosen companies, or to all permitted companies, and excludes
		// virtual accounts. Accounts without a bank.finorgtype are then dropped. The rest are
		// sorted by the finorgtype number.
		List<Long> orgList = this.filterValueToLongList(filterMap.get("company.id"));
		String selectProperties =
				"id,name,number,defaultcurrency.id,bankaccountnumber,defaultcurrency.name,currency.fbasedataid.*,bank,bank.bank_cate,bank.finorgtype";
		List<QFilter> qfilters = new ArrayList<>();
		if (EmptyUtil.isNoEmpty(orgList)) {
			qfilters.add(new QFilter("company.id", "in", orgList));
		} else {
			qfilters.add(new QFilter("company.id", "in", this.getHasPermOrg()));
		}
		qfilters.add(VisibleVirtualAcctHelper.notVirtualAcctQf());
		List<DynamicObject> list = new ArrayList<>(BusinessDataServiceHelper
				.loadFromCache("bd_accountbanks", selectProperties, qfilters.toArray(new QFilter[0]))
				.values());
		list = list.stream()
				.filter(t -> EmptyUtil.isNoEmpty(t.get("bank.finorgtype")))
				.collect(Collectors.toList());
		list.sort(Comparator.comparing(t -> t.getString("bank.finorgtype.number")));
		return list;
	}

	/**
	 * 加载前置过滤栏参数 - 如果过滤条件没有组织，根据单据对象的查看权限过滤
	 *
	 * @param qFilters 过滤对象
	 */
	private void checkAddOrg(List<QFilter> qFilters) {
		// Runs before each query. If no "company.id" filter exists, the permitted companies are
		// added and the cache is rewritten. If the user has no permitted company, nothing is
		// added.
		boolean hasOrg = qFilters.stream().anyMatch(t -> "company.id".equals(t.getProperty()));
		if (!hasOrg) {
			List<Object> orgList = this.getHasPermOrg();
			if (EmptyUtil.isNoEmpty(orgList)) {
				qFilters.add(new QFilter("company.id", "in", orgList));
				List<String> stringList = qFilters.stream()
						.map(QFilter::toSerializedString)
						.collect(Collectors.toList());
				getPageCache().put("qfilters", SerializationUtils.toJsonString(stringList));
			}
		}
	}

	/**
	 * 查询当前用户在本页面有权限的组织
	 *
	 * @return 组织id
	 */
	private List<Object> getHasPermOrg() {
		// Asks for organisations authorised for the current user, using the page's app id, the
		// "fcs_risktrade_platform" form and a fixed permission item string.
		String appId = this.getView().getFormShowParameter().getAppId();
		return TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId,
				"fcs_risktrade_platform", "47150e89000000ac");
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		String opKey = formOperate.getOperateKey();
		// 刷新页面
		if ("refresh".equals(opKey)) {
			this.fillPageData();
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		AbstractOperate operate = (AbstractOperate) args.getSource();
		// After a successful "sharmtrade", the screening form opens with no id. After a successful
		// "analyse", the selected record must have the suspect-trade result; otherwise a tip is
		// shown instead of the analysis form.
		if ("sharmtrade".equals(operate.getOperateKey()) && args.getOperationResult() != null
				&& args.getOperationResult().isSuccess()) {
			this.showDynamicWindow("fcs_real_screening", null);
		} else if ("analyse".equals(operate.getOperateKey()) && args.getOperationResult() != null
				&& args.getOperationResult().isSuccess()) {
			DynamicObject errorData = this.getSelectedData(true);
			if (errorData != null) {// 有选中单据
				String result = errorData.getString("result");
				if (!RiskResultEnum.SUSPECT_TRADE.getValue().equals(result)) {
					this.getView().showTipNotification(
							ResManager.loadKDString("只有筛查结果等于疑似虚假交易才允许财务专家补充分析。", "RiskTradePlatformPlugin_0",
									"tmc-fcs-formplugin", new Object[] {}));
				} else {
					this.showDynamicWindow("fcs_sham_analyse", errorData.getLong("id"));
				}
			}
		}
	}

	/**
	 * Opens the form as a modal. It passes the record id, this page id and the trace id. The form
	 * id is used as the close callback action id, so closedCallBack can tell the forms apart.
	 */
	private void showDynamicWindow(String formId, Long selectedId) {
		FormShowParameter showForm = new FormShowParameter();
		showForm.setFormId(formId);
		showForm.getOpenStyle().setShowType(ShowType.Modal);
		showForm.setCustomParam("id", selectedId);
		showForm.setCustomParam("pageId", this.getView().getPageId());
		showForm.setCustomParam("traceid", RequestContext.get().getTraceId());
		showForm.setCloseCallBack(new CloseCallBack(this, formId));
		this.getView().showForm(showForm);
	}

	/**
	 * 获取界面当前选中的行
	 *
	 * @param showMessage 选中没有值，是否提示
	 * @return 选中的错误数据
	 */
	protected DynamicObject getSelectedData(boolean showMessage) {
		// Re-queries the selected list row's primary key to get the billid, the datatype number
		// and the result. It returns null when no row is selected or the record is not found. The
		// tip is shown only when showMessage is true.
		BillList billList = this.getControl("billlistap");
		ListSelectedRow currenRow = billList.getCurrentSelectedRowInfo();
		if (currenRow != null) {
			Object errorId = currenRow.getPrimaryKeyValue();
			QFilter qFilter = new QFilter("id", "=", errorId);
			DynamicObjectCollection query = QueryServiceHelper.query("fcs_errordata",
					"id,billid,datatype.number as datatype, result", qFilter.toArray());
			if (EmptyUtil.isNoEmpty(query)) {
				return query.get(0);
			}
		} else if (showMessage) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "AbstractTmcDyncListPlugin_0",
							"tmc-fbp-formplugin", new Object[] {}));
		}
		return null;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		// Closing the analysis form triggers a refresh. Closing the screening form with returned
		// data starts a background job and opens its progress view. Closing the progress view
		// removes the "alreadyShowTask" flag.
		String actionId = event.getActionId();
		if ("fcs_sham_analyse".equals(actionId)) {
			this.getView().invokeOperation("refresh");// 刷新页面
		} else if ("fcs_real_screening".equals(actionId)) {
			@SuppressWarnings("unchecked")
			Map<String, Object> data = (Map<String, Object>) event.getReturnData();
			if (EmptyUtil.isNoEmpty(data)) {
				// 后台任务启动
				JobFormInfo jobFormInfo = this.buildJobFormInfo(data);
				String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
				// Registers the task and starts its monitor only for a task id not already
				// tracked, so the same task is not added twice.
				if (!TaskClientProxy.isExistTask(taskId)) {
					TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
					TaskClientProxy.addTask(this.getView(), jobFormInfo, taskInfo);
					BackgroundTaskSubscriber subscriber =
							new BackgroundTaskSubscriber(RequestContext.get(), jobFormInfo, taskId);
					ThreadPools.executeOnce("tmc-fcs-risk-task-background-monitor", subscriber);
				}
				// 弹出当前实时筛查进度查看界面
				FormShowParameter sp = new FormShowParameter();
				sp.setCloseCallBack(new CloseCallBack(this, "fcs_real_progresstask"));
				RiskServiceHelper.showRealProgressTask(this.getView(), sp, data, "auto", taskId);
				// The "alreadyShowTask" flag is set here and removed when the
				// "fcs_real_progresstask" form closes.
				getPageCache().put("alreadyShowTask", "true");
			}
		} else if ("fcs_real_progresstask".equals(actionId)) { // 移除变量
			getPageCache().remove("alreadyShowTask");
		}
	}

	/**
	 * 设置后台任务参数
	 *
	 * @param data 风险筛查参数
	 * @return 后台任务的表单信息
	 */
	private JobFormInfo buildJobFormInfo(Map<String, Object> data) {
		// Builds a realtime job that runs as the current user, organisation and language in the
		// page's service app. It copies seven screening parameters from the returned data. The
		// page's custom params are merged into the job form params, and the callback and click
		// handler classes are named by string.
		JobInfo jobInfo = new JobInfo();
		jobInfo.setName(ResManager.loadKDString("实时筛查进度跟踪", "TaskFlowHelper_0", "tmc-fcs-common", new Object[0]));
		jobInfo.setJobType(JobType.REALTIME);
		jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
		jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
		jobInfo.setRunByLang(Lang.get());
		String routeAppId = this.getView().getFormShowParameter().getServiceAppId();// 服务所在应用
		jobInfo.setAppId(routeAppId);
		jobInfo.setTaskClassname("kd.tmc.fcs.formplugin.task.risk.RiskRealProgressTaskImpl"); // 设置任务类名路径参数
		Map<String, Object> params = new HashMap<>(4);
		params.put("billIdStr", data.get("billIdStr"));// 待筛查的单据id列表
		params.put("datatype", data.get("datatype"));
		params.put("startdate", data.get("startdate"));
		params.put("enddate", data.get("enddate"));
		params.put("datatypeid", data.get("datatypeid"));
		params.put("orgInfo", data.get("orgInfo"));
		params.put("startTime", data.get("startTime"));
		jobInfo.setParams(params);
		JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
		jobFormInfo.setParentPageId(this.getView().getFormShowParameter().getPageId());
		jobFormInfo.setRootPageId(this.getView().getFormShowParameter().getRootPageId());
		jobFormInfo.getParams().putAll(this.getView().getFormShowParameter().getCustomParams());
		CloseCallBack closeCallBack = new CloseCallBack("kd.tmc.fcs.formplugin.task.risk.RiskRealProgressCallBack",
				"background_actionid");
		jobFormInfo.setCloseCallBack(closeCallBack);
		jobFormInfo.setClickClassName("kd.tmc.fcs.formplugin.task.risk.RiskRealProgressClick");
		return jobFormInfo;
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent event) {
		// Opens the source bill of the selected error record in a new tab, read-only. The datatype
		// number is the form id and the billid is the primary key.
		DynamicObject rowData = this.getSelectedData(false);
		if (EmptyUtil.isNoEmpty(rowData)) {
			BillShowParameter showParameter = new BillShowParameter();
			showParameter.setFormId(rowData.getString("datatype"));
			showParameter.setPkId(rowData.getLong("billid"));
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			showParameter.setStatus(OperationStatus.VIEW);
			this.getView().showForm(showParameter);
		}
	}

	@Override
	public void listRowClick(ListRowClickEvent evt) {
		ListRowClickListener.super.listRowClick(evt);
		// Keeps the detail container in step with the list row the user clicked.
		dorwFloatLayer();
	}

	@Override
	public void entryRowClick(RowClickEvent evt) {
		RowClickEventListener.super.entryRowClick(evt);
		EntryGrid entryGrid = (EntryGrid) evt.getSource();
		// Handles only the card grid "entry", and opens the error records behind the clicked card.
		if (StringUtils.equals("entry", entryGrid.getKey())) {
			int index = evt.getRow();
			showErrorDataByIndex(index);
		}
	}

	/**
	 * 根据当前选中的异常数据分类卡片显示对应的所有异常数据
	 *
	 * @param index 异常卡片所在位置
	 */
	private void showErrorDataByIndex(int index) {
		// Reads the JSON id list stored in the card's "ids" field. If the list is not empty, it
		// opens an fcs_errordata list in a new tab limited to those ids. An empty list opens
		// nothing.
		String idStr = (String) getModel().getValue("ids", index);
		@SuppressWarnings("unchecked")
		List<Long> ids = (List<Long>) SerializationUtils.fromJsonString(idStr, List.class);
		if (ids.size() > 0) {
			QFilter idFilter = new QFilter("id", "in", ids);
			ListShowParameter listShowParameter = new ListShowParameter();
			ListFilterParameter lfp = new ListFilterParameter();
			lfp.setFilter(idFilter);
			listShowParameter.setListFilterParameter(lfp);
			listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			listShowParameter.setBillFormId("fcs_errordata");
			listShowParameter.setCustomParam("clearfilter", "true");
			this.getView().showForm(listShowParameter);
		}
	}

	/**
	 * 在浮动容器中显示当前选中异常数据的详情，无选中时显示默认布局
	 */
	private void dorwFloatLayer() {
		// With a selected record, the "flexrisk" container shows fcs_float_layer with the bill id,
		// the entity number and the error id. Without one, it shows the default layout form.
		DynamicObject errorData = this.getSelectedData(false);
		if (errorData != null) {
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("fcs_float_layer");
			showParameter.getOpenStyle().setShowType(ShowType.InContainer);
			showParameter.getOpenStyle().setTargetKey("flexrisk");
			showParameter.setCustomParam("bizDataId", String.valueOf(errorData.getLong("billid")));
			showParameter.setCustomParam("entityNumber", errorData.getString("datatype"));
			showParameter.setCustomParam("errorDataId", errorData.getLong("id"));
			this.getView().showForm(showParameter);
		} else {
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("fcs_errordata_layout");
			showParameter.getOpenStyle().setShowType(ShowType.InContainer);
			showParameter.getOpenStyle().setTargetKey("flexrisk");
			this.getView().showForm(showParameter);
		}
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// Adds the cached filters each time the list builds its filter, so the list obeys the same
		// conditions as the cards and chart.
		e.getQFilters().addAll(this.getQFilterFromPagCache());
	}
}
