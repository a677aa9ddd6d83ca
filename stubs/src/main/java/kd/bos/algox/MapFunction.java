package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

/** Stand-in for the platform's MapFunction: one row in, one row out; the engine sets sourceRowMeta first. */
public abstract class MapFunction implements Serializable {
    private static final long serialVersionUID = 1L;

    protected RowMeta sourceRowMeta;

    public RowMeta getSourceRowMeta() {
        return sourceRowMeta;
    }

    void setSourceRowMeta(RowMeta meta) {
        this.sourceRowMeta = meta;
    }

    public abstract RowX map(RowX row);

    public abstract RowMeta getResultRowMeta();
}
