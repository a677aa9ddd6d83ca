package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

/** Stand-in for the platform's GroupReduceFunction: the rows of one group in, any rows out through a Collector. */
public abstract class GroupReduceFunction implements Serializable {
    private static final long serialVersionUID = 1L;

    protected RowMeta sourceRowMeta;

    public RowMeta getSourceRowMeta() {
        return sourceRowMeta;
    }

    void setSourceRowMeta(RowMeta meta) {
        this.sourceRowMeta = meta;
    }

    public abstract void reduce(Iterable<RowX> rows, Collector collector);

    public abstract RowMeta getResultRowMeta();
}
