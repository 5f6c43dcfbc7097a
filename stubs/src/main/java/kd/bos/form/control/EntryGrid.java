// Stand-in for the host platform: the grid of an entry; it keeps the rows the user selected.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];
    private final EntryState entryState;
    private final List<HyperLinkClickListener> hyperLinkClickListeners = new ArrayList<>();
    private final Map<String, Object> columnProperties = new HashMap<>();

    /** The grid of an entry of a form's model. */
    public EntryGrid(String key, IDataModel model) {
        super(key);
        this.entryState = new EntryState(model, key);
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    /** Driver side: the user ticks rows; the grid gives them in ascending order. */
    public void selectRows(int... rows) {
        selectRows = Arrays.stream(rows).sorted().toArray();
    }

    public EntryState getEntryState() {
        return entryState;
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkClickListeners.add(listener);
    }

    /** Driver side: who hears the clicks on the grid's hyperlinks. */
    public List<HyperLinkClickListener> getHyperLinkClickListeners() {
        return hyperLinkClickListeners;
    }

    public void setColumnProperty(String fieldKey, String propName, Object value) {
        columnProperties.put(fieldKey + "." + propName, value);
    }

    /** Driver side: a property a plug-in gave a column ("header", for instance), or null. */
    public Object getColumnProperty(String fieldKey, String propName) {
        return columnProperties.get(fieldKey + "." + propName);
    }
}
