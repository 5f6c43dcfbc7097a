// Stand-in for the host platform: a query result read row by row; a left join of two results.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class DataSet {
    private final List<Map<String, Object>> rows;
    private final Iterator<Map<String, Object>> cursor;

    public DataSet(List<Map<String, Object>> rows) {
        this.rows = rows;
        this.cursor = rows.iterator();
    }

    public boolean hasNext() {
        return cursor.hasNext();
    }

    public Row next() {
        return new Row(cursor.next());
    }

    /**
     * close does nothing in this stub, whereas the platform's DataSet releases the query result
     * behind it.
     */
    public void close() {
    }

    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, right);
    }

    /** Every left row with each right row whose key equals its key, or alone when none does. */
    public static class JoinDataSet {
        private final DataSet left;
        private final DataSet right;
        private String leftKey;
        private String rightKey;
        private String[] fields;

        JoinDataSet(DataSet left, DataSet right) {
            this.left = left;
            this.right = right;
        }

        public JoinDataSet on(String leftField, String rightField) {
            this.leftKey = leftField;
            this.rightKey = rightField;
            return this;
        }

        public JoinDataSet select(String[] fields) {
            this.fields = fields;
            return this;
        }

        public DataSet finish() {
            List<Map<String, Object>> joined = new ArrayList<>();
            for (Map<String, Object> l : left.rows) {
                boolean matched = false;
                for (Map<String, Object> r : right.rows) {
                    if (l.get(leftKey) != null && Objects.equals(String.valueOf(l.get(leftKey)), String.valueOf(r.get(rightKey)))) {
                        joined.add(pick(l, r));
                        matched = true;
                    }
                }
                if (!matched) {
                    joined.add(pick(l, Map.of()));
                }
            }
            return new DataSet(joined);
        }

        private Map<String, Object> pick(Map<String, Object> l, Map<String, Object> r) {
            Map<String, Object> row = new HashMap<>();
            for (String field : fields) {
                row.put(field, r.containsKey(field) ? r.get(field) : l.get(field));
            }
            return row;
        }
    }
}
