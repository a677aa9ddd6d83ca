package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.impl.Expr;
import kd.bos.algo.impl.Table;

/**
 * Stand-in for the platform's DataSet: in-memory, eager and re-iterable. Every operation returns a new set; the
 * cursor ({@code hasNext}/{@code next}) is separate from {@code iterator()}, which always starts at the first row.
 */
public class DataSet implements Iterable<Row> {
    private final Table table;
    private int cursor;

    DataSet(Table table) {
        this.table = table;
    }

    public static DataSet of(RowMeta meta, List<Object[]> rows) {
        return new DataSet(new Table(meta, new ArrayList<>(rows)));
    }

    /** Stub-internal: the rows in order (callers must not change them). */
    public List<Object[]> rows() {
        return table.rows();
    }

    public RowMeta getRowMeta() {
        return table.meta();
    }

    public boolean hasNext() {
        return cursor < table.rows().size();
    }

    public Row next() {
        if (!hasNext()) {
            throw new java.util.NoSuchElementException();
        }
        return new Row(table.meta(), table.rows().get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        Iterator<Object[]> it = table.rows().iterator();
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Row next() {
                return new Row(table.meta(), it.next());
            }
        };
    }

    public boolean isEmpty() {
        return table.rows().isEmpty();
    }

    /**
     * Shares this set's row list and only starts a fresh hasNext/next cursor. On the platform a
     * data set can be read only once, so copy is what lets it be read again. Here every set can
     * already be read again.
     */
    public DataSet copy() {
        return new DataSet(table);
    }

    public DataSet filter(String condition) {
        return new DataSet(table.filter(condition));
    }

    public DataSet select(String fields) {
        return new DataSet(table.select(Expr.splitTopLevel(fields)));
    }

    public DataSet select(String[] fields) {
        List<String> items = new ArrayList<>();
        for (String f : fields) {
            items.addAll(Expr.splitTopLevel(f));
        }
        return new DataSet(table.select(items));
    }

    public DataSet addField(String expression, String name) {
        return new DataSet(table.addField(expression, name));
    }

    public DataSet addNullField(String name) {
        return new DataSet(table.addFields(new Field[] {new Field(name, DataType.StringType)}, new Object[1]));
    }

    /** In memory there is nothing to release. */
    public void close() {
    }

    public DataSet removeFields(String... names) {
        return new DataSet(table.removeFields(names));
    }

    public DataSet orderBy(String[] fields) {
        return new DataSet(table.orderBy(fields));
    }

    public DataSet union(DataSet other) {
        return new DataSet(table.union(other.table));
    }

    public GroupbyDataSet groupBy(String[] keys) {
        return new GroupbyDataSet(table, keys);
    }

    public JoinDataSet join(DataSet right) {
        return new JoinDataSet(table, right.table, JoinType.INNER);
    }

    public JoinDataSet join(DataSet right, JoinType type) {
        return new JoinDataSet(table, right.table, type);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(table, right.table, JoinType.LEFT);
    }

    @Override
    public String toString() {
        return table.meta() + " " + table.rows().size() + " rows";
    }
}
