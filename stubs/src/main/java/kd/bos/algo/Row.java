// Stand-in for the host platform: one row of a DataSet, keyed by the select names.
package kd.bos.algo;

import java.util.Map;

import kd.bos.host.Store;

public class Row {
    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String field) {
        return values.get(field);
    }

    public Long getLong(String field) {
        return Store.toLong(get(field));
    }
}
