/*
 * The progress form of the batch BOM change (pdm_batchbomprogessbar), opened modally by the batch
 * form with its launch parameters plus "bomidArr". Its bar starts when the form is bound; on the
 * first tick the change runs in the page that opened it: a batch plugin bound to the opener's view
 * applies the opener's change rows to the BOMs (changeBom), or, with updatetype "B", hands them to
 * engineering-change documents (branchBillHandle; the run's change log is then written from the
 * log entry each BOM got). setFinallyInfo then publishes the counts and the errors to the opener's
 * page cache, and the form closes, so that the opener's closedCallBack ("progressBar") shows the
 * summary.
 */
package kd.mmc.pdm.formplugin.batchmftbom;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.pdm.common.bom.batchmftbom.MFTBOMLogEntry;
import kd.mmc.pdm.common.util.batchbom.BatchBOMUtils;

public class BatchBomProgressBarPlugin extends AbstractFormPlugin implements ProgresssListener {

    private static final Log logger = LogFactory.getLog(BatchBomProgressBarPlugin.class);

    private static final String PROGRESS_BAR = "progressbarap";

    private boolean done;

    @Override
    public void registerListener(EventObject e) {
        ((ProgressBar) getControl(PROGRESS_BAR)).addProgressListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        ((ProgressBar) getControl(PROGRESS_BAR)).start();
    }

    @Override
    public void onProgress(ProgressEvent e) {
        if (done) {
            return;
        }
        done = true;
        IFormView opener = getView().getParentView();
        Map<String, Object> param = getView().getFormShowParameter().getCustomParams();
        Long[] bomIds = (Long[]) param.get("bomidArr");
        BatchMFTBomRangeEditPlugin batch = new BatchMFTBomRangeEditPlugin();
        batch.setView(opener);
        // the launch parameters, and the per-run state the opener resets on confirm
        batch.initialize();
        if (batch.modifyField == null) {
            batch.modifyField = new ArrayList<>();
        }
        batch.extUniqueFields = BatchBOMUtils.getParamExtUniqueFields();
        DynamicObjectCollection changeRows = opener.getModel().getEntryEntity("entry");
        try {
            if ("B".equals(String.valueOf(param.get("updatetype")))) {
                StringBuffer errorMsg = new StringBuffer();
                List<MFTBOMLogEntry> logEntries = new ArrayList<>();
                Map<String, Object> runParam = new HashMap<>(param);
                runParam.put(BatchBomToECNBusiness.LOG_ENTRIES, logEntries);
                int success = batch.branchBillHandle(bomIds, changeRows, runParam, errorMsg);
                for (int i = 0; i < bomIds.length; i++) {
                    if (i < success) {
                        batch.addSuccessCount();
                    } else {
                        batch.addErrorCount();
                    }
                }
                batch.appendErMsg(errorMsg.toString());
                batch.writeChangeBomLog(changeRows, logEntries, new Date(), batch.changeOrg);
            } else {
                batch.changeBom(opener.getModel(), bomIds, changeRows);
            }
        } catch (RuntimeException ex) {
            logger.error("batch BOM change failed", ex);
            batch.appendErMsg(String.valueOf(ex.getMessage()));
        } finally {
            batch.setFinallyInfo(opener.getPageId(), bomIds.length, getView().getPageId());
            e.setProgress(100);
            ((ProgressBar) getControl(PROGRESS_BAR)).stop();
            getView().close();
        }
    }
}
