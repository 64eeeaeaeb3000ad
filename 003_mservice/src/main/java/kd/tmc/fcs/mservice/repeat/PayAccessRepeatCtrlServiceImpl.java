/*
 * Runs the duplicate-payment and over-amount control for a batch of target bills. checkRepeat
 * calls checkRepeatCtrl, which loads the bills' pay-access link records and takes distributed
 * locks on the IDs that lookup returns. For each bill it then finds an enabled fcs_checkctrl
 * scheme by control entity and source, and that scheme decides whether a duplicate check (by one
 * source-value field or by the link records) and an amount-rule check run for the current
 * operation. Hits are written back to the fcs_payaccess_record rows, either in the calling thread
 * or in a pool task, and a KDBizException carries the scheme message to the user. Granted lock IDs
 * live in a per-thread list that checkRepeat returns; the error paths release them before
 * throwing.
 */
package kd.tmc.fcs.mservice.repeat;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.log.PayLogger;
import kd.tmc.fbp.common.log.bean.RepeatCtrlLog;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.common.enums.RepeatCheckResultEnum;
import kd.tmc.fcs.common.helper.PayAccessHelper;
import kd.tmc.fcs.mservice.repeat.ctrl.CtrlDataBuilder;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 防重控制服务实现
 */
public class PayAccessRepeatCtrlServiceImpl {
	private static Log logger = LogFactory.getLog(PayAccessRepeatCtrlServiceImpl.class);

	/**
	 * Writes one RepeatCtrlLog per checked bill from the finally block of the per-bill loop.
	 */
	private static final PayLogger payLogger = PayLogger.create(PayAccessRepeatCtrlServiceImpl.class);
	//防重控制日志信息
	private RepeatCtrlLog repeatLog;

	/**
	 * Holds the lock IDs this thread holds during one checkRepeat call. checkRepeat copies it
	 * out and removes it in its finally, so a pooled thread never carries IDs into its next call.
	 */
	private static final ThreadLocal<List<String>> heldLockIds = ThreadLocal.withInitial(ArrayList::new);

	/***
	 * 执行防重控制校验
	 * @param destBills   目标单数据
	 * @param opKey       当前执行操作
	 * @param isWorkFlow  是否工作流
	 * @return 申请到的分布式锁ID
	 * @throws InterruptedException
	 */
	public  List<String> checkRepeat(DynamicObject[] destBills, String opKey, boolean isWorkFlow) throws InterruptedException {
		logger.info("调用防重控制实现方法");
		boolean isAsyncValid = PayAccessHelper.isAsyncValid();
		// The blacklist lookup uses the first bill's entity name, so destBills must be non-empty
		// and all of one entity type.
		boolean isBlackList = PayAccessHelper.isInBlackList(destBills[0].getDynamicObjectType().getName());
		try {
			checkRepeatCtrl(destBills, opKey, isWorkFlow);
			logger.info("调用防重控制结束");
			// Reused as the show-result switch: true only when async validation is off and the
			// entity is blacklisted, the one mode where checkRepeatCtrl saves results
			// synchronously without throwing, so they must be read back and raised here.
			isAsyncValid = !isAsyncValid && isBlackList;
			if(isAsyncValid) {
				logger.info("调用防重控制异步消息提示方法");
				showRepeatResult(destBills);
			}
			// Copied before the finally clears the thread-local, so the caller keeps the granted
			// lock IDs and can release them later.
			return new ArrayList<>(heldLockIds.get());
		} finally {
			heldLockIds.remove();
		}
	}

	/**
	 * 防重控制.
	 * 1.获取到目标单对应的源头，且源头存在响应单据列表，则执行本次防重控制（未对源头单据进行校验）
	 * 2.判断防重控制方案，是否在当前对应的单据和操作上生效
	 * 	 如果生效则进一步校验是否重复
	 * 3.判断防重控制方案，是否在当前对应的单据和操作上生效
	 *   如果生效则进一步校验是否超过额度
	 *
	 * @param bills   - 目标单的数据
	 * @param opKey   - 当前执行操作
	 * @param isWorkFlow   -工作流
	 */
	private void checkRepeatCtrl(DynamicObject[] bills, String opKey, boolean isWorkFlow) throws InterruptedException {
		//step1.获取记录
		Pair<Map<Long, List<DynamicObject>>, List<String>> pair = PayAccessHelper.getPayAccessRecordByDestBills(bills);
		// Keyed by target bill id; the right side of the pair holds the IDs to lock.
		Map<Long, List<DynamicObject>> payRecordsByBillId = pair.getLeft();
		//step2.如果源头和目标关联不存在直接结束校验
		if (payRecordsByBillId.size() <= 0) {
			// Returning before any lock request leaves the lock list empty, so checkRepeat returns
			// an empty list.
			return;
		}

		String destEntityNumber = bills[0].getDataEntityType().getName();
		boolean isAsyncValid = PayAccessHelper.isAsyncValid();
		boolean isBlackList = PayAccessHelper.isInBlackList(destEntityNumber);

		//step3.申请分布式锁，申请不到时非工作流给出提示，工作流等待后重试
		Map<String, Boolean> request = MutexServiceHelper.batchRequestWithLostTime(pair.getRight(), destEntityNumber, "repeatctrl");
		// The result maps each lock ID to whether it was granted; granted IDs are appended to the
		// thread's list and failed ones are collected next.
		heldLockIds.get().addAll(request.entrySet().stream().filter(Entry::getValue).map(Entry::getKey).collect(Collectors.toList()));
		logger.info("申请到分布式锁:" + JSON.toJSONString(heldLockIds.get()));
		List<String>  requestFailIds = request.entrySet().stream().filter(s -> !s.getValue()).map(Entry::getKey).collect(Collectors.toList());
		if (EmptyUtil.isNoEmpty(requestFailIds)) {
			// Interactive callers get no partial check: any granted locks are released and the
			// failing IDs go into the error text.
			if (!isWorkFlow) {
				if (heldLockIds.get().size() > 0) {
					MutexServiceHelper.batchRelease(heldLockIds.get(), destEntityNumber, "repeatctrl");
					logger.info("释放分布式锁:" + JSON.toJSONString(heldLockIds.get()));
				}
				String failIds = JSON.toJSONString(requestFailIds);
				logger.info("防重获取不到锁ID：" + failIds);
				throw new KDBizException(ResManager.loadKDString("获取不到防重互斥锁，请稍后处理，锁ID：%s", "PayAccessRepeatCtrlServiceImpl_1", "tmc-fcs-mservice",failIds));
			} else {
				logger.info("重试防重获取不到锁ID：" + JSON.toJSONString(requestFailIds));
				// Workflow callers wait 3 s, give back the locks they got and run the whole check
				// again; the retry does the check, so this call ends there.
				Thread.sleep(3000);
				if (heldLockIds.get().size() > 0) {
					MutexServiceHelper.batchRelease(heldLockIds.get(), destEntityNumber, "repeatctrl");
					logger.info("释放分布式锁:" + JSON.toJSONString(heldLockIds.get()));
					heldLockIds.get().clear();
				}
				// The recursive call requests every lock afresh; if any ID is still held elsewhere
				// it waits another 3 s and repeats.
				checkRepeatCtrl(bills, opKey, isWorkFlow);
				return;
			}
		}

		//step5.逐笔执行进行校验防重
		for (DynamicObject bill : bills) {
			long time = System.nanoTime();
			try {
				// The log is a field, so the catch and finally blocks below always see the current
				// bill's log.
				repeatLog = createRepeatLog(bill);
				// A bill with no link records is skipped; no scheme is set on its log, so nothing
				// is written to payLogger.
				List<DynamicObject> payRecordList = payRecordsByBillId.get(bill.getLong("id"));
				if (payRecordList == null || payRecordList.size() <= 0) {
					String message = ResManager.loadKDString("没有查到链路信息。", "PayAccessRepeatCtrlServiceImpl_0", "tmc-fcs-mservice");
					logger.info(message);
					continue;
				}
				//step6.根据源头获取防重控制方案
				String srcEntityNumber = payRecordList.get(0).getString("srcentity");
				QFilter qFilter = new QFilter("ctrlentity", QCP.equals, destEntityNumber);
				// For custom links the link's srcentity value is matched against the scheme's
				// customsign field instead of its srcentity.
				boolean isCustom = "custom".equals(payRecordList.get(0).getString("newway"));
				if (isCustom) {
					qFilter.and("customsign", QCP.equals, srcEntityNumber);
				} else {
					qFilter.and("srcentity", QCP.equals, srcEntityNumber);
				}
				qFilter.and("enable", QCP.equals, "1");
				// No enabled scheme means neither check runs for this bill and no result is saved.
				DynamicObject repeatSet = TmcDataServiceHelper.loadSingleFromCache("fcs_checkctrl", new QFilter[]{qFilter});
				if (EmptyUtil.isNoEmpty(repeatSet)) {
					logger.info("查到防重设置：" + repeatSet.getString("number"));
					Long srcBillPkId = payRecordList.get(0).getLong("srcbillpkid");
					setRepeatSetLog(repeatLog, repeatSet, srcEntityNumber, destEntityNumber, srcBillPkId, bill.getLong("id"));
					//操作
					Set<String> opRepeatSet = Arrays.stream(repeatSet.getString("repeatop").replaceFirst(",", "").split(",")).collect(Collectors.toSet());
					Set<String> opCtrlSet = Arrays.stream(repeatSet.getString("ctrlamtop").replaceFirst(",", "").split(",")).collect(Collectors.toSet());
					//step6.1执行防重逻辑校验
					List<DynamicObject> repeatPayRecrods = new ArrayList<>();
					// The duplicate check runs only when the scheme enables it and lists the
					// current opKey among its duplicate operations.
					if (repeatSet.getBoolean("isrepeat") && opRepeatSet.contains(opKey)) {
						logger.info("调用重推校验逻辑");
						//根据防重类型进行校验
						boolean isRepeatByRecord = repeatSet.getBoolean("isbyrecord");
						// The scheme's stored filter narrows which control-entity rows count as
						// existing duplicates.
						QFilter ctrlEntityFilter = getCtrlEntityFilter(repeatSet);
						if (!isRepeatByRecord) {
							repeatPayRecrods = checkRepeatCtrlBySingleField(bill, payRecordList, repeatSet, ctrlEntityFilter);
						} else {
							repeatPayRecrods = checkRepeatCtrlByPayRecord(bill, payRecordList, repeatSet, ctrlEntityFilter);
						}
					}
					//step6.2执行超过额度逻辑校验
					Boolean isMatchCtrlRule = Boolean.TRUE;
					if (repeatSet.getBoolean("isctrlamt") && opCtrlSet.contains(opKey)) {
						logger.info("调用超额校验逻辑");
						boolean isLoad = repeatSet.getBoolean("isload");
						if (isLoad) {
							CtrlDataBuilder ctrlDataBuilder = new CtrlDataBuilder(bill, repeatSet);
							isMatchCtrlRule = ctrlDataBuilder.isMatchCtrlRule();
						}
					}

					if (isAsyncValid) {
						// In async mode these link records are reported through the message queue
						// before the outcome is known; failures are marked later by saveException.
						List<Long> recordId = payRecordList.stream().map(s -> s.getLong("id")).collect(Collectors.toList());
						updateRecordSuccess(recordId);
					}

					//step6.3是否存在校验
					String message = "";
					Set<Long> repeatRecordIds = new HashSet<>();
					Set<Long> ctrlAmtRecordIds = new HashSet<>();
					if (EmptyUtil.isNoEmpty(repeatPayRecrods)) {
						message = repeatSet.getString("repeatmessage");
						// If both checks hit, the excess result set below overwrites this one, so
						// the log shows EXCESS.
						repeatLog.setCheckresult(RepeatCheckResultEnum.REPEAT.getValue());
						repeatRecordIds = repeatPayRecrods.stream().map(r -> r.getLong("id")).collect(Collectors.toSet());
					}
					if (!isMatchCtrlRule) {
						// Both texts are joined with a full-width semicolon, e.g. "repeat text"
						// and "amount text" give "repeat text；amount text".
						message = message + (EmptyUtil.isNoEmpty(message) ? "；" : "") + repeatSet.getString("ctrlmessage");
						repeatLog.setCheckresult(RepeatCheckResultEnum.EXCESS.getValue());
						// An amount excess marks every link record of the bill, not only the ones
						// matched by the duplicate check.
						ctrlAmtRecordIds = payRecordList.stream().map(r -> r.getLong("id")).collect(Collectors.toSet());
					}

					//step7.异常处理：通过异常方式返回前端用户，并将异常记录保存，中断后用户可查看链路上的异常信息
					if (EmptyUtil.isNoEmpty(repeatRecordIds) || EmptyUtil.isNoEmpty(ctrlAmtRecordIds)) {
						// Async mode saves the results in a pool task that keeps the request
						// context, then stops the operation at once with the combined message.
						if (isAsyncValid) {
							// 异步校验模式：异步保存结果后抛出异常
							Set<Long> finalRepeatRecordIds = repeatRecordIds;
							Set<Long> finalCtrlAmtRecordIds = ctrlAmtRecordIds;
							String finalMessage = message;
							ThreadPools.executeOnceIncludeRequestContext("saveException", () -> {
								saveException(finalRepeatRecordIds, finalCtrlAmtRecordIds, finalMessage);
							});
							throw new KDBizException(TmcErrorCode.COMMON, message);
						} else {
							// Outside async mode nothing is thrown here; a blacklisted entity
							// saves synchronously so showRepeatResult can read the flags back,
							// other entities save in the background and the operation continues.
							if (isBlackList) {
								// 黑名单同步保存
								saveException(repeatRecordIds, ctrlAmtRecordIds, message);
							} else {
								Set<Long> finalRepeatRecordIds1 = repeatRecordIds;
								Set<Long> finalCtrlAmtRecordIds1 = ctrlAmtRecordIds;
								String finalMessage1 = message;
								ThreadPools.executeOnceIncludeRequestContext("saveException", () -> {
									saveException(finalRepeatRecordIds1, finalCtrlAmtRecordIds1, finalMessage1);
								});
							}
						}
					}
				}
			} catch (Exception e) {
				// 获取错误信息
				String exceptionStr = ExceptionUtils.getExceptionStackTraceMessage(e);
				// The stack trace is stored on the bill's log, which the finally block writes if a
				// scheme was found.
				repeatLog.setException(exceptionStr);
				// Only business exceptions release the locks and abort the batch; any other
				// exception is swallowed and the loop moves on to the next bill.
				if (e instanceof KDBizException) {
					//释放锁
					if (heldLockIds.get().size() > 0) {
						MutexServiceHelper.batchRelease(heldLockIds.get(), destEntityNumber, "repeatctrl");
						logger.info("释放分布式锁:" + JSON.toJSONString(heldLockIds.get()));
					}
					throw e;
				}
			} finally {
				// Nanoseconds to whole milliseconds by integer division, e.g. 2,750,000 ns gives 2
				// ms.
				long costMs = ((System.nanoTime() - time) / 1000 / 1000);
				repeatLog.setCostTime(costMs);
				// Only bills whose log got a scheme from setRepeatSetLog are logged.
				if (EmptyUtil.isNoEmpty(repeatLog.getRepeatset())) {
					payLogger.log(repeatLog);
				}
			}
		}
	}

	private void updateRecordSuccess(List<Long> recordId) {
		// 发送消息更新支付链路记录的防重控制结果
		MessagePublisher pub = null;
		try {
			pub = MQFactory.get().createSimplePublisher("tmc", "fcs.checkrepeat");
			Map<String, Object> msgParamMap = new HashMap<>();
			msgParamMap.put("type", "update_payaccess_record");
			msgParamMap.put("data", SerializationUtils.toJsonString(recordId));
			pub.publish(msgParamMap);
		} catch (Exception e) {
			logger.error(e);
		} finally {
			if (pub != null) {
				pub.close();
			}
		}
	}

	/**
	 * 创建一个repeatLog
	 *
	 * @param destBill 目标单
	 * @return 防重控制日志
	 */
	private RepeatCtrlLog createRepeatLog(DynamicObject destBill) {
		// Starts a log for one target bill carrying the request trace id; the scheme fields are
		// filled later by setRepeatSetLog.
		RepeatCtrlLog ctrlLog = new RepeatCtrlLog();
		ctrlLog.setDestBillId(destBill.getLong("id"));
		ctrlLog.setLogType("repeatctrl");
		ctrlLog.setTime(System.currentTimeMillis());
		ctrlLog.setTraceId(String.valueOf(RequestContext.get().getTraceId()));
		return ctrlLog;
	}

	private void setRepeatSetLog(RepeatCtrlLog ctrlLog, DynamicObject repeatSet, String srcEntityNumber, String destEntityNumber, Long srcBillPkId, Long destBillPkId) {
		// Fills the scheme fields only when the log belongs to the given target bill; the single
		// call site passes the same bill, so they always match there.
		if (ctrlLog.getDestBillId().compareTo(destBillPkId) == 0) {
			ctrlLog.setRepeatset(repeatSet.getLong("id"));
			ctrlLog.setSourceBillType(srcEntityNumber);
			ctrlLog.setDestBillType(destEntityNumber);
			ctrlLog.setSourceBillId(srcBillPkId);
		}
	}

	/**
	 * 根据字段的数据类型构造in过滤条件
	 *
	 * @param srcSingleField 过滤字段
	 * @param srcId          过滤值
	 * @param dataType       字段数据类型
	 * @return 过滤条件
	 */
	private QFilter getFilterByDataType(String srcSingleField, Set<Object> srcId, String dataType) {
		QFilter filter;
		// A String field gets the values as text; any other type gets them parsed as Long, e.g.
		// Integer 42 becomes 42L, and a non-numeric value throws NumberFormatException.
		if ("String".equals(dataType)) {
			filter = new QFilter(srcSingleField, QCP.in, srcId.stream().map(Object::toString).collect(Collectors.toList()));
		} else {
			filter = new QFilter(srcSingleField, QCP.in, srcId.stream().map(s -> Long.parseLong(s.toString())).collect(Collectors.toList()));
		}
		return filter;
	}

	/**
	 * 获取防重控制实体的过滤条件
	 *
	 * @param repeatSet 防重设置
	 * @return 过滤条件
	 */
	private QFilter getCtrlEntityFilter(DynamicObject repeatSet) {
		String filter_tag = repeatSet.getString("filter_tag");
		// The scheme keeps its filter as serialized JSON; it is rebuilt against the control
		// entity's metadata into a query filter.
		FilterCondition filter = SerializationUtils.fromJsonString(filter_tag, FilterCondition.class);
		String ctrlentity = repeatSet.getDynamicObject("ctrlentity").getString("number");
		MainEntityType dataType = EntityMetadataCache.getDataEntityType(ctrlentity);
		FilterBuilder fb = new FilterBuilder(dataType, filter, true);
		fb.buildFilter(true);
		return fb.getQFilter();
	}

	/**
	 * 检查单字段是否重复
	 *
	 * @param bill           当前单据
	 * @param payRecordList  关联的支付记录
	 * @param repeatSet      防重设置
	 * @param filter         控制实体的过滤条件
	 * @return 重复的支付记录
	 */
	private List<DynamicObject> checkRepeatCtrlBySingleField(DynamicObject bill, List<DynamicObject> payRecordList, DynamicObject repeatSet, QFilter filter) {
		logger.info("目标单有存源单唯一值字段校验逻辑");
		// The field holds the source bill's unique value on the control entity; its Java type's
		// simple name picks how getFilterByDataType builds the IN filter.
		String srcBillIdField = repeatSet.getString("srcbillidfield");
		String ctrlEntity = repeatSet.getDynamicObject("ctrlentity").getString("number");
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(ctrlEntity);
		String dataType = mainType.getAllFields().get(srcBillIdField).getPropertyType().getSimpleName();
		IDataEntityProperty property = mainType.findProperty(srcBillIdField);
		// A header field is compared once per bill; a field on an entry is compared per entry row.
		if (!(property.getParent() instanceof EntryType)) {
			//需要排除单据自身
			Long billId = bill.getLong("id");
			//获取目标单的源头Id值
			Set<Object> srcBillId = new HashSet<>(4);
			// The bill itself would match its own value, so its id is excluded in the match below.
			srcBillId.add(bill.get(srcBillIdField));

			//查询控制实体中源头唯一值相同的单据
			QFilter qFilter = filter != null ? filter : QFilter.of("1 = 1");
			qFilter.and(getFilterByDataType(srcBillIdField, srcBillId, dataType));
			DynamicObjectCollection bills = QueryServiceHelper.query(ctrlEntity, srcBillIdField + ",id", qFilter.toArray());
			logger.info("查询到的单据：" + SerializationUtils.toJsonString(bills));
			// A duplicate is another control-entity row with the same value that is neither "0"
			// nor empty; such values are treated as unset.
			boolean isRepeat = bills.stream().anyMatch(v -> (!billId.equals(v.getLong("id"))) && !"0".equals(v.getString(srcBillIdField)) && EmptyUtil.isNoEmpty(v.getString(srcBillIdField)));
			logger.info("是否重复：" + isRepeat);
			if (isRepeat) {
				// A header duplicate marks all of the bill's link records.
				return payRecordList;
			}
		} else {
			// 找到字段对应的单据体属性
			//分录标识
			String entryName = property.getParent().getName();
			String destEntryId = entryName + ".id";
			String srcEntryIdField = entryName + "." + srcBillIdField;

			//获取目标单的源头Id值
			DynamicObjectCollection entrys = bill.getDynamicObjectCollection(entryName);
			// Maps each entry id to its source value; toMap throws if two entries share an id.
			Map<Long, Object> entryMap = entrys.stream().collect(Collectors.toMap(r -> r.getLong("id"), r -> r.get(srcBillIdField)));
			Set<Object> srcBillIds = new HashSet<>(entryMap.values());

			//查询控制实体中分录源头唯一值相同的数据
			QFilter qFilter = filter != null ? filter : QFilter.of("1 = 1");
			qFilter.and(getFilterByDataType(srcEntryIdField, srcBillIds, dataType));
			DynamicObjectCollection bills = QueryServiceHelper.query(ctrlEntity, destEntryId + "," + srcEntryIdField, qFilter.toArray());
			logger.info("查询到的单据：" + SerializationUtils.toJsonString(bills));
			//排除分录自身的重复和本身的重复
			List<DynamicObject> findData = bills.stream()
					.filter(v -> !entryMap.containsKey(v.getLong(destEntryId)) && !"0".equals(v.getString(srcEntryIdField)) && EmptyUtil.isNoEmpty(v.getString(srcEntryIdField)))
					.collect(Collectors.toList());
			boolean isRepeat = findData.size() > 0;
			logger.info("是否重复：" + isRepeat);
			if (isRepeat) {
				// Link records whose destbillid is one of this bill's entry ids are returned; when
				// none match, all link records are returned instead.
				List<DynamicObject> repeatPayRecrods = payRecordList.stream().filter(r -> entryMap.containsKey(r.getLong("destbillid"))).collect(Collectors.toList());
				// 返回对应分录的链路记录
				if (repeatPayRecrods.size() > 0) {
					return repeatPayRecrods;
				}
				// 否则返回全部链路记录
				return payRecordList;
			}
		}
		// An empty list tells the caller no duplicate was found.
		return new ArrayList<>(10);
	}

	/**
	 * 通过支付链路判断是否重复
	 *
	 * @param destBill      当前单据
	 * @param payRecordList 关联的支付记录
	 * @param repeatSet     防重设置
	 * @param filter        控制实体的过滤条件
	 * @return 重复的支付记录
	 */
	private List<DynamicObject> checkRepeatCtrlByPayRecord(DynamicObject destBill, List<DynamicObject> payRecordList, DynamicObject repeatSet,
														   QFilter filter) {
		logger.info("通过支付链路判重逻辑");
		// Header mode uses only the first link record, assuming one link per target bill.
		DynamicObject firstPayRecord = payRecordList.get(0);
		String destIdProp = firstPayRecord.getString("destidprop");
		String ctrlEntity = repeatSet.getDynamicObject("ctrlentity").getString("number");
		List<DynamicObject> repeatPayRecrods = new ArrayList<>();
		if ("head".equals(destIdProp)) {
			Long thisBillId = firstPayRecord.getLong("destbillid");    //当前目标单id
			//根据源单查询支付链路，排除当前目标单,得到其他目标单id
			Long srcBillId = firstPayRecord.getLong("srcbillid");
			// Every link record from the same source bill points at some target; those other than
			// this one are candidate duplicates.
			Map<Object, DynamicObject> payRecordsBySrcBillId = TmcDataServiceHelper.loadFromCache("fcs_payaccess_record", "id,destbillid",
					new QFilter[]{new QFilter("srcbillid", QCP.equals, srcBillId)});
			List<Long> destIdList = new ArrayList<>();
			payRecordsBySrcBillId.forEach((key, record) -> {
				Long id = record.getLong("destbillid");
				if (!id.equals(thisBillId)) {
					destIdList.add(id);
				}
			});
			// A source used by this target alone cannot be a duplicate.
			if (EmptyUtil.isEmpty(destIdList)) {
				return repeatPayRecrods;
			}
			//判断目标单是否存在
			QFilter qFilter = new QFilter("id", QCP.in, destIdList);
			if (EmptyUtil.isNoEmpty(filter)) {
				qFilter.and(filter);
			}
			// A candidate counts only if it still exists in the control entity and passes the
			// scheme filter, so a deleted target no longer blocks reuse.
			boolean isRepeat = TmcDataServiceHelper.exists(ctrlEntity, qFilter.toArray());
			logger.info("是否重复：" + isRepeat);
			if (isRepeat) {
				repeatPayRecrods.add(firstPayRecord);
			}
		} else if ("entry".equals(destIdProp)) {
			// Entry mode repeats the same test per link record, using entry ids in the entry's id
			// field and flagging only the matching rows.
			String destEntryId = firstPayRecord.getString("destentryprop") + ".id";
			for (DynamicObject payRecord : payRecordList) {
				Long thisEntryId = payRecord.getLong("destbillid");        //当前目标单分录id
				//根据源单查询支付链路，排除当前目标单分录,得到其他目标单分录id
				Long srcBillId = payRecord.getLong("srcbillid");
				Map<Object, DynamicObject> payRecordsBySrcBillId = TmcDataServiceHelper.loadFromCache("fcs_payaccess_record", "id,destbillid",
						new QFilter[]{new QFilter("srcbillid", QCP.equals, srcBillId)});
				List<Long> destIdList = new ArrayList<>();
				payRecordsBySrcBillId.forEach((key, record) -> {
					Long id = record.getLong("destbillid");
					if (!id.equals(thisEntryId)) {
						destIdList.add(id);
					}
				});
				if (EmptyUtil.isEmpty(destIdList)) {
					continue;
				}

				//判断目标单分录是否存在
				QFilter qFilter = new QFilter(destEntryId, QCP.in, destIdList);
				if (EmptyUtil.isNoEmpty(filter)) {
					qFilter.and(filter);
				}
				boolean isRepeat = TmcDataServiceHelper.exists(ctrlEntity, qFilter.toArray());
				logger.info("是否重复：" + isRepeat);
				if (isRepeat) {
					//记录重复的链路行
					repeatPayRecrods.add(payRecord);
				}
			}
		}
		return repeatPayRecrods;
	}

	/**
	 * 保存校验结果
	 *
	 * @param repeatRecordIds  重复的链路记录id
	 * @param ctrlAmtRecordIds 超额的链路记录id
	 * @param message          提示信息
	 */
	private void saveException(Set<Long> repeatRecordIds, Set<Long> ctrlAmtRecordIds, String message) {
		// Both sets are merged so one load covers records flagged by either check.
		Set<Long> ids = new HashSet<>();
		ids.addAll(repeatRecordIds);
		ids.addAll(ctrlAmtRecordIds);
		// 加载链路记录并写入校验结果
		DynamicObject[] payRecrods = TmcDataServiceHelper.load("fcs_payaccess_record", "isrepeatresult,isexcessresult,errormessage,success",
				new QFilter[]{new QFilter("id", QCP.in, ids)});
		for (DynamicObject one : payRecrods) {
			if (repeatRecordIds.contains(one.getLong("id"))) {
				// A record in both sets gets both flags.
				one.set("isrepeatresult", "1");
			}
			if (ctrlAmtRecordIds.contains(one.getLong("id"))) {
				one.set("isexcessresult", "1");
			}
			String initMessage = one.getString("errormessage");
			// The new text is put before any earlier text, e.g. "B" over "A" gives "B; A".
			if (EmptyUtil.isEmpty(initMessage)) {
				one.set("errormessage", message);
			} else {
				one.set("errormessage", message + "; " + initMessage);
			}
		}
		SaveServiceHelper.save(payRecrods);
	}

	/**
	 * 异步模式下，需要通过目标单去查询源头单的所有目标单；
	 * 如果目标单中存在未通过或者超额则通过异常提示前端用户，反之代表通过
	 *
	 * @param destBill 目标单数据
	 */
	private void showRepeatResult(DynamicObject[] destBill) {
		// The raw Set holds the target bills' primary keys, which match the records' destbillpkid.
		Set ids = Arrays.stream(destBill).map(DataEntityBase::getPkValue).collect(Collectors.toSet());
		QFilter filter = new QFilter("destbillpkid", QCP.in, ids);
		Map<Object, DynamicObject> records = TmcDataServiceHelper.loadFromCache("fcs_payaccess_record", "fulllinkid,errormessage", filter.toArray());
		Set<String> fullLinkIds = records.values().stream().map(v -> v.getString("fulllinkid")).collect(Collectors.toSet());
		// Each fulllinkid holds comma-separated ids, so all are joined and split again, e.g.
		// "11,12" and "13" give 11, 12 and 13.
		List fullLinkLongIds = Arrays.asList((Long[]) ConvertUtils.convert(String.join(",", fullLinkIds).split(","), Long.class));
		filter = new QFilter("destbillid", QCP.in, fullLinkLongIds);
		// Only link records flagged by either check along those full links are collected.
		QFilter filterR = new QFilter("isrepeatresult", QCP.equals, true);
		filterR = filterR.or(new QFilter("isexcessresult", QCP.equals, true));
		filter.and(filterR);
		Map<Object, DynamicObject> fullLinkRecords = TmcDataServiceHelper.loadFromCache("fcs_payaccess_record", "id,fulllinkid,errormessage,success",
				filter.toArray());
		if (fullLinkRecords.size() > 0) {
			StringBuilder builder = new StringBuilder();
			for (DynamicObject record : fullLinkRecords.values()) {
				String message = record.getString("errormessage");
				// Messages are joined one per line.
				if (builder.length() > 0) {
					builder.append("\n").append(message);
				} else {
					builder.append(message);
				}
			}

			List<Long> recordList = fullLinkRecords.values().stream().map(s -> s.getLong("id")).collect(Collectors.toList());
			// Reports these record ids through the same queue message used in async mode before
			// failing.
			updateRecordSuccess(recordList);

			// Locks are released before the throw because checkRepeat then never returns the list
			// to its caller.
			if (heldLockIds.get() != null && heldLockIds.get().size() > 0) {
				String destEntityNumber = destBill[0].getDataEntityType().getName();
				MutexServiceHelper.batchRelease(heldLockIds.get(), destEntityNumber, "repeatctrl");
				logger.info("异步释放分布式锁:" + JSON.toJSONString(heldLockIds.get()));
			}

			// Raising here stops the operation with the saved messages; with no flagged records
			// the method returns and the check passes.
			throw new KDBizException(TmcErrorCode.COMMON, builder.toString());
		}
	}
}
