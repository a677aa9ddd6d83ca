package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.impl.Table;

/** Stand-in for the platform's grouping builder of a DataSet: sum/max chained, then finish(). */
public class GroupbyDataSet {
    private final Table source;
    private final String[] keys;
    private final List<Table.Agg> aggs = new ArrayList<>();

    GroupbyDataSet(Table source, String[] keys) {
        this.source = source;
        this.keys = keys;
    }

    public GroupbyDataSet sum(String field) {
        return sum(field, field);
    }

    public GroupbyDataSet sum(String field, String alias) {
        aggs.add(new Table.Agg("sum", field, alias));
        return this;
    }

    public GroupbyDataSet max(String field) {
        aggs.add(new Table.Agg("max", field, field));
        return this;
    }

    public DataSet finish() {
        return new DataSet(source.aggregate(keys, aggs));
    }
}
