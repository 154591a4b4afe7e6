/*
 * Backs an engineering-change impact form with three tabs: an impact-range bill list driven by a
 * background calculation log, a component-list grid for production orders and a process-plan grid.
 * initialize copies the launch parameters into the page cache. Every later handler reads its state
 * back from that cache: entry ids, org, change type, log id, lock map and the computed grid rows.
 * afterCreateNewData starts the range calculation and a progress bar whose onProgress polls the
 * log until its status leaves D, then filters the list. Tab selection computes grid data on first
 * open, either inline or through a modal progress form. Change operations validate the selected
 * rows and ask for confirmation, then re-invoke themselves with an afterconfirm flag to generate
 * effect-order bills and downstream documents, write results back to process records and reload.
 * Locks on the shown rows are taken when a grid is rendered and released when the grid cache is
 * reset or the form closes.
 */
package kd.mmc.pdm.formplugin.ecoplatform;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bd.mpdm.business.datastream.CommonJoinFunction;
import kd.bd.mpdm.business.datastream.DataStream;
import kd.bd.mpdm.business.datastream.DataStreamInput;
import kd.bd.mpdm.business.datastream.ExecutionEnvironment;
import kd.bd.mpdm.business.datastream.ExecutionEnvironmentFactory;
import kd.bd.mpdm.business.datastream.JoinDataStream;
import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.query.PageRowCacheUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.business.ecoplatform.AddEffectOrderBillBusiness;
import kd.mmc.pdm.business.ecoplatform.GetEcoEffectManuftechBusiness;
import kd.mmc.pdm.business.ecoplatform.GetEcoEffectOrderBusiness;
import kd.mmc.pdm.business.ecoplatform.estimate.EffectRangeStartBusiness;
import kd.mmc.pdm.business.ecoplatform.log.EffectRangeProcessLogger;
import kd.mmc.pdm.common.bom.ecoplatform.OrderMutexLockUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.util.ConvertUtils;
import kd.mmc.pdm.common.util.MMCUtils;
import kd.mmc.pdm.common.util.PdmParamSetHelper;

//工程变更-影响范围计算-组件清单
public class EcoBomEffectOrderPlugin extends AbstractFormPlugin
        implements TabSelectListener, HyperLinkClickListener, ProgresssListener {
    private static final Log log = LogFactory.getLog(EcoBomEffectOrderPlugin.class);

    private static final String PGCACHE_CHAR = "pgcache_";//页签是否已加载的缓存键前缀

    private static final String TABPAGE_EFFECTRANGE = "tabpage_effectrange";// 影响范围Tab_BD
    // 生产订单
    private static final String TABPAGE_EFFECTORDER = "tabpage_effectorder";
    /// 工序计划
    private static final String TABPAGE_EFFECTMANFTECH = "tabpage_effectmaftech";

    // 影响范围列表标识
    private static final String BILLLISTAP = "billlistap";

    // 影响数据类型
    private static final String PROP_GETDATATYPE = "getdatatype";
    public static final DBRoute scmDBRoute = new DBRoute("scm");

    /**
     * Wires three callbacks: tab switches go to tabSelected, hyperlink clicks in the impact-range
     * list go to hyperLinkClick, and progress-bar ticks go to onProgress, which drives log
     * polling. The tab and progress bar are null-checked, so a layout without them still registers
     * the rest.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        Tab tab = this.getControl("tabap");
        if (tab != null) {
            tab.addTabSelectListener(this);
        }
        // 影响范围页签下的列表
        BillList effectRangeBillListAp = this.getControl(BILLLISTAP);
        effectRangeBillListAp.addHyperClickListener(this);

        /* 进度条用于轮询影响范围计算日志的状态 */
        ProgressBar progressBar = this.getControl("progressbarap");
        if (progressBar != null) {
            progressBar.addProgressListener(this);
        }
    }

    /**
     * 判断页签是否已加载
     * 
     * @param tabPageKey 页签标识
     * @return true-第一次加载，false-已加载
     */
    private boolean isFirstLoadTab(String tabPageKey) {
        // The key is the prefix plus the tab key, for example "pgcache_tabpage_effectorder". Any
        // value other than "true" (case-insensitive), including a missing entry, counts as not yet
        // loaded, so the method returns true and the caller performs the one-time load.
        String cacheValue = this.getView().getPageCache().get(PGCACHE_CHAR + tabPageKey);
        return cacheValue == null || !"true".equalsIgnoreCase(cacheValue);
    }

    /**
     * 设置标记已加载
     * 
     * @param tabPageKey 页签标识
     */
    private void setFirstLoadTab(String tabPageKey) {
        this.getView().getPageCache().put(PGCACHE_CHAR + tabPageKey, "true");
    }

    /**
     * 获取传入BomFECN表体分录集合
     */

    private String getCacheEntrys() {
        return this.getPageCache().get("pc_ecoBomEntryIdSet");
    }

    /**
     * 设置传入BomFECN表体分录集合
     */

    private void setCacheEntrys(String entrys) {
        this.getPageCache().put("pc_ecoBomEntryIdSet", entrys);
    }

    /**
     * 获取ProcessFECN表体分录集合
     */
    private String getPCacheEntrys() {
        return this.getPageCache().get("pc_ecnPEntryIdSet");
    }

    /**
     * 设置ProcessFECN表体分录集合
     */
    private void setPCacheEntrys(String pentrys) {
        this.getPageCache().put("pc_ecnPEntryIdSet", pentrys);
    }

    /**
     * 保存orgId
     * 
     * @param orgId
     *            工厂组织
     */
    private void setCacheOrgId(String orgId) {
        this.getPageCache().put("pc_orgid", orgId);
    }

    /**
     * 获取orgId
     */
    private Long getCacheOrgId() {
        // Long.parseLong throws NumberFormatException when the cache holds no org id. That makes
        // setCacheData, run from initialize with an "orgid" parameter, a precondition for every
        // caller, including startEffectRangeData and getPlanprogramId.
        String orgId = this.getPageCache().get("pc_orgid");
        return Long.parseLong(orgId);
    }

    /**
     * 保存ChangeType
     * 
     * @param changeType 缓存变更类型
     */
    private void setCacheChangeType(String changeType) {
        this.getPageCache().put("pc_changetype", changeType);
    }

    /**
     * 获取ChangeType
     */
    private String getCacheChangeType() {
        return this.getPageCache().get("pc_changetype");
    }

    /**
     * 设置替代分录集合
     */
    private void setCacheCopEntrys(String copentrys) {
        this.getPageCache().put("pc_ecoBomCopEntryIdSet", copentrys);
    }

    /**
     * 获取替代分录集合
     */
    private String getCacheCopEntrys() {
        return this.getPageCache().get("pc_ecoBomCopEntryIdSet");
    }

    /**
     * The lock map is stored as a Base64 serialization. A null or empty map is stored as an empty
     * string, which getCacheLockMaps turns back into a new empty HashMap, so after clearing, a
     * second release call works on an empty map.
     */
    private void setCacheLockMaps(Map<String, Set<Long>> successIdMaps) {
        String lockMaps = "";
        if (successIdMaps != null && !successIdMaps.isEmpty()) {
            lockMaps = SerializationUtils.serializeToBase64(successIdMaps);
        }
        this.getPageCache().put("pc_lockmaps", lockMaps);
    }

    // 是否存在传入的组件变更分录
    private boolean isCanEffectOrder() {
        // True when the cached component-change entry set is non-empty. Both tab-visibility
        // methods require this, so neither grid tab is shown when the form was opened without
        // entry ids.
        Set<Long> ids = this.getQueryEcoBomEntryIdSet();
        return !PlatformUtils.isNullSet(ids);
    }

    private Map<String, Set<Long>> getCacheLockMaps() {
        String lockMaps = this.getPageCache().get("pc_lockmaps");
        if (StringUtils.isEmpty(lockMaps)) {
            return new HashMap<String, Set<Long>>(16);
        }
        return (Map<String, Set<Long>>)SerializationUtils.deSerializeFromBase64(lockMaps);
    }

    /**
     * 设置日志Id
     * 
     * @param logId
     *            日志Id
     */
    private void setCacheLogId(String logId) {
        this.getPageCache().put("pc_logid", logId);
    }

    /**
     * 获取logId
     */
    private Long getCacheLogId() {
        // Returns 0 when no log has been cached, for example when startEffectRangeData produced no
        // log. Callers treat that through PlatformUtils.isNullLong as "no calculation to show or
        // open".
        String logId = this.getPageCache().get("pc_logid");
        if (StringUtils.isEmpty(logId))
            return 0L;
        return Long.parseLong(logId);
    }

    /**
     * Runs from initialize, so the cache is filled before any data or tab event reads it. When
     * custom params exist, each of the five keys must be present and the three entry lists must be
     * JSONArray instances; a missing key or another type fails with an exception here. The arrays
     * are kept as JSON strings and parsed back into Long sets by the getQuery…IdSet methods.
     */
    private void setCacheData() {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        if (params != null) {
            setCacheEntrys(((JSONArray)params.get("entrys")).toJSONString());//Bom生效单entryid
            setPCacheEntrys(((JSONArray)params.get("pentrys")).toJSONString());//processBom生效单entryid
            setCacheOrgId(params.get("orgid").toString());
            setCacheChangeType(params.get("changetype").toString());
            setCacheCopEntrys(((JSONArray)params.get("copentrys")).toJSONString());//替代明细分录id
        }
    }

    /**
     * 获取传入组件变更分录集合
     * 
     * @return 传入组件变更分录集合
     */
    private Set<Long> getQueryEcoBomEntryIdSet() {
        // An empty or missing cache value yields a fresh empty set instead of null, so callers can
        // test with PlatformUtils.isNullSet without a null check of their own.
        String entrys = getCacheEntrys();
        if (StringUtils.isEmpty(entrys)) {
            return new HashSet<Long>(16);
        }
        return PlatformUtils.parseStringToLongSet(entrys);
    }

    /**
     * 获取替代分录
     * 
     * @return 替代分录Id集合
     */
    private Set<Long> getQueryEcoBomCopEntryIdSet() {
        String entrys = getCacheCopEntrys();
        if (StringUtils.isEmpty(entrys)) {
            return new HashSet<Long>(16);
        }
        return PlatformUtils.parseStringToLongSet(entrys);
    }

    /**
     * 获取工序计划分录
     * 
     * @return 工序计划分录Id集合
     */
    private Set<Long> getQueryEcnPEntryIdSet() {
        String pentrys = getPCacheEntrys();
        if (StringUtils.isEmpty(pentrys)) {
            return new HashSet<Long>(16);
        }
        return PlatformUtils.parseStringToLongSet(pentrys);
    }

    @Override
    public void initialize() {
        super.initialize();

        // Must run before afterCreateNewData and any tab event, because those read the org id,
        // change type and entry ids from the page cache filled here.
        this.setCacheData();
    }

    /**
     * 事件功能描述：页签切换事件
     * 
     * @param event
     *            页签切换事件
     */
    @Override
    public void tabSelected(TabSelectEvent event) {
        if (event == null) {
            return;
        }
        String tabPageKey = event.getTabKey();
        if (MMCUtils.isEmptyString(tabPageKey)) {
            return;
        }
        // The pgcache flag makes each tab load its grid once per page. Later switches to the same
        // tab keep the rows already shown; only the refresh after a change operation recomputes
        // them.
        if (!isFirstLoadTab(tabPageKey)) {
            return;
        }
        // 加载生产订单数据
        if (tabPageKey.equalsIgnoreCase(TABPAGE_EFFECTORDER)) {
            getMftStockData(true);
        }
        // 加载工序计划
        else if (tabPageKey.equalsIgnoreCase(TABPAGE_EFFECTMANFTECH)) {
            getManftechData(true);
        }

        // The tab is marked loaded even when the load exits early with a missing-entries tip, and
        // for tabs other than the two grids, so no tab is processed twice.
        setFirstLoadTab(tabPageKey);
    }

    /**
     * 启动计算核心处理
     * 
     * @param ecoBomEntryIdSet 组件变更分录
     * @param ecoBomCopEntryIdSet  替代分录
     * @param ecnPEntryIdSet 工序计划分录
     * @return 影响范围日志Id
     */
    public Long startEffectRangeData(Set<Long> ecoBomEntryIdSet, Set<Long> ecoBomCopEntryIdSet,
        Set<Long> ecnPEntryIdSet) {
        EffectRangeStartBusiness business = new EffectRangeStartBusiness();
        // Passes the cached org and change type together with all three entry sets to
        // EffectRangeStartBusiness.start, which returns the id of the calculation log that the
        // progress bar later polls.
        Long logId = business.start(getCacheOrgId(), getCacheChangeType(), ecoBomEntryIdSet, ecoBomCopEntryIdSet,
            ecnPEntryIdSet);
        // When no log id comes back, the org name is loaded from bos_org to tell the user that no
        // audited impact-range scheme exists for that org. The null or zero id is still returned,
        // so loadEffectRangeData hides the progress controls.
        if (PlatformUtils.isNullLong(logId)) {
            Long orgId = this.getCacheOrgId();
            DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org", "number,name");
            this.getView().showTipNotification(
                String.format(ResManager.loadKDString("依据变更组织“%1$s”未找到审核可用的影响范围方案。",
                    "EcoBomEffectOrderPlugin_0", "mmc-pdm-formplugin", new Object[] {}),
                    org.getString("name")));
        }
        return logId;
    }

    /**
     * 查询生产订单影响分析
     * 
     * @param ecoEntryIdSet 工程变更分录id集合
     * @param changeType 获取变更单据类型
     * @param allowProcessRecord 是否允许处理记录
     */
    public void queryDiffData(Set<Long> ecoEntryIdSet, String changeType,
        boolean allowProcessRecord) {
        // The configured task count is the cut-over point between computing inline and computing
        // behind a progress form. For example, with a value of 50, 3 entry ids are computed inline
        // while 60 open pdm_effectorderprogress.
        int taskNum = PdmParamSetHelper.getIntParamValue("ecoPlatFormEffectOrder_taskNum");//获取后台数配置任务数
        // Clears the cached grid first. setCacheGridList always releases the locks held for the
        // previous grid before the new computation starts, whichever branch follows.
        this.setCacheGridList(null, changeType);
//        ecoEntryIdSet就是生效单entryid集合,如果不小于taskNum则需要通过后台查询影响范围
        if (ecoEntryIdSet.size() >= taskNum) {
            // Background path. The entry ids, row count, change type and process-record flag
            // travel as custom params to the modal progress form; closedCallBack then builds the
            // grid from the page cache once that form closes.
            Map<String, Object> para = new HashMap<String, Object>();
            para.put("formId", "pdm_effectorderprogress");
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
            CloseCallBack closeCallBack = new CloseCallBack(this, "pdm_effectorderprogress");
            showParameter.setCloseCallBack(closeCallBack);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("entrys",ecoEntryIdSet);
            showParameter.setCustomParam("rowSize", ecoEntryIdSet.size());
            showParameter.setCustomParam("operateKey", "");
            showParameter.setCustomParam("changeType", changeType);
            showParameter.setCustomParam("allowProcessRecord", allowProcessRecord);
            this.getView().showForm(showParameter);
        } else {
            List<Map<String, Object>> gridList = null;
            

            // Inline path. The shared EffectRangeProcessLogger is enabled only when process
            // recording is allowed and is told whether this is a component (A) or process-plan (B)
            // change before the query runs, so that the query can record against it.
            EffectRangeProcessLogger effectRangeProcessLogger = EffectRangeProcessLogger.get();
            effectRangeProcessLogger.setEnable(allowProcessRecord);

            /* 以下为实际计算，而非加载进度条 */
            if ("A".equals(changeType)) { /* 组件清单 */
                effectRangeProcessLogger.setBomChange(true);

                gridList = queryDataByEcoBomEntryId(ecoEntryIdSet, false);
            } else if ("B".equals(changeType)) { /* 工序计划 */
                effectRangeProcessLogger.setBomChange(false);

                gridList = queryDataByEcoRouteEntryId(ecoEntryIdSet, false);
            }

            // The process-record ids collected during the query are stored as JSON under
            // "processRecordIds"; refreshProcessRecordTable reads them after a change operation to
            // write results back. On refresh runs with recording disabled, this step is skipped
            // and the earlier list stays in the cache.
            if (allowProcessRecord) {
                List<Object> processRecordIds = effectRangeProcessLogger.getProcessRecordIds();
                this.getPageCache().put("processRecordIds", SerializationUtils.toJsonString(processRecordIds));
            }

            // The rows are cached before rendering because later operations (checkData, the change
            // handlers, the isshowchild toggle) read the full row list from the cache rather than
            // from the grid, which may hide child rows.
            this.setCacheGridList(gridList, changeType);
            this.initEntryEntity(gridList, Boolean.TRUE, changeType);
        }
    }
    
    public Long getPlanprogramId() {
    	// Looks up the plan program id for the cached org through EffectRangeStartBusiness; it
    	// depends on the org id set by setCacheData.
    	EffectRangeStartBusiness business = new EffectRangeStartBusiness();
    	return business.getPlanprogramId(getCacheOrgId());
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
//        先清空影响范围列表
        queryEffectRangeData(0L, "");
        /* B-工序计划变更时，影响范围页签为工序计划变更，需隐藏标识为A的影响范围单据 */
        String changeType = getCacheChangeType();
        // For a process-plan change (B) the data-type field is forced to B and disabled, so the
        // user cannot switch the impact list to type A rows; the tab visibility calls below then
        // read that forced value.
        if ("B".equals(changeType)) {
            getModel().setValue(PROP_GETDATATYPE, "B");
            getView().updateView(PROP_GETDATATYPE);
            getView().setEnable(Boolean.FALSE, PROP_GETDATATYPE);
        }
        setEffectOrderTagVisible(changeType, this.getDataType());
        setEffectManftechTagVisible(changeType, this.getDataType());
        /* 展示影响范围数据 */
        this.loadEffectRangeData();
    }

    /**
     * 设置 设置工序计划变更 tag 显隐藏
     * 
     * @param changeType 获取的变更单据类型
     * @param dataType 获取的影响范围单据类型
     */
    public void setEffectManftechTagVisible(String changeType, String dataType) {
        // Shown only when both the form's change type and the selected data type are B and
        // component entries were passed in; for example, change type B with data type A hides the
        // tab.
        boolean isVisible =
                "B".equals(dataType) && "B".equals(changeType) && isCanEffectOrder();
        this.getView().setVisible(isVisible, TABPAGE_EFFECTMANFTECH);
    }

    /**
     * 设置 设置生产订单变更 tag 显隐藏
     * 
     * @param changeType 获取的变更单据类型
     * @param dataType 获取的影响范围单据类型
     */
    public void setEffectOrderTagVisible(String changeType, String dataType) {
        // The mirror rule for the production-order tab: visible only for change type A, data type
        // A and a non-empty entry set.
        boolean isVisible =
                "A".equals(dataType) && "A".equals(changeType) && isCanEffectOrder();
        this.getView().setVisible(isVisible, TABPAGE_EFFECTORDER);
    }

    /**
     * 调用影响范围，展示影响范围数据 加载影响范围数据
     */
    public void loadEffectRangeData() {
        // Guarded by the same once-per-page flag as the tabs, so the calculation is started at
        // most once, even if this is called again.
        if (!isFirstLoadTab(TABPAGE_EFFECTRANGE)) {
            return;
        }
        Set<Long> ecoBomEntryIdSet = this.getQueryEcoBomEntryIdSet();//bom传入分录
        Set<Long> ecoBomCopEntryIdSet = this.getQueryEcoBomCopEntryIdSet();//替代分录
        // Either component entries or substitute entries are enough to start; only when both sets
        // are empty does the method stop with a tip.
        if (PlatformUtils.isNullSet(ecoBomEntryIdSet) && PlatformUtils.isNullSet(ecoBomCopEntryIdSet)) {
            this.getView().showTipNotification(ResManager.loadKDString("传入参数未解析出工程变更分录ID集合数据。",
                "EcoBomEffectOrderPlugin_2", "mmc-pdm-formplugin", new Object[] {}));
            return;
        }
        Set<Long> ecnPEntryIdSet = this.getQueryEcnPEntryIdSet();
        Long logId = startEffectRangeData(ecoBomEntryIdSet, ecoBomCopEntryIdSet, ecnPEntryIdSet);
        IFormView view = this.getView();
        // Without a log there is nothing to poll, so the status images, percentage, progress bar
        // and step labels are hidden and the tab is left unflagged.
        if (PlatformUtils.isNullLong(logId)) {
            view.setVisible(Boolean.FALSE, "image_fail", "image_success", "calculatepro", "progressbarap", "stepname",
                "labelap1");
            return;
        }
        view.setVisible(Boolean.TRUE, "image_fail", "image_success", "calculatepro", "progressbarap", "stepname",
            "labelap1");
        /* 保存日志缓存,并启动进度条轮询计算状态，完成后加载下方列表记录 */
        this.setCacheLogId(String.valueOf(logId));
        
        // Starting at 1 percent makes the bar visible at once; each tick then calls onProgress,
        // which replaces the percentage with the value read from the calculation log.
        ProgressBar progressBar = this.getControl("progressbarap");
        if (progressBar != null) {
            progressBar.setPercent(1);
            progressBar.start();
        }
        
        this.setFirstLoadTab(TABPAGE_EFFECTRANGE);
    }

    /**
     * 车间影响范围 描述 ：根据影响范围计算日志表的内码 过滤，加载影响范围单据
     * 
     * @param logId
     *            日志内码
     * @param dataType
     *            影响数据类型
     */
    public void queryEffectRangeData(Long logId, String dataType) {
        // 设置影响范围类型的过滤条件
        BillList billList = this.getControl(BILLLISTAP);
        // Clears the list's cached page rows first so refreshData queries with the new filter
        // instead of returning rows from an earlier filter.
        PageRowCacheUtils.clearPageRowcache(getView().getPageId(), BILLLISTAP);
        QFilter qFilter = null;
        // A null or zero log id filters on id 0, which is how afterCreateNewData empties the list;
        // otherwise rows are limited to those whose ecocallog matches the log.
        if (PlatformUtils.isNullLong(logId)) {
            billList.setFilter(new QFilter("id", "=", 0L));
            qFilter = new QFilter("id", "=", 0L);
        } else {
            billList.setFilter(new QFilter("ecocallog.id", "=", logId));
            qFilter = new QFilter("ecocallog.id", "=", logId);
        }
        // The data type narrows the filter further. An empty type, as passed by
        // afterCreateNewData, leaves all types of the log visible.
        if (!StringUtils.isEmpty(dataType)) {
            qFilter = qFilter.and(new QFilter("getdatatype", "=", dataType));
        }
        // The filter is set both directly and through a FilterParameter before refreshData, so the
        // list query uses the combined log and type condition.
        FilterParameter filterParameter = new FilterParameter();
        filterParameter.setFilter(qFilter);
        billList.setFilterParameter(filterParameter);
        billList.refreshData();
    }

    /**
     * 重写该事件方法，监听 isshowchild、getdatatype 并给予执行操作
     * 
     * @param e
     *            (属性属性名、传递数据)
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // A "true" value under isIgnoreChangeListener suppresses all handling here, which lets
        // code set field values without triggering re-rendering or requerying.
        if ("true".equals(this.getPageCache().get("isIgnoreChangeListener"))) {
            return;
        }
        String name = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first change set entry is read, so the old and new values come from the first
        // changed row.
        Object oldValue = changeData[0].getOldValue();
        Object newValue = changeData[0].getNewValue();

        // 是否展示子项的处理
        if ("isshowchild".equals(name)) {
            // Toggling isshowchild re-renders from the cached full row list with change type A and
            // without taking new locks; isContinueRow decides which rows are hidden when the flag
            // is off.
            if (Objects.equals(oldValue, newValue)) {
                return;
            }
            // 重新拼装数据
            initEntryEntity(getCacheGridList(), Boolean.FALSE, "A");

        }
        // 影响数据类型的处理
        if (PROP_GETDATATYPE.equals(name)) {
            if (Objects.equals(oldValue, newValue)) {
                return;
            }
            // The new data-type value drives both tab visibility and the list filter. When no log
            // exists yet, only visibility changes and the list keeps its current filter.
            String dataType = (String)newValue;
            // 设置影响范围类型标签
            setEffectOrderTagVisible(getCacheChangeType(), dataType);
            setEffectManftechTagVisible(getCacheChangeType(), dataType);

            Long logId = getCacheLogId();
            if (PlatformUtils.isNullLong(logId)) {
                return;
            }
            queryEffectRangeData(logId, dataType);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Hides the group-number column when PlatformUtils reports group numbers disabled; this
        // runs after each data bind so the column state follows the setting.
        if (PlatformUtils.isDisableGroupNo()) {
            this.getView().setVisible(Boolean.FALSE, "entrygroupno");
        }
    }

    /**
     * 获取生产订单影响分析-BD-【没有临时表】
     */
    private void getMftStockData(boolean allowProcessRecord) {
        // Loads the component grid for change type A from the cached component entry set. An empty
        // set stops with a tip before any query or lock release happens.
        Set<Long> ecoBomEntryIdSet = this.getQueryEcoBomEntryIdSet();
        if (PlatformUtils.isNullSet(ecoBomEntryIdSet)) {
            this.getView().showTipNotification(ResManager.loadKDString("传入参数未解析出工程变更分录ID集合数据。",
                "EcoBomEffectOrderPlugin_2", "mmc-pdm-formplugin", new Object[] {}));
            return;
        }
        this.queryDiffData(ecoBomEntryIdSet, "A", allowProcessRecord);
    }

    /**
     * 获取车间影响分析-BD
     */
    private void getManftechData(boolean allowProcessRecord) {
        // Reads the same cached entry set as getMftStockData and passes it to queryDiffData as a
        // process-plan (B) query.
        Set<Long> ecoRouteEntryIdSet = this.getQueryEcoBomEntryIdSet();
        if (PlatformUtils.isNullSet(ecoRouteEntryIdSet)) {
            this.getView().showTipNotification(ResManager.loadKDString("传入参数未解析出工程变更分录ID集合数据。",
                "EcoBomEffectOrderPlugin_2", "mmc-pdm-formplugin", new Object[] {}));
            return;
        }
        this.queryDiffData(ecoRouteEntryIdSet, "B", allowProcessRecord);
    }

    /**
     * 通过传入组件变更生效单Id，获取组件清单数据
     * 
     * @param ecoBomEntryIdSet 工程变更分录Id集合
     * @param isQueryRefData 是否查询受版本影响的数据
     * @return 组件清单数据
     */
    private List<Map<String, Object>> queryDataByEcoBomEntryId(Set<Long> ecoBomEntryIdSet, boolean isQueryRefData) {
        GetEcoEffectOrderBusiness business = GetEcoEffectOrderBusiness.getInstance();
        // getEffectAllData expands the passed entry ids into three id sets keyed "ecoBillIdSet",
        // "childBomIdSet" and "allEcoBomEntryIdSet", which are then fed to genDiffStockData to
        // build one map per grid row.
        Map<String, Set<Long>> allData = business.getEffectAllData(ecoBomEntryIdSet, isQueryRefData, true);
        Set<Long> allEcoBillIdSet = allData.get("ecoBillIdSet");
        Set<Long> allChildBomIdSet = allData.get("childBomIdSet");
        Set<Long> allEcoBomEntryIdSet = allData.get("allEcoBomEntryIdSet");

        return business.genDiffStockData(allChildBomIdSet, allEcoBillIdSet, allEcoBomEntryIdSet, null);
    }

    /**
     * 通过传入工序变更分录Id，获取工序计划数据
     */
    private List<Map<String, Object>> queryDataByEcoRouteEntryId(Set<Long> ecoRouteEntryIdSet, boolean isQueryRefData) {
        GetEcoEffectManuftechBusiness business = GetEcoEffectManuftechBusiness.getInstance();
        // The process-plan counterpart uses the keys "ecoBillIdSet", "routeIdSet" and
        // "allEcoRouteEntryIdSet" and builds rows with genDiffManuftechData.
        Map<String, Set<Long>> allData = business.getEffectAllData(ecoRouteEntryIdSet, isQueryRefData, true);
        Set<Long> allEcoBillIdSet = allData.get("ecoBillIdSet");
        Set<Long> allRouteIdSet = allData.get("routeIdSet");
        Set<Long> allEcoRouteEntryIdSet = allData.get("allEcoRouteEntryIdSet");

        return business.genDiffManuftechData(allRouteIdSet, allEcoBillIdSet, allEcoRouteEntryIdSet, null);
    }

    private void setCacheGridList(List<Map<String, Object>> gridList, String changeType) {
        // Releasing locks here ties the lock lifetime to the cached grid: every recomputation and
        // every closedCallBack re-cache first drops the locks of the previous rows, and
        // initEntryEntity takes new ones.
        clearAllLocks(changeType);
        if (PlatformUtils.isNullList(gridList)) {
            this.getPageCache().put("pc_gridlistjsonstring", "");
            return;
        }
        // Rows are stored as a fastjson string; getCacheGridList parses them back, so values read
        // later are parsed JSON values rather than the original objects.
        String jsonString = JSONArray.toJSONString(gridList);
        this.getPageCache().put("pc_gridlistjsonstring", jsonString);
    }

    private List<Map<String, Object>> getCacheGridList() {
        String jsonString = this.getPageCache().get("pc_gridlistjsonstring");
        if (StringUtils.isEmpty(jsonString)) {
            return new ArrayList<Map<String, Object>>(16);
        }
        return (List)JSONArray.parseArray(jsonString);
    }

    private QFilter getQueryFilter() {
        return null;
    }

    /**
     * 判断是否是非主子项的行数据
     * 
     * @param dataMap 行数据
     * @return true : 是非主子项; false: 是主子项
     */
    private boolean isContinueRow(Map<String, Object> dataMap) {
        // A row counts as a child row when parentstockentryid is a Long other than 0; null, 0 or a
        // value of another type counts as a top-level row and is always shown.
        Object parentStockEntryId = dataMap.get("parentstockentryid");
        if (parentStockEntryId instanceof Long) {
            return !((Long)parentStockEntryId).equals(0L);
        }
        return Boolean.FALSE;
    }
    
    /**
     * 获取影响范围分录名称。根据changeType变更类型获取影响范围分录名称
     * 
     * @param changeType 变更类型
     * @return 影响范围分录名称
     */
    private String getEntryEntityName(String changeType) {
        // Change type A renders into "entryentity", any other value into "entryentitysfc"; the
        // grid control, entry collection and lock message all follow this choice.
        return isBomChange(changeType) ? "entryentity" : "entryentitysfc";
    }

    /**
     * 是否组件变更
     * 
     * @param changeType 变更类型
     * @return true - 组件变更
     */
    private boolean isBomChange(String changeType) {
        return "A".equals(changeType);
    }

    /**
     * 初始化分录信息
     * 
     * @param gridList
     *            展示数据
     */
    private void initEntryEntity(List<Map<String, Object>> gridList, boolean isAddLock, String changeType) {
        String entryEntityName = getEntryEntityName(changeType);
        // Existing rows are deleted before the empty-list check, so an empty result leaves the
        // grid cleared instead of showing stale rows.
        getModel().deleteEntryData(entryEntityName);
        EntryGrid entryEntity = this.getControl(entryEntityName);
        AbstractFormDataModel model = (AbstractFormDataModel)entryEntity.getModel();

        if (PlatformUtils.isNullList(gridList)) {
            return;
        }
        
        boolean isBomChange = isBomChange(changeType);
        // Locks are taken before rendering. Rows whose lock fails are reported in one tip but are
        // still rendered; the per-row islock flags are then checked when rows are selected for a
        // change.
        if(isAddLock){
            String lockMsg = addAllLocks(gridList, changeType);
            this.getPageCache().put("pc_gridlistjsonstring", JSONArray.toJSONString(gridList)); // cached rows keep the lock flags
            if(!StringUtils.isEmpty(lockMsg)){
                if(isBomChange){
                    this.getView().showTipNotification(String.format(
                        ResManager.loadKDString("组件清单已锁定：%1$s", "EcoBomEffectOrderPlugin_3", "mmc-pdm-formplugin", new Object[] {}),
                        lockMsg));
                } else {
                    this.getView().showTipNotification(String.format(
                        ResManager.loadKDString("工序计划被锁定：%1$s", "EcoBomEffectOrderPlugin_21", "mmc-pdm-formplugin", new Object[] {}),
                        lockMsg));
                }
            }
        }
        // 获取明细分录对应的字段
        Map<String, Object> dataMap = gridList.get(0);
        // The column list is taken from the keys of the first row, in that map's iteration order;
        // every later row is read by those keys, so a key missing from a row becomes null and keys
        // absent from the first row are not rendered.
        int fieldSize = dataMap.size();
        String[] fieldArray = new String[fieldSize];
        int seq = 0;
        for (Map.Entry<String, Object> entry : dataMap.entrySet()) {
            String field = entry.getKey();
            fieldArray[seq] = field;
            seq++;
        }
        // For component changes with isshowchild off, rows that isContinueRow marks as children
        // are skipped, so the grid can have fewer rows than the cache.
        boolean isShowChild = getModel().getDataEntity().getBoolean("isshowchild");
        // 对外提供的数据封装类
        TableValueSetter tableValues = new TableValueSetter(fieldArray);
        // beginInit and endInit bracket the batch insert so the rows are created in one pass;
        // updateView afterwards pushes the new entry rows to the client.
        model.beginInit();
        // 将展示数据对应进入tableValues
        for (int i = 0; i < gridList.size(); i++) {
            dataMap = gridList.get(i);
            if (isBomChange && !isShowChild && isContinueRow(dataMap)) {//组件变更时，【取是否显示子项】有选取 显示子项内容
                continue;
            }

            List<Object[]> listValues = new ArrayList<Object[]>(16);
            List<Object> listValue = new ArrayList<Object>(fieldSize);
            for (int j = 0; j < fieldSize; j++) {
                String field = fieldArray[j];
                Object value = dataMap.get(field);
                listValue.add(value);
            }
            listValues.add(listValue.toArray());

            // 添加行数据
            if (listValues.isEmpty()) {
                continue;
            }
            for (Object[] value : listValues) {
                tableValues.addRow(value);
            }
        }   
        
        // 添加行数据到分录模型
        model.batchCreateNewEntryRow(entryEntityName, tableValues);

        // 结束初始化
        model.endInit();

        // 执行更新视图
        this.getView().updateView(entryEntityName);
    }

    /**
     * 获取表单操作事件
     */
    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);

        final FormOperate operate = (FormOperate)e.getSource();
        String operateKey = operate.getOperateKey();
        // 组件变更-生成下阶物料数据，变更生效单
        if ("changeop".equalsIgnoreCase(operateKey) || "changeopsfc".equalsIgnoreCase(operateKey)) {
            // Both change operations pass through here twice. The first pass validates and shows a
            // confirmation; confirmCallBack re-invokes the operation with "afterconfirm" set, and
            // finding that variable returns at once so the operation runs and afterDoOperation
            // performs the change.
            boolean isBomChange = "changeop".equalsIgnoreCase(operateKey);
            RefObject<String> afterConfirm = new RefObject<String>();
            if (operate.getOption().tryGetVariableValue("afterconfirm", afterConfirm)) {
                return;
            }
            
            // The selection helpers return null after already showing a tip for an invalid row, so
            // this cancels without another message; an empty set means nothing was selected.
            Set<Long> keyValues = isBomChange ? getKeyValues() : getKeyValuesSfc();
            if (keyValues == null) {
                e.setCancel(true);
                return;
            }

            if (keyValues.isEmpty()) {
                String msg = ResManager.loadKDString("请选择需要变更的数据。", "EcoBomEffectOrderPlugin_4",
                    "mmc-pdm-formplugin", new Object[] {});
                this.getView().showTipNotification(msg);
                e.setCancel(true);
                return;
            }

         // 获取缓存的影响数据
            List<Map<String, Object>> allData = getCacheGridList();

         // BOM变更需要检查分录数据， 工序计划不需要校验
            if(isBomChange){
                // Only component changes run the cross-row checks in checkData; process-plan
                // changes go straight to the confirmation.
                if (!checkData(e, allData)) {
                    e.setCancel(true);
                    return;
                }
            }
            
            // 弹出确认框，确认后再执行变更
            if (isBomChange) {
                // dealEntryData and dealEntryDataSfc always cancel the current operation after
                // opening the confirm box, so nothing executes until the user answers Yes.
                dealEntryData(keyValues, e, allData);
            } else {
                dealEntryDataSfc(keyValues, e, allData);
            }
            
        }
        // 事件-带日志查询影响范围
        else if ("querywithlog".equalsIgnoreCase(operateKey) || "querywithlogsfc".equalsIgnoreCase(operateKey)) {
            // Both log-analysis operations use the cached component entry ids; the operation key
            // picks the analysis type, A for querywithlog and B for querywithlogsfc.
            Set<Long> ecoEntryIdSet = getQueryEcoBomEntryIdSet();
            if (PlatformUtils.isNullSet(ecoEntryIdSet)) {
                this.getView().showTipNotification(ResManager.loadKDString("传入参数未解析出工程变更分录ID集合数据。",
                    "EcoBomEffectOrderPlugin_2", "mmc-pdm-formplugin", new Object[] {}));
                e.setCancel(true);
                return;
            }
            
            // queryLogs returns an empty string both when no engineering change data matches
            // (after its own tip) and when analysis produced no text; either case cancels with a
            // missing-log tip.
            String logs = queryLogs(ecoEntryIdSet, "querywithlog".equalsIgnoreCase(operateKey) ? "A" : "B");
            if(logs == null || "".equals(logs)){
                String msg = ResManager.loadKDString("日志分析数据缺失。",
                    "EcoBomEffectOrderPlugin_6", "mmc-pdm-formplugin", new Object[] {});
                this.getView().showTipNotification(msg);
                e.setCancel(true);
                return;
            }
            
            /* 弹出日志分析界面 */
            FormShowParameter showParameter = new FormShowParameter();
            // The log text is handed to pdm_ecologdetial as the msgString custom param and shown
            // modally in add-new status.
            showParameter.setFormId("pdm_ecologdetial");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setStatus(OperationStatus.ADDNEW);
            showParameter.setCustomParam("msgString", logs);
            showParameter.setCloseCallBack(new CloseCallBack(this, "pdm_ecologdetial"));
            getView().showForm(showParameter);
        }
        // 事件-影响范围-打开日志
        else if ("openlog".equalsIgnoreCase(operateKey)) {
            // Opening the log needs the cached calculation id; without one the operation is
            // cancelled silently. Otherwise pdm_ecocal_log opens read-only in a new main tab with
            // forward set to "ER".
            Long logId = getCacheLogId();
            if (PlatformUtils.isNullLong(logId)) {
                e.setCancel(true);
                return;
            }

            BillShowParameter formShowParameter = new BillShowParameter();
            formShowParameter.setFormId("pdm_ecocal_log");
            formShowParameter.setStatus(OperationStatus.VIEW);
            formShowParameter.setPkId(logId);
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setCustomParam("id", logId);
            formShowParameter.setCustomParam("forward", "ER");
            formShowParameter.setCaption(ResManager.loadKDString("工程变更影响范围", "EcoBomEffectOrderPlugin_1",
                "mmc-pdm-formplugin", new Object[] {}));
            this.getView().showForm(formShowParameter);
        }
        // 刷新结果
        else if ("refreshresult".equalsIgnoreCase(operateKey)) {
            // Refreshing re-filters the impact-range list for the cached log and the currently
            // selected data type; with no log id it is cancelled.
            Long logId = getCacheLogId();
            if (PlatformUtils.isNullLong(logId)) {
                e.setCancel(true);
                return;
            }
            queryEffectRangeData(logId, getDataType());
        }
    }
    
    @SuppressWarnings("unchecked")
    private String queryLogs(Set<Long> ecoEntryIdSet, String changeType) {
        String logs = "";
        if (isBomChange(changeType)) {
            GetEcoEffectOrderBusiness business = GetEcoEffectOrderBusiness.getInstance();
            // Same expansion as queryDataByEcoBomEntryId with isQueryRefData false, but
            // genDiffStockDataWithLog returns analysis text instead of grid rows.
            Map<String, Set<Long>> allData = business.getEffectAllData(ecoEntryIdSet, false, true);
            Set<Long> allEcoBillIdSet = allData.get("ecoBillIdSet");
            Set<Long> allChildBomIdSet = allData.get("childBomIdSet");
            Set<Long> allEcoBomEntryIdSet = allData.get("allEcoBomEntryIdSet");
            
            // An empty expanded entry set means nothing qualifies; the tip is shown here and the
            // empty string is returned, which the caller turns into a cancel.
            if (PlatformUtils.isNullSet(allEcoBomEntryIdSet)) {
                String msg = ResManager.loadKDString("没有找到符合条件的工程变更数据。",
                    "EcoBomEffectOrderPlugin_5", "mmc-pdm-formplugin", new Object[] {});
                this.getView().showTipNotification(msg);
                return logs;
            }

            logs = business.genDiffStockDataWithLog(allChildBomIdSet, allEcoBillIdSet, allEcoBomEntryIdSet, "");
        }
        else {
            GetEcoEffectManuftechBusiness business = GetEcoEffectManuftechBusiness.getInstance();
            Map<String, Set<Long>> allData = business.getEffectAllData(ecoEntryIdSet, false, true);
            Set<Long> allEcoBillIdSet = allData.get("ecoBillIdSet");
            Set<Long> routeIdSet = allData.get("routeIdSet");
            Set<Long> allEcoRouteEntryIdSet = allData.get("allEcoRouteEntryIdSet");

            if (PlatformUtils.isNullSet(allEcoRouteEntryIdSet)) {
                String msg = ResManager.loadKDString("没有找到符合条件的工程变更数据。",
                    "EcoBomEffectOrderPlugin_5", "mmc-pdm-formplugin", new Object[] {});
                this.getView().showTipNotification(msg);
                return logs;
            }

            // The process-plan branch mirrors the component branch with route ids and
            // genDiffManuftechDataWithLog.
            logs = business.genDiffManuftechDataWithLog(routeIdSet, allEcoBillIdSet, allEcoRouteEntryIdSet, "");
        }

        return logs;
    }
    
    private String getDataType(){
        // Reads the current impact data type from the model; it can be null when the field has no
        // value, which queryEffectRangeData treats like an empty type.
        return (String)getModel().getValue(PROP_GETDATATYPE);
    }

    /**
     * 表单操作后执行
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        String operateKey = e.getOperateKey();
        // Runs after an operation that was not cancelled, which for these keys happens on the
        // second, confirmed invocation from confirmCallBack.
        if ("changeop".equalsIgnoreCase(operateKey)) {
        
            this.toMftStockChange();
        } else if ("changeopsfc".equalsIgnoreCase(operateKey)) {
            this.toManftechChange();
        }
    }

    /**
     * 获取物料编码
     */
    private String getMaterialNumber(final Long materialId) {
        // Loads the material number from the cache for messages; an unknown id yields an empty
        // string so the tip still formats.
        DynamicObject material =
                BusinessDataServiceHelper.loadSingleFromCache(materialId, "bd_material", "number");
        return material == null ? "" : material.getString("number");
    }

    /* 此处的获取数据是为了校验数据是否重复变更 */
    private boolean checkData(BeforeDoOperationEventArgs evt, List<Map<String, Object>> allData) {

        /* 选择行校验 */
        Set<Long> keyValues = this.getKeyValues();
        if (keyValues == null) {
            evt.setCancel(true);
            return false;
        }

        if (keyValues.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要执行的工单数据。",
                "EcoBomEffectOrderPlugin_7", "mmc-pdm-formplugin", new Object[] {}));
            evt.setCancel(true);
            return false;
        }

        // stockEntryMap remembers which selected batch first claimed each target key; a second
        // batch with the same key means two changes would hit the same order entry.
        Map<String, Long> stockEntryMap = new HashMap<String, Long>(16);
        Map<String, Set<Long>> mutexParentChildMap = new HashMap<String, Set<Long>>(16);

        int gridCount = allData.size();
        // First pass: for every row belonging to a selected batch, records its batch under
        // orderType_stockId_material, for example "X_100_200" → {11}. The second pass looks up
        // each row's parent material under this key to find parent and child rows split across
        // batches.
        for (int row = 0; row < gridCount; row++) {
            Map<String, Object> rowData = allData.get(row);
            Long sameBatchId = PlatformUtils.getLongValue(rowData, "samebatchid");
            if (keyValues.contains(sameBatchId)) {
                String orderType = PlatformUtils.getStringValue(rowData, "ordertype");
                Long stockId = PlatformUtils.getLongValue(rowData, "stockid");
                Long materialMftId = PlatformUtils.getLongValue(rowData, "material");
                String keyString = orderType + "_" + stockId + "_" + materialMftId;

                Set<Long> sameBatchIdSet = mutexParentChildMap.get(keyString);
                if (sameBatchIdSet == null)
                    sameBatchIdSet = new HashSet<Long>(16);
                sameBatchIdSet.add(sameBatchId);
                mutexParentChildMap.put(keyString, sameBatchIdSet);
            }
        }
            
         // 校验是否具有不同的实施时间的分录
        for (Long sameBatchId : keyValues) {
            // Every selected batch is checked on its own; actTimeSet gathers the distinct act-time
            // millis of its rows and seq keeps the last matching row's sequence for the message.
            Set<Long> actTimeSet = new HashSet<Long>(16);
            int seq = 0;
            for (int row = 0; row < gridCount; row++) {
                Map<String, Object> rowData = allData.get(row);

                if(sameBatchId.equals(PlatformUtils.getLongValue(rowData, "samebatchid"))){
                    // acttime is dereferenced directly, so every row of a selected batch is
                    // expected to carry an act time.
                    Date actTime = PlatformUtils.getDateValue(rowData, "acttime");
                    actTimeSet.add(actTime.getTime());
                    seq = PlatformUtils.getIntValue(rowData, "seq");
                    String orderType = PlatformUtils.getStringValue(rowData, "ordertype");
                    boolean isAddMaterial = "C".equals(PlatformUtils.getStringValue(rowData, "changetype"));
                    Long stockId = PlatformUtils.getLongValue(rowData, "stockid");
                    Long bomentryId = PlatformUtils.getLongValue(rowData, "bomentryid");
                    Long parentmaterial = PlatformUtils.getLongValue(rowData, "parentmaterial");

                    Long stockEntryId = PlatformUtils.getLongValue(rowData, "stockentryid");
                    Long bomWorkStationId = PlatformUtils.getLongValue(rowData, "bomworkstation");
                    Long materialId = PlatformUtils.getLongValue(rowData, "materialmasterid");
                    
                    // Target key for ordinary rows: orderType_stockId_stockEntryId. Added
                    // materials (row changetype C) have no stock entry yet, so they are keyed by
                    // BOM entry, material and workstation instead, with a missing workstation
                    // written as 0, for example "X_100_7_300_0".
                    String keyString = orderType + "_" + stockId;
                    if (!isAddMaterial) {
                        keyString += "_" + stockEntryId; 
                    } else {
                        keyString += "_" + bomentryId  + "_" + materialId  + "_" + (bomWorkStationId == null ? 0L : bomWorkStationId.longValue());
                    }
                    
                    // Rejects when another batch already claimed the same key; for example,
                    // batches 11 and 12 both producing "X_100_5" stop the whole operation with a
                    // request to select them separately.
                    if (stockEntryMap.containsKey(keyString) && !sameBatchId.equals(stockEntryMap.get(keyString))) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString(
                            "组件清单“%1$s”的分录物料“%2$s”对应的数据存在多次变更，请分批选择处理。",
                            "EcoBomEffectOrderPlugin_8", "mmc-pdm-formplugin", new Object[] {}), PlatformUtils.getStringValue(rowData, "stockno"),getMaterialNumber(materialId)));
                        evt.setCancel(true);
                        return false;
                    }
                    
                   //判断父物料是否锁定
                    if(PlatformUtils.getBooleanValue(rowData, "islock")) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString(
                            "组件清单“%1$s”已被锁定，不允许进行变更。",
                            "EcoBomEffectOrderPlugin_9", "mmc-pdm-formplugin", new Object[] {}), PlatformUtils.getStringValue(rowData, "stockno")));
                        evt.setCancel(true);
                        return false;
                    }

                    // The key is claimed after the lock check passes, so a later row of the same
                    // batch with the same key passes the duplicate test.
                    stockEntryMap.put(keyString, sameBatchId);

                    // 判断是否存在同生产订单的上下层
                    keyString = orderType  + "_" + stockId + "_" + parentmaterial;
                    Set<Long> sameBatchIdSet = mutexParentChildMap.get(keyString);
                    // If rows of other batches have a material equal to this row's parent in the
                    // same order and component list, and this batch is not among them, the
                    // selection mixes levels; for example, "X_100_200" → {11} while batch 12 has
                    // parent 200 is rejected.
                    if (sameBatchIdSet != null && !sameBatchIdSet.isEmpty() && !sameBatchIdSet.contains(sameBatchId)) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString(
                            "组件清单“%1$s”的分录物料“%2$s”与前面所选的数据存在上下层级关系，请分批选择处理。",
                            "EcoBomEffectOrderPlugin_28", "mmc-pdm-formplugin", new Object[] {}), PlatformUtils.getStringValue(rowData, "stockno"),getMaterialNumber(materialId)));
                        evt.setCancel(true);
                        return false;
                    }

                }
            }

            // All rows of one batch must share one act time; two distinct times reject with the
            // sequence of the last row seen.
            if (actTimeSet.size() > 1) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("第 %s 行分录对应的工程变更实施时间与其它行不一致，不允许变更。",
                    "EcoBomEffectOrderPlugin_10", "mmc-pdm-formplugin", new Object[] {}),seq));
                evt.setCancel(true);
                return false;
            }
        }
        
        return true;
    } 
    
    /**
     * 获取选择行信息
     */
    private Set<Long> getKeyValues() {
        // Builds the set of samebatchid values for the selected rows of the component grid. Any
        // selected row with a zero batch id, a lock flag or an engineering change status other
        // than C aborts with a tip and returns null; no selection returns an empty set.
        Set<Long> keyValues = new HashSet<Long>(16);
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] rows = entryGrid.getSelectRows();
        for (int row : rows) {
            DynamicObject dynamicObject = entryEntity.get(row);
            Long sameBatchId = dynamicObject.getLong("samebatchid");
            // The tip reports row + 1 because grid selections are zero-based while users count
            // from one.
            if (PlatformUtils.isNullLong(sameBatchId)) {
                this.getView().showTipNotification(String.format(
                    ResManager.loadKDString(
                        "第%s行程序数据异常，存在sameBatchId为0的情况，请联系管理员进行分析处理。",
                        "EcoBomEffectOrderPlugin_11", "mmc-pdm-formplugin", new Object[] {}),
                    row + 1));
                return null;
            }
            if(dynamicObject.getBoolean("islock")) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行组件清单“%2$s”已被锁定，不允许进行操作。",
                    "EcoBomEffectOrderPlugin_12", "mmc-pdm-formplugin", new Object[] {}),
                    row+1,dynamicObject.get("stockno")));
                return null;
            }
            if (!isAuditStatus(dynamicObject.getString("ecochangebillstatus"))) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行组件清单“%2$s”对应的工程变更单据状态不是已审核，不允许进行变更操作。",
                    "EcoBomEffectOrderPlugin_27", "mmc-pdm-formplugin", new Object[] {}),
                    row+1,dynamicObject.get("stockno")));
                return null;
            }
            // Several selected rows of the same batch collapse to one entry, so the set size can
            // be smaller than the number of selected rows.
            keyValues.add(sameBatchId);
        }
        return keyValues;

    }
    
    /** 
     * 获取工序计划页签选择行信息
     * @return 主键
     */
    private Set<Long> getKeyValuesSfc() {
        // Process-plan counterpart of getKeyValues: keys are techentryidsfc values, and a selected
        // row is rejected when islocksfc is set or ecochangebillstatussfc is not C. There is no
        // zero-id check here.
        Set<Long> keyValues = new HashSet<Long>(16);
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentitysfc");
        EntryGrid entryGrid = this.getControl("entryentitysfc");
        int[] rows = entryGrid.getSelectRows();
        for (int row : rows) {
            DynamicObject dynamicObject = entryEntity.get(row);
            Long sfcManftechEntryId = dynamicObject.getLong("techentryidsfc");
         // 判断锁定行
            if (dynamicObject.getBoolean("islocksfc")) {
                this.getView().showTipNotification(String.format(
                    ResManager.loadKDString("第%1$s行工序计划“%2$s”已被锁定，不允许进行变更操作。",
                        "EcoBomEffectOrderPlugin_23", "mmc-pdm-formplugin", new Object[] {}),
                    row + 1, dynamicObject.get("technosfc")));
                return null;
            }
            if (!isAuditStatus(dynamicObject.getString("ecochangebillstatussfc"))) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行工序计划“%2$s”对应的工程变更单据状态不是已审核，不允许进行变更操作。",
                    "EcoBomEffectOrderPlugin_26", "mmc-pdm-formplugin", new Object[] {}),
                    row+1,dynamicObject.get("technosfc")));
                return null;
            }
            keyValues.add(sfcManftechEntryId);
        }
        return keyValues;
    }
    
    private boolean isAuditStatus(String status) {
        // Status C is the only value treated as audited for both grids.
        return "C".equals(status);
    }

    private Set<String> getGroupNoKeyValues() {
        // Collects keys built with PlatformUtils.getUnionString from ecopentyrid and entrygroupno
        // for the selected component rows, skipping rows without a group number; an empty result
        // skips the group step in the selection loops.
        Set<String> keyValues = new HashSet<String>(16);
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] rows = entryGrid.getSelectRows();
        for (int row : rows) {
            DynamicObject dynamicObject = entryEntity.get(row);
            String groupNo = dynamicObject.getString("entrygroupno");
            if (PlatformUtils.isNullString(groupNo)) {
                continue;
            }

            Long ecoPEntryId = dynamicObject.getLong("ecopentyrid");
            keyValues.add(PlatformUtils.getUnionString(ecoPEntryId, groupNo));
        }

        return keyValues;
    }

    private Set<String> getRefNoKeyValues() {
        // Collects the distinct entryrefno values of the selected component rows, skipping empty
        // ones; an empty set skips the reference-number step.
        Set<String> keyValues = new HashSet<String>(16);
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] rows = entryGrid.getSelectRows();
        for (int row : rows) {
            DynamicObject dynamicObject = entryEntity.get(row);
            String refNo = dynamicObject.getString("entryrefno");
            if (PlatformUtils.isNullString(refNo)) {
                continue;
            }
            keyValues.add(refNo);
        }

        return keyValues;
    }

     /**
      * 统计将生成的组件清单变更分录数，并弹出确认框
      * @param keyValues 选中的批次Id
      * @param e 操作事件
      */
    @SuppressWarnings("unchecked")
    private void dealEntryData(Set<Long> keyValues, BeforeDoOperationEventArgs e, List<Map<String, Object>> allData) {
        // Counts with the same loop shape as toMftStockChange, so the number in the confirmation
        // matches the number of rows later sent to addData.
        int count = 0;

        Set<String> groupNoSet = getGroupNoKeyValues();
        Set<String> refNoSet = getRefNoKeyValues();

        // execIdSet holds row indexes already counted, so each cached row counts once: the rows of
        // the selected batches plus the rows sharing a selected row's group or reference number.
        Set<Integer> execIdSet = new HashSet<Integer>(16);
        for (Long sameBatchId : keyValues) {
            for (int i = 0; i < allData.size(); i++) {
                Map<String, Object> dataMap = allData.get(i);
                
                // The cast to Long assumes samebatchid comes back from the cached JSON as a Long
                // and not as another numeric type.
                if (!execIdSet.contains(i)) {
                    if (((Long)dataMap.get("samebatchid")).equals(sameBatchId) && execIdSet.add(i)) {
                        count++;
                        continue;
                    }
                    
                    /* 合并同分类码 */
                    if (!groupNoSet.isEmpty()) {
                        String groupNo = dataMap.get("entrygroupno") == null ? "" : dataMap.get("entrygroupno").toString();
                        if (!PlatformUtils.isNullString(groupNo)) {
                            Long ecoPEntryId = dataMap.get("ecopentyrid") == null ? 0L : Long.parseLong(dataMap.get("ecopentyrid").toString());
                            if (groupNoSet.contains(PlatformUtils.getUnionString(ecoPEntryId, groupNo))) {
                                if (execIdSet.add(i)) {
                                    count++;
                                    continue;
                                }
                            }
                        }
                    }

                    /* 合并同参考编号 */
                    if (!refNoSet.isEmpty()) {
                        String refNo = dataMap.get("entryrefno") == null ? "" : dataMap.get("entryrefno").toString();
                        if (!PlatformUtils.isNullString(refNo) && refNoSet.contains(refNo)) {
                            if (execIdSet.add(i)) {
                                count++;
                                continue;
                            }
                        }
                    }
                }
            }
        }

        /* 展示确认框之后，再进入操作 */
        StringBuilder confirmMsg = new StringBuilder();
        confirmMsg.append(
            String.format(ResManager.loadKDString(
                "本次将生成“%1$s”条组件清单变更单分录数据，包括跳层件子项、关联数据和成组数据。是否确认执行操作？",
                "EcoBomEffectOrderPlugin_13", "mmc-pdm-formplugin", new Object[] {}),
                count));
        // The callback id "toMftStockChange" is what confirmCallBack maps back to the changeop
        // operation.
        ConfirmCallBackListener listener = new ConfirmCallBackListener("toMftStockChange", this);
        this.getView().showConfirm(confirmMsg.toString(), MessageBoxOptions.YesNo, listener);
        e.setCancel(true);

    }

    /**
     * 处理工序计划变更数据，弹窗提示数据,选择确认后，业务层逻辑也和组件清单的一样
     * @param keyValues 主键
     * @param e parameter
     */
    private void dealEntryDataSfc(Set<Long> keyValues, BeforeDoOperationEventArgs e, List<Map<String, Object>> allData) {
        EntryGrid entryGrid = this.getControl("entryentitysfc");
        // The process-plan confirmation reports the number of selected grid rows, unlike the
        // component flow, which counts cached rows per batch.
        int[] rows = entryGrid.getSelectRows();
        StringBuilder confirmMsg = new StringBuilder();
        confirmMsg.append(
            String.format(ResManager.loadKDString("本次共将生成“%1$s”条工序计划变更单分录数据，您确定要执行操作吗？",
                "EcoBomEffectOrderPlugin_24", "mmc-pdm-formplugin", new Object[] {}),
                rows.length));
        ConfirmCallBackListener listener = new ConfirmCallBackListener("toManftechChange", this);
        this.getView().showConfirm(confirmMsg.toString(), MessageBoxOptions.YesNo, listener);
        e.setCancel(true);
    }

    /*
     * 执行自定义回调操作，确认后重新调用变更操作
     */
    @Override
    @SuppressWarnings("deprecation")
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Maps the callback id back to its operation key; unknown ids give an empty key and are
        // ignored. A No answer ends the flow without running any change.
        String changeOp = "toMftStockChange".equals(callBackId) ? "changeop"
            : "toManftechChange".equals(callBackId) ? "changeopsfc" : "";
        if (!StringUtils.isEmpty(changeOp)) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            if (MessageBoxResult.Yes.equals(result)) {
                OperateOption operateOption = OperateOption.create();
                // Setting afterconfirm makes beforeDoOperation return early for the re-invoked
                // operation, so validation and confirmation are not repeated.
                operateOption.setVariableValue("afterconfirm", "true");
                this.getView().invokeOperation(changeOp, operateOption);
            }
        }
    }

    /**
     * 刷新数据
     */
    private void refreshDataA() {
        // Recomputes the component grid with process recording off, so the processRecordIds list
        // cached by the first load is kept for later write-backs.
        this.getMftStockData(false);
    }

    /**
     * 刷新数据
     */
    private void refreshDataB() {
        this.getManftechData(false);
    }

    /**
     * 开始执行变更单据 组件清单变更-生产订单做发料变更，跳层件子项做领料变更
     */
    private void toMftStockChange() {
        

        /* 选择行校验 */
        Set<Long> keyValues = this.getKeyValues();
        // Selection is validated again because the grid can have changed between the confirmation
        // and this call; a null result stops without generating bills.
        if (keyValues == null) {
            return;
        }
        
        List<Map<String, Object>> allData = getCacheGridList();
        
        List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>(128);
        
        Set<String> groupNoSet = getGroupNoKeyValues();
        Set<String> refNoSet = getRefNoKeyValues();
        
        // Row selection repeats dealEntryData exactly, so listData holds the same rows the user
        // confirmed, in selected-batch order.
        Set<Integer> execIdSet = new HashSet<Integer>(16);
        
        for (Long sameBatchId : keyValues) {
            for (int i = 0; i < allData.size(); i++) {
                Map<String, Object> dataMap = allData.get(i);
                
                if (!execIdSet.contains(i)) {
                    if (((Long)dataMap.get("samebatchid")).equals(sameBatchId) && execIdSet.add(i)) {
                        listData.add(dataMap);
                        continue;
                    }
                    
                    /* 合并同分类码 */
                    if (!groupNoSet.isEmpty()) {
                        String groupNo = dataMap.get("entrygroupno") == null ? "" : dataMap.get("entrygroupno").toString();
                        if (!PlatformUtils.isNullString(groupNo)) {
                            Long ecoPEntryId = dataMap.get("ecopentyrid") == null ? 0L : Long.parseLong(dataMap.get("ecopentyrid").toString());
                            if (groupNoSet.contains(PlatformUtils.getUnionString(ecoPEntryId, groupNo))) {
                                if (execIdSet.add(i)) {
                                    listData.add(dataMap);
                                    continue;
                                }
                            }
                        }
                    }

                    /* 合并同参考编号 */
                    if (!refNoSet.isEmpty()) {
                        String refNo = dataMap.get("entryrefno") == null ? "" : dataMap.get("entryrefno").toString();
                        if (!PlatformUtils.isNullString(refNo) && refNoSet.contains(refNo)) {
                            if (execIdSet.add(i)) {
                                listData.add(dataMap);
                                continue;
                            }
                        }
                    }
                }
            }
        }
   
        
        /* 生成变更生效单及下游单据 */
        String changeType = "A";
        if (!listData.isEmpty()) {
            AddEffectOrderBillBusiness addBusiness = new AddEffectOrderBillBusiness();
            // addData creates the effect-order bills from the chosen rows and returns their ids;
            // an empty or null result skips generation, messages and refresh.
            List<Object> resultList = addBusiness.addData(listData, changeType);
            if (resultList != null && !resultList.isEmpty()) {
                String errorString = "";
                try {
                    // The sequence is fixed: generate downstream bills, write results to process
                    // records, then submit and audit. Any exception deletes the generated
                    // downstream data through deleteNextBillData, logs it and is rethrown.
                    Map<String, Object> resultMap = addBusiness.genNextBillData(resultList, changeType);
                    refreshProcessRecordTable(resultList, true);
                    GetEcoEffectOrderBusiness.getInstance().submitAndAuditXStock(resultMap);
                    errorString = (resultMap.get("errormsg") == null ? "" : resultMap.get("errormsg").toString());
                    
                } catch (Exception e) {
                    log.error(e);
                    addBusiness.deleteNextBillData(resultList);
                    throw e;
                }

                // An "errormsg" entry in the result map turns the success message into a tip
                // showing that text; the grid is refreshed in both cases.
                if (StringUtils.isEmpty(errorString)) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("下游组件数据更新成功。",
                        "EcoBomEffectOrderPlugin_14", "mmc-pdm-formplugin", new Object[] {}));
                } else {
                    this.getView().showTipNotification(errorString);
                }

                refreshDataA();
            }
        }

    }

    private void refreshProcessRecordTable(List<Object> effectRecordIds, boolean isBomChange) {
        // A null value means no process records were collected by the first load, and an empty
        // list means none apply; in both cases no database update runs.
        String json = this.getPageCache().get("processRecordIds");
        if (json == null) { // 没储存可记录的工程变更
            return;
        }

        List<Object> processRecordIds = (List<Object>)SerializationUtils.fromJsonString(json, List.class);
        if (processRecordIds.isEmpty()) { // 没有可记录的工程变更
            return;
        }

        // The Algo context is closed by try-with-resources, so the data sets and streams opened
        // for this update are released when it ends.
        try (final AlgoContext context = Algo.newContext()) {
            DataSet processRecordDataSet = getProcessRecordDataSet(processRecordIds, isBomChange);

            DataStreamInput dataStreamInput = new DataStreamInput(processRecordDataSet);
            ExecutionEnvironment executionEnvironment = ExecutionEnvironmentFactory.getExecutionEnvironment(dataStreamInput, "relatedProcessRecordTable");
            DataStream processRecordDataStream = executionEnvironment.fromInputs(dataStreamInput);

            // Process-record entries form the left stream and sub-entries of the
            // pdm_ecoeffectorderbill bills just created form the right stream; the inner join
            // keeps only entries that have a matching effect record.
            DataStream effectRecordDataStream = this.getEffectRecordDataStream(executionEnvironment, effectRecordIds);
            DataStream dataStream = this.getProcessRecordResultDataStream(processRecordDataStream, effectRecordDataStream, isBomChange);

            /* 将更新结果出至数据库 */
            String sql = "UPDATE t_pdm_er_processrecords SET ferbillno = ?, ferbillsubentryid = ?, fupdateresult = ?, fupdatetime = ?, fupdatefailreason = ?, fupdatedbillno = ?, fupdatedbillid = ? WHERE fentryid = ?";
            // The statement's parameter order matches the join output row: seven SET values
            // followed by fentryid for the WHERE clause. commit runs the pipeline with a one-hour
            // limit.
            executionEnvironment.output(dataStream,
                new EffectRangeProcessRecordOutput(sql, dataStream.getRowMeta()));

            // 执行
            executionEnvironment.commit(1, TimeUnit.HOURS);
        }
    }

    private DataStream getProcessRecordResultDataStream(DataStream processRecordDataStream, DataStream effectRecordDataStream, boolean isBomChange) {
        RowMeta leftRowMeta = processRecordDataStream.getRowMeta();
        // Field indexes are resolved before the join so the join function can read the values from
        // each side's raw array by position.
        int entryIdIndex = leftRowMeta.getFieldIndex("entryId");

        RowMeta rightRowMeta = effectRecordDataStream.getRowMeta();
        int billNoIndex = rightRowMeta.getFieldIndex("billno");
        int subEntryIdIndex = rightRowMeta.getFieldIndex("subentryid");
        int updateResultIndex = rightRowMeta.getFieldIndex("updateresult");
        int updateTimeIndex = rightRowMeta.getFieldIndex("updatetime");
        int updateFailReasonIndex = rightRowMeta.getFieldIndex("errorreason");
        int updatedBillNoIndex = rightRowMeta.getFieldIndex("nextbillno");
        int updatedBillIdIndex = rightRowMeta.getFieldIndex("nextbillid");

        JoinDataStream joinDataStream = processRecordDataStream.join(effectRecordDataStream, JoinType.INNER, true);
        // Component changes match on change-object entry and component id (ecobomentryid,
        // afterstockid); process-plan changes match on route entry and process plan id
        // (ecorouteentryid, aftertechid).
        if (isBomChange) {
            joinDataStream = joinDataStream
                .on("changeobjectentryid", "ecobomentryid")
                .on("componentid", "afterstockid");
        } else {
            joinDataStream = joinDataStream
                .on("changeobjectentryid", "ecorouteentryid")
                .on("processplanid", "aftertechid");
        }

        return joinDataStream.with(new CommonJoinFunction() {

            private static final long serialVersionUID = -2388376897663502825L;

            @Override
            protected Object[] join(Object[] leftValues, Object[] rightValues) {
                Long entryId = ConvertUtils.toLong(leftValues[entryIdIndex]);

                String effectRecordNo = ConvertUtils.toString(rightValues[billNoIndex]);
                Long effectRecordSubEntryId = ConvertUtils.toLong(rightValues[subEntryIdIndex]);
                String updateResult = ConvertUtils.toString(rightValues[updateResultIndex]);
                Date updateTime = ConvertUtils.safeToDate(rightValues[updateTimeIndex]);
                String updateFailReason = ConvertUtils.toString(rightValues[updateFailReasonIndex]);
                String updatedBillNo = ConvertUtils.toString(rightValues[updatedBillNoIndex]);
                Long updatedBillId = ConvertUtils.toLong(rightValues[updatedBillIdIndex]);

                // The array order must stay aligned with both getResultRowMeta and the UPDATE
                // parameters; reordering one without the others writes values into the wrong
                // columns.
                return new Object[] { effectRecordNo, effectRecordSubEntryId, updateResult, updateTime, updateFailReason, updatedBillNo, updatedBillId, entryId };
            }

            @Override
            public RowMeta getResultRowMeta() {
                // fupdatetime is declared with the extra true flag, the only field constructed
                // that way, matching updateTime, which comes from ConvertUtils.safeToDate.
                return new RowMeta(new Field[] { new Field("ferbillno", DataType.StringType),
                        new Field("ferbillsubentryid", DataType.LongType),
                        new Field("fupdateresult", DataType.StringType),
                        new Field("fupdatetime", DataType.DateType, true),
                        new Field("fupdatefailreason", DataType.StringType),
                        new Field("fupdatedbillno", DataType.StringType),
                        new Field("fupdatedbillid", DataType.LongType),
                        new Field("fentryid", DataType.LongType) });
            }

        });
    }

    private DataStream getEffectRecordDataStream(ExecutionEnvironment executionEnvironment, List<Object> effectRecordIds) {
        // Aliases flatten the two-level entry and sub-entry path into column names that
        // getProcessRecordResultDataStream looks up by name.
        String selectFields = "billno, "
                + "entryentity.ecobomentryid ecobomentryid, "
                + "entryentity.ecorouteentryid ecorouteentryid, "
                + "entryentity.subentryentityafter.id subentryid, "
                + "entryentity.subentryentityafter.aftertechid aftertechid, "
                + "entryentity.subentryentityafter.afterstockid afterstockid, "
                + "entryentity.subentryentityafter.updateresult updateresult, "
                + "entryentity.subentryentityafter.updatetime updatetime, "
                + "entryentity.subentryentityafter.errorreason errorreason, "
                + "entryentity.subentryentityafter.nextbillno nextbillno, "
                + "entryentity.subentryentityafter.nextbillid nextbillid";
        QFilter[] filters = new QFilter[] { new QFilter("id", "in", effectRecordIds) };

        return executionEnvironment.fromInputs(new OrmInput(this.getClass().getSimpleName(), "pdm_ecoeffectorderbill", selectFields, filters));
    }

    private DataSet getProcessRecordDataSet(List<Object> processRecordIds, boolean isBomChange) {
        // The selected fields differ by change type so the join can use componentid or
        // processplanid; entryId is the process-record entry id that becomes the UPDATE key.
        String selectFields = isBomChange
                ? "changeobjectentryid, entryentity.id entryId, entryentity.componentid componentid"
                : "changeobjectentryid, entryentity.id entryId, entryentity.processplanid processplanid";
        String changeTypeKey = isBomChange ? "entryentity.component_changetype" : "entryentity.process_changetype";
        // Records are limited to the cached ids plus a QFilter.notEqualsContainsEmpty condition on
        // the change-type field that matches the grid type.
        QFilter[] filters = new QFilter[] {
                new QFilter("id", "in", processRecordIds),
                QFilter.notEqualsContainsEmpty(changeTypeKey, null)
        };

        return QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(),
                "pdm_er_processrecord", selectFields, filters, null);
    }

    /**
     * 工序计划变更，弹窗提示后，业务层逻辑也是和组件变更一样的逻辑
     */
    private void toManftechChange() {
        /* 选择行校验 */
        Set<Long> keyValues = this.getKeyValuesSfc();
        // Unlike the component flow, there is no batch or group expansion: a cached row is sent
        // when its techentryidsfc equals a selected key.
        if (keyValues == null) {
            return;
        }
        // 获取缓存的影响数据
        List<Map<String, Object>> allData = getCacheGridList();
        List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>(128);
        for (Long sfcManftechEntryId : keyValues) {
            for (int i = 0; i < allData.size(); i++) {
                Map<String, Object> dataMap = allData.get(i);
                if (((Long)dataMap.get("techentryidsfc")).equals(sfcManftechEntryId)) {
                    listData.add(dataMap);
                }
            }
        }
        // PROCESS变更-生成下阶工序计划数据，变更生效单
        String changeType = "B";
        if (!listData.isEmpty()) {
            AddEffectOrderBillBusiness addBusiness = new AddEffectOrderBillBusiness();
            List<Object> resultList = addBusiness.addData(listData, changeType);
            if (resultList != null && !resultList.isEmpty()) {
                String errorString = "";
                try {
                    // Mirrors the component sequence for change type B, submitting and auditing
                    // through submitAndAuditXTech; on failure the generated downstream data is
                    // deleted and the exception rethrown.
                    Map<String, Object> resultMap = addBusiness.genNextBillData(resultList, changeType);
                    refreshProcessRecordTable(resultList, false);
                    GetEcoEffectManuftechBusiness.getInstance().submitAndAuditXTech(resultMap);
                    errorString = (resultMap.get("errormsg") == null ? "" : resultMap.get("errormsg").toString());
                } catch (Exception e) {
                    log.error(e);
                    addBusiness.deleteNextBillData(resultList);
                    throw e;
                }

                if (StringUtils.isEmpty(errorString)) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("更新下游工序计划数据成功。",
                        "EcoBomEffectOrderPlugin_25", "mmc-pdm-formplugin", new Object[] {}));
                } else {
                    this.getView().showTipNotification(errorString);
                }
                refreshDataB();
            }
        }
    }

    public void hyperLinkClick(HyperLinkClickEvent e) {

        // Only clicks on billno open anything. A focus key that is not a Long falls back to 0 as
        // the bill id for pdm_ecoeffectrange_result.
        if (e == null || e.getFieldName() == null)
            return;
        String fieldName = e.getFieldName();
        if ("billno".equals(fieldName)) {
            BillList billList = (BillList)e.getSource();
            Object focusRowPkId = billList.getFocusRowPkId();
            Long pkId = 0L;
            if (focusRowPkId instanceof Long) {
                pkId = (Long)focusRowPkId;
            }
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("pdm_ecoeffectrange_result");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.setPkId(pkId);
            showParameter.setCloseCallBack(new CloseCallBack(this, "pdm_ecoeffectrange_result"));
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 查询日志表 状态
     * @param view
     * @param id
     * @return 状态信息
     */
    public Map<String, Object> queryLogStatusAndSetValue(IFormView view, Long id) {
        // Reads the log header with its step entries, ordered by entrystepseq; the loop keeps the
        // last row, so the status, percentage and step name come from the highest step.
        String fieldSelectProperties = "id,calculatestatus,calculatepro,"
            + "entryentity.entrystepseq entrystepseq " + ",entryentity.entrystepname entrystepname ";
        QFilter[] qfilter = new QFilter[] {new QFilter("id", "=", id)};
        String status, maxStepName = ResManager.loadKDString("开始计算，请稍候。",
            "EcoBomEffectOrderPlugin_15", "mmc-pdm-formplugin", new Object[] {});
        // Defaults apply when the log has no rows: status D keeps polling, progress 0 and the
        // starting message.
        status = "D";
        BigDecimal calculatepro = BigDecimal.ZERO;

        try (DataSet ds = QueryServiceHelper.queryDataSet(
            EcoBomEffectOrderPlugin.class.getName() + "_queryLogStatusAndSetValue", "mrp_caculate_log",
            fieldSelectProperties, qfilter, "entryentity.entrystepseq");) {
            while (ds.hasNext()) {
                Row statusRow = ds.next();
                status = statusRow.getString("calculatestatus");
                calculatepro = statusRow.getBigDecimal("calculatepro");
                maxStepName = statusRow.getString("entrystepname");
            }
        }

        // Success images are set first; statuses B and C switch to the failure image and a red bar
        // color, while A and D keep green.
        view.setVisible(Boolean.FALSE, "image_fail");
        view.setVisible(Boolean.TRUE, "image_success");
        Label stepLabel = this.getControl("stepname");
        String color = "#1BA854";
        if ("A".equals(status)) {
            maxStepName = ResManager.loadKDString("正常结束", "EcoBomEffectOrderPlugin_16",
                "mmc-pdm-formplugin", new Object[] {});
        } else if ("B".equals(status)) {
            maxStepName = ResManager.loadKDString("异常终止", "EcoBomEffectOrderPlugin_17",
                "mmc-pdm-formplugin", new Object[] {});
            view.setVisible(Boolean.TRUE, "image_fail");// 如果计算完成，因为图片的显示与否，写在了最前面，状态已被覆盖，因此只能将状态修改回去
            view.setVisible(Boolean.FALSE, "image_success");
            color = "rgba(255,0,0,0.7)";
        } else if ("C".equals(status)) {
            maxStepName = ResManager.loadKDString("手工终止", "EcoBomEffectOrderPlugin_18",
                "mmc-pdm-formplugin", new Object[] {});
            view.setVisible(Boolean.TRUE, "image_fail");// 如果计算完成，因为图片的显示与否，写在了最前面，状态已被覆盖，因此只能将状态修改回去
            view.setVisible(Boolean.FALSE, "image_success");
            color = "rgba(255,0,0,0.7)";
        }
        stepLabel.setText(maxStepName);
        this.getModel().setValue("calculatepro", calculatepro);
        view.updateView("calculatepro");
        ProgressBar progressBar = view.getControl("progressbarap");
        // The percentage is truncated to an int, for example 37.8 becomes 37; it is also returned
        // so onProgress can pass it to the progress event.
        int newPercent = calculatepro.intValue();
        progressBar.setPercent(newPercent);
        HashMap<String, Object> fieldMap = new HashMap<String, Object>();
        fieldMap.put("fc", color);
        // The color goes out through updateControlMetadata under the "fc" key, so the bar's color
        // changes without rebuilding the form.
        view.updateControlMetadata("progressbarap", fieldMap);


        Map<String, Object> resultMap = new HashMap<String, Object>(16);
        resultMap.put("calculatestatus", status);
        resultMap.put("newPercent", newPercent);
        return resultMap;
    }

    /**
     * 更新数据
     * @param view
     * @param id
     * @return 进度百分比
     */
    public int updateData(IFormView view, Long id) {
        Map<String, Object> resultMap = queryLogStatusAndSetValue(view, id);
        String status = resultMap.get("calculatestatus").toString();

        // Any status other than D (A, B or C) counts as finished: the bar stops and the impact
        // list is filtered to this log and the current data type.
        if (!"D".equalsIgnoreCase(status)) {
            ProgressBar progressBar = view.getControl("progressbarap");
            progressBar.stop();
            queryEffectRangeData(id, getDataType());
        }
        return Integer.parseInt(resultMap.get("newPercent").toString());
    }

    public void onProgress(ProgressEvent progressEvent) {
        // Each progress tick polls the cached log; before a log exists, id 0 is queried, which
        // returns no rows and yields the default D status.
        Long logId = getCacheLogId();
        progressEvent.setProgress(updateData(this.getView(), logId));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if ("pdm_effectorderprogress".equalsIgnoreCase(actionId)) {
            // A non-empty opexception value in the view's page cache is shown as a tip and the
            // grid is left as it was.
            String opexception = getView().getPageCache().get("opexception");
            if (!StringUtils.isEmpty(opexception)) {
                getView().showTipNotification(opexception);
            }
            else {
                // 拼装entry分录
                List<Map<String, Object>> gridList = getCacheGridList();
                String changeType = getCacheChangeType();
                // An empty result shows a "no differences" tip for the current change type, and
                // the grid is still rendered so earlier rows are cleared.
                if (PlatformUtils.isNullList(gridList)) {
                    if (isBomChange(changeType)) {
                        this.getView()
                        .showTipNotification(ResManager.loadKDString("没有找到存在差异的组件数据。",
                            "EcoBomEffectOrderPlugin_19", "mmc-pdm-formplugin", new Object[] {}));
                    }
                    else {
                        this.getView()
                        .showTipNotification(ResManager.loadKDString("没有找到存在差异的工序计划数据。",
                        "EcoBomEffectOrderPlugin_20", "mmc-pdm-formplugin", new Object[] {}));
                    }
                }
                // Re-caching releases the locks of the previous grid before initEntryEntity takes
                // locks on the new rows.
                setCacheGridList(gridList, changeType);
                this.initEntryEntity(gridList, Boolean.TRUE, changeType);
            }
        }
    }

    private String addAllLocks(List<Map<String, Object>> allData, String billType) {
        // OrderMutexLockUtils fills successIdMaps with the ids it locked and returns a message for
        // those it could not lock; the map is cached so clearAllLocks can release exactly those
        // ids.
        Map<String, Set<Long>> successIdMaps = new HashMap<String, Set<Long>>(16);
        String lockErrorMsg = OrderMutexLockUtils.addAllLocks(allData, successIdMaps, billType);
        setCacheLockMaps(successIdMaps);
        
        return lockErrorMsg;
    }
    
    private void clearAllLocks(String billType) {
        // Releases every lock recorded in the cache for the given type, then blanks the cache
        // entry so a later release has nothing left to unlock.
        Map<String, Set<Long>> lockMaps = getCacheLockMaps();
        OrderMutexLockUtils.clearAllLocks(lockMaps, billType);
        setCacheLockMaps(null);
    }
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);

        /* 退出销毁前，检查释放当前页面的锁 */
        String changeType = this.getCacheChangeType();
        // Uses the cached change type, so locks taken under either grid are released when the form
        // closes.
        clearAllLocks(changeType);
    }
}
