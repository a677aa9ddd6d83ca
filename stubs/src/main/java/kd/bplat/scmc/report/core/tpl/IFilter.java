package kd.bplat.scmc.report.core.tpl;

/** Stand-in for the report engine's filter callback. */
public interface IFilter<T> {
    boolean filter(T t);
}
