/*
 * Runs a batch change of manufacturing BOMs from a form. The user picks BOMs in the bill list and
 * fills the component entry rows. Confirming the "confirm" message box resets the run state and
 * opens a modal progress-bar form, passing it the selected BOM ids. When that form closes, the
 * success count, error count and error text are read from the page cache and shown as a summary.
 * checkChangeEntry validates each component row and adds to the shared counters. branchBillHandle
 * groups BOMs by BOM type and hands them in fixed-size batches to
 * BatchBomToECNBusiness.doEcnmodify.
 */
package kd.mmc.pdm.formplugin.batchmftbom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.pdm.common.metrics.IntellExceBizMetricsHelper;
import kd.mmc.pdm.common.metrics.IntellExceBizMetricsRecord;
import kd.mmc.pdm.common.util.CheckBOMUtils;
import kd.mmc.pdm.common.util.MMCUtils;
import kd.mmc.pdm.common.util.batchbom.BatchBOMUtils;

/**
 * The run state is kept in instance fields; confirmCallBack resets it before each run so counts
 * and messages from an earlier run do not carry over.
 */
public class BatchMFTBomRangeEditPlugin extends AbstractFormPlugin
		implements TabSelectListener, BeforeF7SelectListener, HyperLinkClickListener {

	private static final Log logger = LogFactory.getLog(BatchMFTBomRangeEditPlugin.class);

	/**
	 * Reloaded from the form's "modifyFileds" custom parameter on every confirm; it is an empty
	 * list when that parameter is absent.
	 */
	public List<String> modifyField = new ArrayList<>();

	/**
	 * Holds -1 until checkChangeEntry assigns it from getFormParamOrg.
	 */
	public Long changeOrg = -1L;

	public DynamicObject changeOrgDO = null;
	
	/**
	 * Replaced on confirm, then replaced again when the progress bar closes, with the text it
	 * stored under "errorMsgFormBar".
	 */
	public StringBuffer errorMsg = new StringBuffer();

	public StringBuffer errorEntry = new StringBuffer();
	
	/**
	 * Counted per component row by checkChangeEntry, reset to zero on confirm, and overwritten
	 * from the page cache when the progress bar closes.
	 */
	private int successCount = 0;

	private int errorCount = 0;

	/**
	 * Extra field names whose values are added to the duplicate key of B/C rows; reloaded from
	 * BatchBOMUtils.getParamExtUniqueFields on each confirm.
	 */
	private Map<String, String> extUniqueFields = new HashMap<String, String>(4);

	//子项的物料、版本号、辅助属性不能重复：变更类型为B和C的行，子项必须是唯一的，
	//如果子项有重复，进行提示。
	private boolean checkChangeEntry(StringBuilder logEntryErrorMsg, StringBuilder infoStr) {
		// With no rows, only the message is added and false is returned; the counters and infoStr
		// stay untouched.
		DynamicObjectCollection changeEntrys = (DynamicObjectCollection) getModel().getEntryEntity("entry");
		if (changeEntrys == null || changeEntrys.isEmpty()) {
			logEntryErrorMsg.append(ResManager.loadKDString("请填写组件信息。", "BatchMFTBomRangeEditPlugin_2",
					"mmc-pdm-formplugin", new Object[0]));
			return false;
		}
		changeOrg = this.getFormParamOrg();
		// isAddEntry turns false at the first failing check in any row and never turns back;
		// successFlag tracks only the current row.
		boolean isAddEntry = true;
		// Maps each duplicate key "materialId:versionId:auxPropId", plus any extension values, to
		// the 1-based row numbers that produced it.
		Map<String, List<Integer>> resetMap = new HashMap<>(4);
		// row is the 0-based index and messages show row + 1; every path that leaves an iteration
		// early increments it first, so numbering stays aligned.
		int row = 0;
		String resetText = "";
		for (DynamicObject changeEntry : changeEntrys) {
			boolean successFlag = true;
			//对组件进行校验：校验基本项
			String materialStr = CheckBOMUtils.checkEntryMaterial(changeEntry, row + 1);
			if (!StringUtils.isBlank(materialStr)) {
				materialStr = materialStr.replace("。", "。\n");
				logEntryErrorMsg.append(materialStr);
				isAddEntry = false;
				successFlag = false;
				row = row + 1;
				errorCount++;
				continue;
			}

			//对组件进行校验：辅助属性
			String auxpropertyStr = CheckBOMUtils.checkEntryAuxproperty(changeEntry, row + 1, changeOrgDO);
			if (!StringUtils.isBlank(auxpropertyStr)) {
				auxpropertyStr = auxpropertyStr.replace("。", "。\n");
				logEntryErrorMsg.append(auxpropertyStr);
				isAddEntry = false;
				successFlag = false;
			}
			
			//对组件进行校验：不能选择变式物料作为bom的组件。
			DynamicObject entmaterial = MMCUtils.getDynamicObjectDynamicObjectData(changeEntry, "entrymaterialid");
			if (entmaterial != null && entmaterial.containsProperty("isvariant")
					&& entmaterial.getBoolean("isvariant")) {
				String s = String.format(
						ResManager.loadKDString("物料%1$s：变式物料不能作为BOM的组件。", "BatchMFTBomRangeEditPlugin_78",
								"mmc-pdm-formplugin", new Object[0]),
						entmaterial.getString("number"));
				s = s.replace("。", "。\n");
				logEntryErrorMsg.append(s);
				isAddEntry = false;
				successFlag = false;
			}
		
			String changeType = MMCUtils.getDynamicObjectStringData(changeEntry, "changetype");
			// Only rows of change type B or C take part in the uniqueness check. For example, if
			// rows 2 and 5 are both B with key "100:7:9", row 5 is added to the list [2, 5],
			// counted as an error and skips the quantity and required-field checks.
			if (StringUtils.equals(changeType, "B")
					|| StringUtils.equals(changeType, "C")) {
				// 子项的物料、版本号、辅助属性不能重复
				DynamicObject materialDO = MMCUtils.getDynamicObjectDynamicObjectData(changeEntry, "entrymaterialid");
				Long materialId = MMCUtils.getDynamicObjectPK(materialDO);
				DynamicObject materialVersionDO = MMCUtils.getDynamicObjectDynamicObjectData(changeEntry, "entryversion");
				Long versionId = MMCUtils.getDynamicObjectPK(materialVersionDO);
				DynamicObject materialAuxProp = MMCUtils.getDynamicObjectDynamicObjectData(changeEntry, "entryauxproperty");
				Long auxPropId = MMCUtils.getDynamicObjectPK(materialAuxProp);
				StringBuilder entryEntryStr = new StringBuilder();
				entryEntryStr.append(materialId).append(":").append(versionId).append(":").append(auxPropId);
				//追加扩展的去重字段
				BatchBOMUtils.appendUniqueStr(extUniqueFields, entryEntryStr, changeEntry);
				
				if (resetMap.containsKey(entryEntryStr.toString())) {
					List<Integer> list = resetMap.get(entryEntryStr.toString());
					list.add(row + 1);
					// Set once, and only when a duplicate row is of type C; the same suffix is
					// then added to every duplicate message built below.
					if (StringUtils.equals(resetText, "") && StringUtils.equals(changeType, "C")) {
						resetText = ResManager.loadKDString("被替换的", "BatchMFTBomRangeEditPlugin_3",
								"mmc-pdm-formplugin", new Object[0]);
					}
					isAddEntry = false;
					successFlag = false;
					row = row + 1;
					errorCount++;
					continue;
				}
				List<Integer> rowList = new ArrayList<>(1);
				rowList.add(row + 1);
				resetMap.put(entryEntryStr.toString(), rowList);
			}
			
			//校验数量
			String qtyEntryStr = CheckBOMUtils.qtyEntryValidate(changeEntry, row);
			if (!StringUtils.isEmpty(qtyEntryStr)) {
				logEntryErrorMsg.append(qtyEntryStr);
				isAddEntry = false;
				successFlag = false;
			}
			
			//校验：是否包含必填项
			String ownerType = MMCUtils.getDynamicObjectStringData(changeEntry, "entryownertype");
			String issueMode = MMCUtils.getDynamicObjectStringData(changeEntry, "entryissuemode");
			String isBackLush = MMCUtils.getDynamicObjectStringData(changeEntry, "entryisbackflush");
			StringBuilder mustErrorMsg = new StringBuilder();
			// Supply mode, issue mode and backflush are all required; their messages are joined
			// with a full-width comma and ended once with "。\n".
			if (StringUtils.isEmpty(ownerType)) {
				isAddEntry = false;
				successFlag = false;
				mustErrorMsg.append(
						String.format(ResManager.loadKDString("请填写组件分录第%s行的“供应方式”。", "BatchMFTBomRangeEditPlugin_4",
								"mmc-pdm-formplugin", new Object[0]), row + 1));
			}
			if (StringUtils.isEmpty(issueMode)) {
				isAddEntry = false;
				successFlag = false;
				if (StringUtils.isNotEmpty(mustErrorMsg.toString())) {
					mustErrorMsg.append("，");
				}
				mustErrorMsg.append(
						String.format(ResManager.loadKDString("请填写第%s行组件分录的“领送料方式”。", "BatchMFTBomRangeEditPlugin_5",
								"mmc-pdm-formplugin", new Object[0]), row + 1));
			}
			if (StringUtils.isEmpty(isBackLush)) {
				if (StringUtils.isNotEmpty(mustErrorMsg.toString())) {
					mustErrorMsg.append("，");
				}
				mustErrorMsg.append(
						String.format(ResManager.loadKDString("请填写组件分录第%s行“倒冲”", "BatchMFTBomRangeEditPlugin_6",
								"mmc-pdm-formplugin", new Object[0]), row + 1));
				successFlag = false;
				isAddEntry = false;
			}
			if (StringUtils.isNotEmpty(mustErrorMsg.toString())) {
				mustErrorMsg.append("。\n");
				logEntryErrorMsg.append(mustErrorMsg);
			}
			
			// Rows that reach the end are counted exactly once here, as a success or as an error.
			row = row + 1;
			if (successFlag) {
				successCount++;
			} else {
				errorCount++;
			}
		}
		Iterator<Map.Entry<String, List<Integer>>> resetMapIterator;
		// After the loop, each key seen on more than one row produces one message listing its rows
		// joined by "、", for example "2、5".
		for (resetMapIterator = resetMap.entrySet().iterator(); resetMapIterator.hasNext();) {
			Map.Entry<String, List<Integer>> next = (Map.Entry<String, List<Integer>>) resetMapIterator.next();
			List<Integer> valueList = next.getValue();
			if (valueList != null && valueList.size() > 1) {
				StringBuffer valueMsg = new StringBuffer();
				for (int i = 0; i < valueList.size(); i++) {
					if (i == valueList.size() - 1) {
						valueMsg.append(valueList.get(i));
					} else {
						valueMsg.append(valueList.get(i)).append("、");
					}
				}
				valueMsg.append(resetText);
				String msg = String.format(ResManager.loadKDString("组件分录第%1$s组件编码、版本号、辅助属性重复。",
						"BatchMFTBomRangeEditPlugin_7", "mmc-pdm-formplugin", new Object[0]), valueMsg);
				logEntryErrorMsg.append(msg);
			}
		}
		// The heading is added whenever rows exist; only the boolean result tells whether
		// validation passed.
		infoStr.append(ResManager.loadKDString("组件校验失败", "BatchMFTBomRangeEditPlugin_11", "mmc-pdm-formplugin",
				new Object[0]));
		return isAddEntry;
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		// Only the "confirm" box is handled; choosing Cancel returns before any state is reset.
		if ("confirm".equals(messageBoxClosedEvent.getCallBackId())) {
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Cancel) {
				return;
			}
			// Resets all per-run state before the selection is read, so an early return below
			// leaves empty counters.
			this.extUniqueFields = BatchBOMUtils.getParamExtUniqueFields();
			this.modifyField = this.getModifyField();
			this.errorMsg = new StringBuffer();
			this.errorEntry = new StringBuffer();
			this.successCount = 0;
			this.errorCount = 0;
			BillList billList = (BillList) this.getControl("billlistap");
			ListSelectedRowCollection selectRows = billList.getSelectedRows().getBillListSelectedRowCollection();
			// Each primary key is cast to Long, so the bill list's keys must be Long values.
			Object[] entryPKValues = selectRows.getPrimaryKeyValues();
			
			if (entryPKValues == null || entryPKValues.length == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择要变更的BOM。",
						"BatchMFTBomRangeEditPlugin_0", "mmc-pdm-formplugin", new Object[0]));
				return;
			}
			Long[] bomIds = new Long[entryPKValues.length];
			for (int i = 0; i < entryPKValues.length; i++) {
				bomIds[i] = (Long) entryPKValues[i];
			}
			// Component rows must exist before the progress form opens, because nothing is changed
			// without them.
			DynamicObjectCollection entryEntity = (DynamicObjectCollection) this.getModel().getEntryEntity("entry");
			if (entryEntity == null || entryEntity.isEmpty()) {
				this.getView().showTipNotification(ResManager.loadKDString("请填写组件信息。",
						"BatchMFTBomRangeEditPlugin_2", "mmc-pdm-formplugin", new Object[0]));
				return;
			}
			logger.info("开始执行变更：");
			// 智能异常检测-批量变更BOM-记录开始时间
			IntellExceBizMetricsRecord confirmRecord = new IntellExceBizMetricsRecord();
			confirmRecord.setEntity("pdm_batchmftbom");
			confirmRecord.setNumber("batchbom_confirm");
			confirmRecord.recordStartTime();
			confirmRecord.setIdcount(String.valueOf(bomIds.length));
			IntellExceBizMetricsHelper.bizMetrics(confirmRecord.getStartTime(), confirmRecord.getLabels());
			FormShowParameter formShowParameter = this.getView().getFormShowParameter();
			// bomidArr is put into the map returned by getCustomParams, and that same map, along
			// with entries such as updatetype, is handed to the progress form.
			Map<String, Object> param = formShowParameter.getCustomParams();
			String updateType = String.valueOf(param.get("updatetype"));
			
			FormShowParameter progressBarShow = new FormShowParameter();
			progressBarShow.setFormId("pdm_batchbomprogessbar");
			progressBarShow.getOpenStyle().setShowType(ShowType.Modal);
			param.put("bomidArr", bomIds);
			progressBarShow.setCustomParams(param);
			// The "progressBar" action id is what closedCallBack matches to collect the results.
			progressBarShow.setCloseCallBack(new CloseCallBack(this, "progressBar"));
			this.getView().showForm(progressBarShow);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		if ("progressBar".equals(actionId)) {
			FormShowParameter formShowParameter = this.getView().getFormShowParameter();
			Map<String, Object> param = formShowParameter.getCustomParams();
			String updateType = String.valueOf(param.get("updatetype"));

			IPageCache pageCache = this.getPageCache();
			// Integer.parseInt throws if the progress form did not store these page-cache keys, so
			// the form must always write both counts before closing.
			this.successCount = Integer.parseInt(pageCache.get("successNumFormBar"));
			this.errorCount = Integer.parseInt(pageCache.get("errorNumFormBar"));
			this.errorMsg = new StringBuffer().append(pageCache.get("errorMsgFormBar"));

			// Unless updatetype is "B", the bill list is reloaded and the version cells of every
			// entry row are redrawn, so the grid shows the values now held in the model.
			if (!"B".equals(updateType)) {
				this.loadBillListTap();
				DynamicObjectCollection entryEntity = (DynamicObjectCollection) this.getModel()
						.getEntryEntity("entry");
				if (entryEntity != null && !entryEntity.isEmpty()) {
					IFormView view = this.getView();
					int size = entryEntity.size();
					for (int i = 0; i < size; i++) {
						view.updateView("entryversion", i);
						view.updateView("new_entryversion", i);
					}
				}
			}
			logger.info("变更结束；");
			StringBuilder info = new StringBuilder();
			String msg = String.format(ResManager.loadKDString("变更已完成，成功%1$s条，失败%2$s条。",
					"BatchMFTBomRangeEditPlugin_76", "mmc-pdm-formplugin", new Object[0]), successCount, errorCount);
			info.append(msg).append("\r\n");
			// The counts form the main text and the collected error text is shown as the detail.
			this.getView().showConfirm(info.toString(), this.errorMsg.toString(), MessageBoxOptions.None,
					ConfirmTypes.Default, null, null, null);
			this.getModel().updateCache();
		}
	}

	/**
	 * Loads the BOMs by id, groups their ids by BOM type id and keeps the first type object seen
	 * for each type. Each group is split into batches of the configured size, and doEcnmodify gets
	 * one batch at a time. The returned success counts are summed; for example, 250 BOMs of one
	 * type with a batch size of 100 lead to calls with 100, 100 and 50 ids.
	 */
	private int branchBillHandle(Long[] bomIds, DynamicObjectCollection entryEntity, Map<String, Object> param,
			StringBuffer errorMsg) {
		int sucessTotal = 0;
		DynamicObject[] bomInfos = BusinessDataServiceHelper.load("pdm_mftbom",
				"id,number,type.id,type.number,type.purpose,type.configtype,status", new QFilter[] { new QFilter("id", "in", bomIds) });
		// If none of the ids match a BOM, a tip is shown and 0 is returned.
		if (bomInfos == null || bomInfos.length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("未查到BOM信息。", "BatchMFTBomRangeEditPlugin_17",
					"mmc-pdm-formplugin", new Object[0]));
			return sucessTotal;
		}
		Map<Long, Object> typeMap = new HashMap<>(8);
		Map<Long, List<Object>> bomToTypeMap = new HashMap<>(8);
		for (int i = 0; i < bomInfos.length; i++) {
			DynamicObject bomInfo = bomInfos[i];
			long bomPkValue = bomInfo.getLong("id");
			long typePkValue = bomInfo.getLong("type.id");
			Object type = bomInfo.get("type");
			if (!typeMap.containsKey(typePkValue)) {
				typeMap.put(typePkValue, type);
			}
			// getOrDefault creates the list for a new type, and put stores it so later BOMs of the
			// same type are added to it.
			List<Object> bomPkList = bomToTypeMap.getOrDefault(typePkValue, new ArrayList<Object>(16));
			bomPkList.add(bomPkValue);
			bomToTypeMap.put(typePkValue, bomPkList);
		}
		if (typeMap.isEmpty()) {
			return sucessTotal;
		}
		int success = 0;
		for (Map.Entry<Long, Object> entry : typeMap.entrySet()) {
			Long typePk = entry.getKey();
			Object typeObj = entry.getValue();
			List<Object> bomPkList = bomToTypeMap.get(typePk);
			if (bomPkList == null) {
				continue;
			}
			int batchSize = BatchBOMUtils.getParamBatchBOMEcoBatchSize();
			for (int i = 0; i < bomPkList.size(); i += batchSize) {
				List<Object> batchData = bomPkList.subList(i, Math.min(i + batchSize, bomPkList.size()));
				Long[] bomPks = batchData.toArray(new Long[batchData.size()]);
				// Each batch gets its own copy of the parameters, so adding typePK and typeObj
				// leaves the caller's map unchanged.
				Map<String, Object> branchParam = new HashMap<>(16);
				branchParam.putAll(param);
				branchParam.put("typePK", typePk);
				branchParam.put("typeObj", typeObj);
				success = BatchBomToECNBusiness.getInstance().doEcnmodify(this.getModel(), bomPks, entryEntity,
						branchParam, errorMsg);
				sucessTotal += success;
			}
		}
		return sucessTotal;

	}
	/**
	 * Returns the list stored under "modifyFileds" cast to List<String>, or a new empty list when
	 * that parameter is missing.
	 */
	private List<String> getModifyField() {
		List<String> modifyFields = new ArrayList<>(16);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Map<String, Object> param = formShowParameter.getCustomParams();
		Object modifyObj = param.get("modifyFileds");
		if (modifyObj != null) {
			modifyFields = (List<String>) param.get("modifyFileds");
		}
		return modifyFields;
	}

}
