// Stand-in for the host platform: the grid of an entry; it keeps the rows the user selected.
package kd.bos.form.control;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];

    public EntryGrid(String key) {
        super(key);
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    /** Driver side: the user ticks rows; the grid gives them in ascending order. */
    public void selectRows(int... rows) {
        selectRows = java.util.Arrays.stream(rows).sorted().toArray();
    }
}
