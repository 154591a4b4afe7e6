/*
 * Plugin of the progress form pdm_effectorderprogress, opened modal by the impact form when there
 * are too many change entries to compute its grid inline. It starts its bar when bound; on the
 * first tick it computes the grid rows for the entry ids ("entrys") and change type ("changeType",
 * A component lists, B process plans) it was given, as the inline path does (with the process
 * records when "allowProcessRecord"), writes them as JSON to the opener's page cache under
 * "pc_gridlistjsonstring" (and the record ids under "processRecordIds"), or the error text under
 * "opexception", and closes, which hands over to the opener's closedCallBack.
 */
package kd.mmc.pdm.formplugin.ecoplatform;

import java.util.Collection;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.cache.PageCache;
import kd.mmc.pdm.business.ecoplatform.GetEcoEffectManuftechBusiness;
import kd.mmc.pdm.business.ecoplatform.GetEcoEffectOrderBusiness;
import kd.mmc.pdm.business.ecoplatform.log.EffectRangeProcessLogger;
import kd.mmc.pdm.common.util.ConvertUtils;

public class EffectOrderProgressPlugin extends AbstractFormPlugin implements ProgresssListener {

    private boolean done;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar bar = this.getControl("progressbarap");
        bar.addProgressListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ProgressBar bar = this.getControl("progressbarap");
        bar.setPercent(1);
        bar.start();
    }

    @Override
    public void onProgress(ProgressEvent e) {
        if (done) {
            return;
        }
        done = true;
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        IPageCache opener = new PageCache(getView().getFormShowParameter().getParentPageId());
        boolean allowProcessRecord = Boolean.TRUE.equals(params.get("allowProcessRecord"));
        try {
            EffectRangeProcessLogger logger = EffectRangeProcessLogger.get();
            logger.setEnable(allowProcessRecord);
            List<Map<String, Object>> rows = computeRows(params.get("entrys"), (String) params.get("changeType"), logger);
            opener.put("pc_gridlistjsonstring", rows.isEmpty() ? "" : JSONArray.toJSONString(rows));
            if (allowProcessRecord) {
                opener.put("processRecordIds", SerializationUtils.toJsonString(logger.getProcessRecordIds()));
            }
            opener.put("opexception", "");
        } catch (RuntimeException ex) {
            opener.put("opexception", ex.getMessage() == null ? ex.toString() : ex.getMessage());
        }
        e.setProgress(100);
        ((ProgressBar) this.getControl("progressbarap")).stop();
        getView().close();
    }

    private static List<Map<String, Object>> computeRows(Object entryIds, String changeType, EffectRangeProcessLogger logger) {
        Set<Long> ids = new HashSet<Long>();
        if (entryIds instanceof Collection) {
            for (Object id : (Collection<?>) entryIds) {
                ids.add(ConvertUtils.toLong(id));
            }
        }
        if ("A".equals(changeType)) {
            logger.setBomChange(true);
            GetEcoEffectOrderBusiness business = GetEcoEffectOrderBusiness.getInstance();
            Map<String, Set<Long>> all = business.getEffectAllData(ids, false, true);
            return business.genDiffStockData(all.get("childBomIdSet"), all.get("ecoBillIdSet"),
                    all.get("allEcoBomEntryIdSet"), null);
        }
        logger.setBomChange(false);
        GetEcoEffectManuftechBusiness business = GetEcoEffectManuftechBusiness.getInstance();
        Map<String, Set<Long>> all = business.getEffectAllData(ids, false, true);
        return business.genDiffManuftechData(all.get("routeIdSet"), all.get("ecoBillIdSet"),
                all.get("allEcoRouteEntryIdSet"), null);
    }
}
