package kd.bos.algox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.impl.Expr;
import kd.bos.algo.impl.Table;

/**
 * Stand-in for the platform's DataSetX: an in-memory, eager, re-iterable set; every operation returns a new set and
 * map/reduce functions get their own copy of each row. After a Grouper's sum/max, further sum/max calls continue the
 * same aggregation.
 */
public class DataSetX {
    private final Table table;
    /** Set when this set is the result of a grouped aggregation that sum/max may extend. */
    private final Table aggSource;
    private final String[] aggKeys;
    private final List<Table.Agg> aggs;

    DataSetX(Table table) {
        this(table, null, null, null);
    }

    private DataSetX(Table table, Table aggSource, String[] aggKeys, List<Table.Agg> aggs) {
        this.table = table;
        this.aggSource = aggSource;
        this.aggKeys = aggKeys;
        this.aggs = aggs;
    }

    static DataSetX aggregated(Table source, String[] keys, List<Table.Agg> aggs) {
        return new DataSetX(source.aggregate(keys, aggs), source, keys, aggs);
    }

    public static DataSetX of(RowMeta meta, List<Object[]> rows) {
        return new DataSetX(new Table(meta, new ArrayList<>(rows)));
    }

    public static DataSetX fromDataSet(DataSet ds) {
        return of(ds.getRowMeta(), ds.rows());
    }

    public DataSet toDataSet() {
        return DataSet.of(table.meta(), table.rows());
    }

    /** Stub-internal: the rows in order (callers must not change them). */
    public List<Object[]> rows() {
        return table.rows();
    }

    public RowMeta getRowMeta() {
        return table.meta();
    }

    public DataSetX filter(String condition) {
        return new DataSetX(table.filter(condition));
    }

    public DataSetX select(String[] fields) {
        List<String> items = new ArrayList<>();
        for (String f : fields) {
            items.addAll(Expr.splitTopLevel(f));
        }
        return new DataSetX(table.select(items));
    }

    public DataSetX removeFields(String... names) {
        return new DataSetX(table.removeFields(names));
    }

    public DataSetX addFields(Field[] fields, Object[] values) {
        return new DataSetX(table.addFields(fields, values));
    }

    public DataSetX orderBy(String[] fields) {
        return new DataSetX(table.orderBy(fields));
    }

    public DataSetX union(DataSetX other) {
        return new DataSetX(table.union(other.table));
    }

    public DataSetX map(MapFunction function) {
        function.setSourceRowMeta(table.meta());
        RowMeta resultMeta = function.getResultRowMeta();
        List<Object[]> out = new ArrayList<>(table.rows().size());
        for (Object[] row : table.rows()) {
            RowX result = function.map(new RowX(row.clone()));
            if (result != null) {
                out.add(result.values());
            }
        }
        return new DataSetX(new Table(resultMeta, out));
    }

    /** All rows as one group. */
    public DataSetX reduceGroup(GroupReduceFunction function) {
        List<List<Object[]>> groups = new ArrayList<>();
        if (!table.rows().isEmpty()) {
            groups.add(table.rows());
        }
        return reduce(table, groups, function);
    }

    static DataSetX reduce(Table source, List<List<Object[]>> groups, GroupReduceFunction function) {
        function.setSourceRowMeta(source.meta());
        RowMeta resultMeta = function.getResultRowMeta();
        List<Object[]> out = new ArrayList<>();
        Collector collector = row -> out.add(row.values().clone());
        for (List<Object[]> group : groups) {
            List<RowX> copies = new ArrayList<>(group.size());
            for (Object[] row : group) {
                copies.add(new RowX(row.clone()));
            }
            function.reduce(copies, collector);
        }
        return new DataSetX(new Table(resultMeta, out));
    }

    /** An empty key list groups all rows together. */
    public Grouper groupBy(String[] keys) {
        return new Grouper(table, keys);
    }

    public DataSetX sum(String field) {
        return sum(field, field);
    }

    public DataSetX sum(String field, String alias) {
        return extend(new Table.Agg("sum", field, alias));
    }

    public DataSetX max(String field) {
        return extend(new Table.Agg("max", field, field));
    }

    /** Continues a grouped aggregation; on a plain set, aggregates all rows as one group. */
    private DataSetX extend(Table.Agg agg) {
        List<Table.Agg> more = new ArrayList<>();
        if (aggs != null) {
            more.addAll(aggs);
        }
        more.add(agg);
        if (aggSource == null) {
            return aggregated(table, new String[0], more);
        }
        return aggregated(aggSource, aggKeys, more);
    }

    public JoinDataSetX join(DataSetX right) {
        return new JoinDataSetX(table, right.table, false);
    }

    public JoinDataSetX leftJoin(DataSetX right) {
        return new JoinDataSetX(table, right.table, true);
    }

    @Override
    public String toString() {
        return table.meta() + " " + table.rows().size() + " rows " + Arrays.toString(aggKeys);
    }
}
