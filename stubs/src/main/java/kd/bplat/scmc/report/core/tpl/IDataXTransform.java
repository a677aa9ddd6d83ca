package kd.bplat.scmc.report.core.tpl;

import kd.bos.algox.DataSetX;

/** Stand-in for the report engine's DataSetX step: registered by a data handle, applied by the engine in list order. */
public interface IDataXTransform {
    DataSetX doTransform(DataSetX src);
}
