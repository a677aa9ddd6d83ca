package kd.macc.cad.common.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;

/** Stand-in for the sibling app's DataSetXHelper: unions of DataSetX, also of sets whose columns differ. */
public final class DataSetXHelper {
    private DataSetXHelper() {
    }

    public static DataSetX union(DataSetX first, DataSetX second) {
        return first.union(second);
    }

    /**
     * The first set's fields, then those only the second has; a row lacking a field gets 0 (numbers), false
     * (booleans) or null. A null set is ignored.
     */
    public static DataSetX unionIfRowDiff(DataSetX first, DataSetX second) {
        if (second == null) {
            return first;
        }
        if (first == null) {
            return second;
        }
        DataSetX left = addMissing(first, second.getRowMeta());
        DataSetX right = addMissing(second, first.getRowMeta());
        return left.union(right.select(left.getRowMeta().getFieldNames()));
    }

    private static DataSetX addMissing(DataSetX ds, RowMeta other) {
        List<Field> fields = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (Field f : other.getFields()) {
            if (ds.getRowMeta().getFieldIndex(f.getName(), false) < 0) {
                fields.add(f);
                values.add(defaultValue(f.getDataType()));
            }
        }
        return fields.isEmpty() ? ds : ds.addFields(fields.toArray(new Field[0]), values.toArray());
    }

    private static Object defaultValue(DataType type) {
        if (type == DataType.LongType) {
            return 0L;
        }
        if (type == DataType.IntegerType) {
            return 0;
        }
        if (type == DataType.BigDecimalType) {
            return BigDecimal.ZERO;
        }
        if (type == DataType.DoubleType) {
            return 0D;
        }
        if (type == DataType.BooleanType) {
            return Boolean.FALSE;
        }
        return null;
    }
}
