/* Stand-in for the host platform (kd.bos): only what the project's code calls. */
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;

/**
 * Base of form plugins. The host creates the plugin, gives it its view (setView) and calls the
 * callbacks below; each does nothing here.
 */
public class AbstractFormPlugin implements ClickListener {
    private IFormView view;

    public void setView(IFormView view) { this.view = view; }

    public IFormView getView() { return view; }

    public IDataModel getModel() { return view.getModel(); }

    public IPageCache getPageCache() { return view.getPageCache(); }

    public <T> T getControl(String key) { return view.getControl(key); }

    /** This plugin gets click(..) when one of these controls is clicked. */
    public void addClickListeners(String... keys) {
        for (String key : keys) {
            Object c = view.getControl(key);
            if (c instanceof Control) {
                ((Control) c).addClickListener(this);
            }
        }
    }

    public void initialize() {
    }

    public void registerListener(EventObject e) {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void afterBindData(EventObject e) {
    }

    public void propertyChanged(PropertyChangedArgs e) {
    }

    public void afterAddRow(AfterAddRowEventArgs e) {
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
    }

    public void afterDoOperation(AfterDoOperationEventArgs e) {
    }

    public void click(EventObject e) {
    }

    public void confirmCallBack(MessageBoxClosedEvent e) {
    }

    public void closedCallBack(ClosedCallBackEvent e) {
    }

    public void beforeClosed(BeforeClosedEvent e) {
    }
}
