package kd.macc.cad.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

/** Stand-in for the sibling app's DataSetUtils: a union of two DataSets matched by field name. */
public final class DataSetUtils {
    private DataSetUtils() {
    }

    /** The first set's fields, then those only the second has; a row lacking a field gets null. */
    public static DataSet union(DataSet first, DataSet second) {
        RowMeta a = first.getRowMeta();
        RowMeta b = second.getRowMeta();
        List<Field> fields = new ArrayList<>(List.of(a.getFields()));
        for (Field f : b.getFields()) {
            if (a.getFieldIndex(f.getName(), false) < 0) {
                fields.add(f);
            }
        }
        RowMeta meta = new RowMeta(fields.toArray(new Field[0]));
        List<Object[]> rows = new ArrayList<>();
        addRows(rows, first, meta);
        addRows(rows, second, meta);
        return DataSet.of(meta, rows);
    }

    private static void addRows(List<Object[]> rows, DataSet ds, RowMeta meta) {
        RowMeta from = ds.getRowMeta();
        int[] map = new int[meta.getFieldCount()];
        for (int i = 0; i < map.length; i++) {
            map[i] = from.getFieldIndex(meta.getField(i).getName(), false);
        }
        for (Object[] row : ds.rows()) {
            Object[] r = new Object[map.length];
            for (int i = 0; i < map.length; i++) {
                r[i] = map[i] < 0 ? null : row[map[i]];
            }
            rows.add(r);
        }
    }
}
