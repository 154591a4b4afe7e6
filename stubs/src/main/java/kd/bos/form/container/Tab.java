/* Stand-in for the host platform (kd.bos): only what the project's code calls. */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

/** A tab container; the current tab is the one the user selected last (null before). */
public class Tab extends Control {
    private final List<TabSelectListener> listeners = new ArrayList<TabSelectListener>();
    private String currentTab;

    public Tab(String key, IFormView view) { super(key, view); }

    public void addTabSelectListener(TabSelectListener listener) { listeners.add(listener); }

    public String getCurrentTab() { return currentTab; }

    /** Host side: the user selects a tab page; tabSelected goes to the listeners. */
    public void select(String tabKey) {
        currentTab = tabKey;
        TabSelectEvent e = new TabSelectEvent(this, tabKey);
        for (TabSelectListener l : new ArrayList<TabSelectListener>(listeners)) {
            l.tabSelected(e);
        }
    }
}
