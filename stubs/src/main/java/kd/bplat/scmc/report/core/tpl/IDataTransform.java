package kd.bplat.scmc.report.core.tpl;

import kd.bos.algo.DataSet;

/** Stand-in for the report engine's step on the final DataSet; by default it leaves the data as it is. */
public interface IDataTransform {
    default DataSet doTransform(DataSet src) {
        return src;
    }
}
