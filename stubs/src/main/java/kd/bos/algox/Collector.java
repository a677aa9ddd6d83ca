package kd.bos.algox;

/** Stand-in for the platform's Collector: receives the rows a reduce function emits. */
public interface Collector {
    void collect(RowX row);
}
