package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.impl.Values;

/** Stand-in for the platform's Algo: creates a DataSet from rows, converting each value to its column type. */
public class Algo {
    private Algo() {
    }

    /** The key names the job in the platform; the stand-in has no use for it. */
    public static Algo create(String key) {
        return new Algo();
    }

    public DataSet createDataSet(Iterator<Object[]> rows, RowMeta meta) {
        List<Object[]> list = new ArrayList<>();
        while (rows.hasNext()) {
            Object[] row = rows.next();
            Object[] r = new Object[meta.getFieldCount()];
            for (int i = 0; i < r.length; i++) {
                r[i] = Values.convert(i < row.length ? row[i] : null, meta.getField(i).getDataType());
            }
            list.add(r);
        }
        return DataSet.of(meta, list);
    }
}
