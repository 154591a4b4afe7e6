/* Stand-in for the host platform (kd.bos): only what the project's code calls. */
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;

/** What to open: form id, custom parameters, page id, close callback; a pk to open a stored bill. */
public class FormShowParameter {
    private String formId;
    private String pageId;
    private String parentPageId;
    private String appId;
    private Object pkId;
    private OperationStatus status = OperationStatus.ADDNEW;
    private CloseCallBack closeCallBack;
    private final OpenStyle openStyle = new OpenStyle();
    private Map<String, Object> customParams = new HashMap<String, Object>();

    /** Takes "formId" and "pkId" from the map; every other entry becomes a custom parameter. */
    public static FormShowParameter createFormShowParameter(Map<String, Object> map) {
        FormShowParameter p = new FormShowParameter();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            if ("formId".equals(e.getKey())) {
                p.setFormId((String) e.getValue());
            } else if ("pkId".equals(e.getKey())) {
                p.setPkId(e.getValue());
            } else {
                p.setCustomParam(e.getKey(), e.getValue());
            }
        }
        return p;
    }

    public String getFormId() { return formId; }

    public void setFormId(String formId) { this.formId = formId; }

    public String getPageId() { return pageId; }

    public void setPageId(String pageId) { this.pageId = pageId; }

    public String getParentPageId() { return parentPageId; }

    public void setParentPageId(String parentPageId) { this.parentPageId = parentPageId; }

    public String getAppId() { return appId; }

    public void setAppId(String appId) { this.appId = appId; }

    public Object getPkId() { return pkId; }

    public void setPkId(Object pkId) { this.pkId = pkId; }

    public OperationStatus getStatus() { return status; }

    public void setStatus(OperationStatus status) { this.status = status; }

    public CloseCallBack getCloseCallBack() { return closeCallBack; }

    public void setCloseCallBack(CloseCallBack closeCallBack) { this.closeCallBack = closeCallBack; }

    public OpenStyle getOpenStyle() { return openStyle; }

    public Map<String, Object> getCustomParams() { return customParams; }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams == null ? new HashMap<String, Object>() : customParams;
    }

    public void setCustomParam(String key, Object value) { customParams.put(key, value); }
}
