package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.impl.Table;

/** Stand-in for the platform's Grouper: the grouping of a DataSetX, aggregated by sum/max or a reduce function. */
public class Grouper {
    private final Table source;
    private final String[] keys;

    Grouper(Table source, String[] keys) {
        this.source = source;
        this.keys = keys;
    }

    public DataSetX sum(String field) {
        return sum(field, field);
    }

    public DataSetX sum(String field, String alias) {
        return aggregate(new Table.Agg("sum", field, alias));
    }

    public DataSetX max(String field) {
        return aggregate(new Table.Agg("max", field, field));
    }

    private DataSetX aggregate(Table.Agg agg) {
        List<Table.Agg> aggs = new ArrayList<>();
        aggs.add(agg);
        return DataSetX.aggregated(source, keys, aggs);
    }

    public DataSetX reduceGroup(GroupReduceFunction function) {
        return DataSetX.reduce(source, source.groups(keys), function);
    }
}
