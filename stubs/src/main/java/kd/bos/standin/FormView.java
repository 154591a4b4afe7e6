/* Stand-in for the host platform (kd.bos): only what the project's code calls. */
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * An open form (opened through {@link Host}): its model, plugins, controls and page cache.
 * Opening creates the plugins named in the form's metadata ("plugins"; for a list "listPlugins")
 * and calls initialize, registerListener, afterCreateNewData (new data only, with the entry rows the
 * form declares in "newRows") and afterBindData.
 *
 * <p>The user's part (what a user does on the form):
 * <ul>
 * <li>{@code setValue(key, value)}, {@code setValue(key, value, row)}: edit a field (a row's field:
 * that row gets the focus first); reference fields take an object or a pk.</li>
 * <li>{@code int addRow(entryKey)}: add a row to an entry (or to the sub-entry of the focused parent
 * row); the new row gets the focus.</li>
 * <li>{@code click(controlKey)}: click a control (plugins that called addClickListeners for it).</li>
 * <li>{@code selectTab(tabContainerKey, tabKey)}: select a tab page (tabSelected).</li>
 * <li>{@code selectListRows(listKey, Object... pks)}: select rows of a list by pk.</li>
 * <li>{@code selectRows(entryKey, int... rows)}: select grid rows; the last one gets the focus.</li>
 * <li>{@code focusRow(entryKey, row)}: focus a grid row (sub-entries then show its rows).</li>
 * <li>{@code PickerResult openPicker(fieldKey, row)} (picker button, source method "click") and
 * {@code PickerResult lookUp(fieldKey, row)} (typing in the field, "getLookUpList"): beforeF7Select
 * goes to the field's listeners; the result has the stored records of the referenced entity that
 * the filters they set let through. The row is ignored (-1) for header fields.</li>
 * <li>{@code clickHyperlink(listKey, fieldName, row)}: click a hyperlink in a list row.</li>
 * <li>{@code OperationResult runOperation(opKey)}: run an operation as invokeOperation does (null
 * when a plugin cancelled it).</li>
 * <li>{@code answerConfirm(MessageBoxResult)}: answer the open confirm box.</li>
 * <li>{@code boolean tick(progressKey)}: one client poll of a progress bar (onProgress while it
 * runs; false when it does not run).</li>
 * <li>{@code close()}: close the form (beforeClosed; the opener's closedCallBack).</li>
 * </ul>
 * Read back: {@code getModel()}, {@code tips()}, {@code successes()}, {@code lastConfirm()} (the
 * last confirm shown), {@code openedForms()} (child views; each
 * {@code getFormShowParameter()} has the parameters), {@code isVisible(key)}, {@code isEnabled(key)},
 * {@code isEnabled(key, row)}, {@code updatedViews()}, {@code controlMetadata(key)},
 * {@code listRows(listKey)}, {@code isClosed()}, {@code plugins()}, and the controls through {@code getControl(key)}
 * (Label.getText, ProgressBar.getPercent / isRunning, Tab.getCurrentTab, BillList.getAllFilters,
 * EntryGrid.getSelectRows).
 *
 * <p>Controls: an entry key gives an EntryGrid (a sub-entry a SubEntryGrid), a reference field a
 * BasedataEdit, another field a TextEdit; the metadata "controls" give BillList ("billlist:entity"),
 * Tab, ProgressBar, Label, and plain Controls (buttons, panels, images). A list form always has the
 * list "billlistap" of its entity. Unknown keys give null.
 */
public class FormView implements IFormView {
    private final FormShowParameter parameter;
    private final FormMeta meta;
    private final FormView parent;
    private final boolean list;
    private final boolean created;
    private final FormModel model;
    private final List<AbstractFormPlugin> plugins = new ArrayList<AbstractFormPlugin>();
    private final Map<String, Control> controls = new HashMap<String, Control>();
    private final List<String> tips = new ArrayList<String>();
    private final List<String> successes = new ArrayList<String>();
    private final List<FormView> openedForms = new ArrayList<FormView>();
    private final Map<String, Boolean> visible = new HashMap<String, Boolean>();
    private final Map<String, Object[]> enabled = new HashMap<String, Object[]>();
    private final List<String> updatedViews = new ArrayList<String>();
    private final Map<String, Map<String, Object>> controlMetadata = new HashMap<String, Map<String, Object>>();
    private long stamp;
    private Confirm lastConfirm;
    private boolean confirmOpen;
    private boolean closed;

    /** A confirm box as shown. */
    public static final class Confirm {
        private final String message;
        private final String detail;
        private final ConfirmCallBackListener listener;

        Confirm(String message, String detail, ConfirmCallBackListener listener) {
            this.message = message;
            this.detail = detail;
            this.listener = listener;
        }

        public String getMessage() { return message; }

        public String getDetail() { return detail; }

        @Override
        public String toString() { return message + (detail == null ? "" : " / " + detail); }
    }

    /** What a picker offers: the records passing the filters the plugins set. */
    public static final class PickerResult {
        private final List<DynamicObject> records;

        PickerResult(List<DynamicObject> records) {
            this.records = records;
        }

        public List<DynamicObject> getRecords() { return records; }
    }

    private FormView(FormShowParameter parameter, FormView parent) {
        this.parameter = parameter;
        this.parent = parent;
        this.meta = Metadata.form(parameter.getFormId());
        this.list = parameter instanceof ListShowParameter;
        Long pk = list ? null : Store.toId(parameter.getPkId());
        DynamicObject data;
        if (pk == null) {
            data = ORM.create().newDynamicObject(meta.getEntity());
            // a new bill's entries get the rows the form declares ("newRows": {"entry": 1})
            Map<String, Object> newRows = meta.getRaw().getJSONObject("newRows");
            for (String entry : newRows == null ? Collections.<String>emptySet() : newRows.keySet()) {
                for (int i = 0; i < ((Number) newRows.get(entry)).intValue(); i++) {
                    data.getDynamicObjectCollection(entry).addNew();
                }
            }
        } else {
            data = Store.load(meta.getEntity(), pk);
            if (data == null) {
                throw new IllegalArgumentException("no " + meta.getEntity() + " with pk " + pk);
            }
        }
        this.created = pk == null;
        this.model = new FormModel(this, data);
    }

    /** Opens the form of the parameter (parent: the opener, or null) and runs its plugins. */
    static FormView open(FormShowParameter p, FormView parent) {
        if (p.getFormId() == null) {
            throw new IllegalArgumentException("no form id");
        }
        if (p.getPageId() == null) {
            p.setPageId(Pages.newPageId(p.getFormId()));
        }
        if (parent != null) {
            p.setParentPageId(parent.getPageId());
        }
        FormView v = new FormView(p, parent);
        if (p.getAppId() == null) {
            String app = v.meta.getRaw().getString("appId");
            int cut = p.getFormId().indexOf('_');
            p.setAppId(app != null ? app : cut > 0 ? p.getFormId().substring(0, cut) : p.getFormId());
        }
        Pages.register(v);
        if (parent != null) {
            parent.openedForms.add(v);
        }
        v.start();
        return v;
    }

    private void start() {
        for (String name : list ? meta.getListPlugins() : meta.getPlugins()) {
            try {
                AbstractFormPlugin p = (AbstractFormPlugin) Class.forName(name).newInstance();
                p.setView(this);
                plugins.add(p);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plugin " + name, e);
            }
        }
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin p : plugins()) {
            p.initialize();
        }
        for (AbstractFormPlugin p : plugins()) {
            p.registerListener(e);
        }
        if (created && !list) {
            for (AbstractFormPlugin p : plugins()) {
                p.afterCreateNewData(e);
            }
        }
        for (AbstractFormPlugin p : plugins()) {
            p.afterBindData(e);
        }
    }

    // ---- IFormView ----

    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            c = createControl(key);
            if (c != null) {
                controls.put(key, c);
            }
        }
        return (T) c;
    }

    private Control createControl(String key) {
        String kind = meta.controlKind(key);
        if (kind == null && list && "billlistap".equals(key)) {
            kind = "billlist";
        }
        if ("billlist".equals(kind)) {
            String target = meta.controlTarget(key);
            return new BillList(key, this, target == null ? meta.getEntity() : target);
        } else if ("tab".equals(kind)) {
            return new Tab(key, this);
        } else if ("progressbar".equals(kind)) {
            return new ProgressBar(key, this);
        } else if ("label".equals(kind)) {
            return new Label(key, this);
        } else if (kind != null) {
            return new Control(key, this);
        } else if (model.isEntry(key)) {
            return model.isSubEntry(key) ? new SubEntryGrid(key, this) : new EntryGrid(key, this);
        } else if (model.isField(key)) {
            String k = model.property(key).getKind();
            return "ref".equals(k) || "mref".equals(k) ? new BasedataEdit(key, this) : new TextEdit(key, this);
        }
        return null;
    }

    public FormModel getModel() { return model; }

    public FormShowParameter getFormShowParameter() { return parameter; }

    public IPageCache getPageCache() { return new PageCache(getPageId()); }

    public String getPageId() { return parameter.getPageId(); }

    public FormView getParentView() { return parent; }

    public OperationResult invokeOperation(String operateKey) { return invokeOperation(operateKey, null); }

    /**
     * beforeDoOperation (source: FormOperate) to each plugin; unless cancelled the operation runs and
     * afterDoOperation gets its result. save, submit, audit, delete and the operations with an
     * operation plugin in the metadata run through OperationServiceHelper on the bill (a list: on
     * its selected rows); refresh reads the bill again (a list: its rows); others do nothing.
     * Returns the result, or null when cancelled.
     */
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        FormOperate op = new FormOperate(operateKey, option == null ? OperateOption.create() : option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        for (AbstractFormPlugin p : plugins()) {
            p.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            return null;
        }
        OperationResult result = execute(operateKey, op.getOption());
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, operateKey, result);
        for (AbstractFormPlugin p : plugins()) {
            p.afterDoOperation(after);
        }
        return result;
    }

    private OperationResult execute(String key, OperateOption option) {
        boolean runs = meta.getOperations().containsKey(key) || "save".equals(key) || "submit".equals(key)
                || "audit".equals(key) || "delete".equals(key);
        if (list) {
            BillList bl = getControl("billlistap");
            if ("refresh".equals(key)) {
                bl.refresh();
            } else if (runs) {
                List<DynamicObject> objs = new ArrayList<DynamicObject>();
                for (Object pk : bl.getSelectedRows().getPrimaryKeyValues()) {
                    DynamicObject o = Store.load(bl.getEntityId(), pk);
                    if (o != null) {
                        objs.add(o);
                    }
                }
                return OperationServiceHelper.executeOperate(key, bl.getEntityId(), objs.toArray(new DynamicObject[0]), option);
            }
        } else if ("refresh".equals(key)) {
            Object pk = model.getDataEntity().getPkValue();
            DynamicObject stored = Store.load(meta.getEntity(), pk);
            if (stored != null) {
                model.setDataEntity(stored);
            }
            EventObject e = new EventObject(this);
            for (AbstractFormPlugin p : plugins()) {
                p.afterBindData(e);
            }
        } else if (runs) {
            return OperationServiceHelper.executeOperate(key, meta.getEntity(), new DynamicObject[] {model.getDataEntity()}, option);
        }
        return new OperationResult();
    }

    public void setEnable(Boolean enable, int row, String... keys) {
        for (String k : keys) {
            enabled.put(k + "#" + row, new Object[] {enable, ++stamp});
        }
    }

    public void setEnable(Boolean enable, String... keys) {
        for (String k : keys) {
            enabled.put(k, new Object[] {enable, ++stamp});
        }
    }

    public void setVisible(Boolean isVisible, String... keys) {
        for (String k : keys) {
            visible.put(k, isVisible);
        }
    }

    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Object btnNameMap, Object userObject) {
        lastConfirm = new Confirm(message, detail, listener);
        confirmOpen = true;
    }

    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, ConfirmTypes.Default, listener, null, null);
    }

    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, type, listener, null, null);
    }

    /** Opens the child form for real (its plugins run); it is listed in openedForms(). */
    public void showForm(FormShowParameter p) { open(p, this); }

    public void showSuccessNotification(String message) { successes.add(message); }

    public void showTipNotification(String message) { tips.add(message); }

    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        Map<String, Object> m = controlMetadata.get(key);
        if (m == null) {
            m = new HashMap<String, Object>();
            controlMetadata.put(key, m);
        }
        m.putAll(metadata);
    }

    public void updateView(String key) { updatedViews.add(key); }

    public void updateView(String key, int row) { updatedViews.add(key + "#" + row); }

    /** beforeClosed to the plugins, then closedCallBack (action id of the CloseCallBack) to the opener. */
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        for (AbstractFormPlugin p : plugins()) {
            p.beforeClosed(e);
        }
        closed = true;
        CloseCallBack cb = parameter.getCloseCallBack();
        if (parent != null && cb != null) {
            ClosedCallBackEvent ce = new ClosedCallBackEvent(parent, cb.getActionId());
            if (cb.getPlugin() instanceof AbstractFormPlugin) {
                ((AbstractFormPlugin) cb.getPlugin()).closedCallBack(ce);
            } else {
                for (AbstractFormPlugin p : parent.plugins()) {
                    p.closedCallBack(ce);
                }
            }
        }
    }

    // ---- the user's part ----

    public void setValue(String key, Object value) { model.setValue(key, value); }

    public void setValue(String key, Object value, int row) {
        String entry = model.entryOf(key);
        if (entry != null) {
            model.setFocusRow(entry, row);
        }
        model.setValue(key, value, row);
    }

    public int addRow(String entryKey) {
        int row = model.createNewEntryRow(entryKey);
        model.setFocusRow(entryKey, row);
        return row;
    }

    public void click(String controlKey) { control(controlKey, Control.class).click(); }

    public void selectTab(String tabContainerKey, String tabKey) { control(tabContainerKey, Tab.class).select(tabKey); }

    public void selectListRows(String listKey, Object... pks) { control(listKey, BillList.class).select(pks); }

    public void selectRows(String entryKey, int... rows) {
        control(entryKey, EntryGrid.class).setSelectRows(rows);
        if (rows.length > 0) {
            model.setFocusRow(entryKey, rows[rows.length - 1]);
        }
    }

    public void focusRow(String entryKey, int row) { model.setFocusRow(entryKey, row); }

    public PickerResult openPicker(String fieldKey, int row) { return picker(fieldKey, row, "click"); }

    public PickerResult lookUp(String fieldKey, int row) { return picker(fieldKey, row, "getLookUpList"); }

    private PickerResult picker(String fieldKey, int row, String sourceMethod) {
        BasedataEdit edit = control(fieldKey, BasedataEdit.class);
        Prop prop = model.property(fieldKey);
        String entry = model.entryOf(fieldKey);
        if (entry != null) {
            model.setFocusRow(entry, row);
        } else {
            row = -1;
        }
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId(prop.getRefEntity());
        lsp.setParentPageId(getPageId());
        lsp.setAppId(parameter.getAppId());
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, prop, row, lsp, sourceMethod);
        edit.fireBeforeF7Select(e);
        List<QFilter> filters = new ArrayList<QFilter>();
        FormShowParameter shown = e.getFormShowParameter();
        if (shown instanceof ListShowParameter && ((ListShowParameter) shown).getListFilterParameter() != null) {
            filters.addAll(((ListShowParameter) shown).getListFilterParameter().getQFilters());
        }
        filters.addAll(e.getCustomQFilters());
        List<DynamicObject> records = Query.objects(prop.getRefEntity(), filters.toArray(new QFilter[0]));
        return new PickerResult(records);
    }

    public void clickHyperlink(String listKey, String fieldName, int row) {
        control(listKey, BillList.class).clickHyperlink(fieldName, row);
    }

    public OperationResult runOperation(String opKey) { return invokeOperation(opKey); }

    /** Answers the open confirm: confirmCallBack to the listener's plugin, or to every plugin if it names none. */
    public void answerConfirm(MessageBoxResult result) {
        if (!confirmOpen) {
            throw new IllegalStateException("no confirm box is open");
        }
        confirmOpen = false;
        ConfirmCallBackListener l = lastConfirm.listener;
        if (l == null) {
            return;
        }
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, l.getCallBackId(), result);
        if (l.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) l.getPlugin()).confirmCallBack(e);
        } else {
            for (AbstractFormPlugin p : plugins()) {
                p.confirmCallBack(e);
            }
        }
    }

    public boolean tick(String progressKey) { return control(progressKey, ProgressBar.class).tick(); }

    // ---- read back ----

    public List<String> tips() { return Collections.unmodifiableList(tips); }

    public List<String> successes() { return Collections.unmodifiableList(successes); }

    public Confirm lastConfirm() { return lastConfirm; }

    public List<FormView> openedForms() { return Collections.unmodifiableList(openedForms); }

    public boolean isVisible(String key) {
        Boolean v = visible.get(key);
        return v == null || v;
    }

    public boolean isEnabled(String key) {
        Object[] e = enabled.get(key);
        return e == null || e[0] == null || (Boolean) e[0];
    }

    /** The row's own setting unless the whole field was set later. */
    public boolean isEnabled(String key, int row) {
        Object[] r = enabled.get(key + "#" + row);
        Object[] all = enabled.get(key);
        if (r == null || all != null && (Long) all[1] > (Long) r[1]) {
            return isEnabled(key);
        }
        return r[0] == null || (Boolean) r[0];
    }

    /** The views the plugins asked to redraw: "key" or "key#row". */
    public List<String> updatedViews() { return Collections.unmodifiableList(updatedViews); }

    public Map<String, Object> controlMetadata(String key) {
        Map<String, Object> m = controlMetadata.get(key);
        return m == null ? Collections.<String, Object>emptyMap() : m;
    }

    public List<DynamicObject> listRows(String listKey) { return control(listKey, BillList.class).getRows(); }

    public boolean isClosed() { return closed; }

    /** The plugins of the form, in metadata order. */
    public List<AbstractFormPlugin> plugins() { return new ArrayList<AbstractFormPlugin>(plugins); }

    private <T> T control(String key, Class<T> kind) {
        Object c = getControl(key);
        if (!kind.isInstance(c)) {
            throw new IllegalArgumentException(parameter.getFormId() + " has no " + kind.getSimpleName() + " '" + key + "'");
        }
        return kind.cast(c);
    }

    @Override
    public String toString() { return "FormView[" + parameter.getFormId() + ", " + getPageId() + "]"; }
}
