package kd.macc.sca.algox.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.RowX;

/**
 * Union and column helpers for the report data sets.
 */
public final class DataSetXHelper {

    private DataSetXHelper() {
    }

    /**
     * Rows of both sets, in the first set's column order. Both sets have the same columns.
     */
    public static DataSetX union(DataSetX first, DataSetX second) {
        return first.union(second);
    }

    /**
     * Unions two sets whose columns may differ: the result has the first set's columns, then the
     * columns only the second has. A row lacking a column gets 0 for numbers, false for booleans
     * and null otherwise. A null set is ignored.
     */
    public static DataSetX unionIfRowDiff(DataSetX first, DataSetX second) {
        return unionPadded(first, second, null);
    }

    /**
     * As {@link #unionIfRowDiff(DataSetX, DataSetX)}, but a missing text column gets "".
     */
    public static DataSetX unionIfRowDiffStrDefaultEmpty(DataSetX first, DataSetX second) {
        return unionPadded(first, second, "");
    }

    private static DataSetX unionPadded(DataSetX first, DataSetX second, String stringDefault) {
        if (second == null) {
            return first;
        }
        if (first == null) {
            return second;
        }
        DataSetX left = addMissing(first, second.getRowMeta(), stringDefault);
        DataSetX right = addMissing(second, first.getRowMeta(), stringDefault);
        return left.union(right.select(left.getRowMeta().getFieldNames()));
    }

    /** Adds to {@code ds} the fields of {@code other} it lacks, with their default values. */
    private static DataSetX addMissing(DataSetX ds, RowMeta other, String stringDefault) {
        RowMeta meta = ds.getRowMeta();
        List<Field> fields = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (Field field : other.getFields()) {
            if (meta.getFieldIndex(field.getName(), false) < 0) {
                fields.add(field);
                values.add(defaultValue(field.getDataType(), stringDefault));
            }
        }
        if (fields.isEmpty()) {
            return ds;
        }
        return ds.addFields(fields.toArray(new Field[0]), values.toArray());
    }

    private static Object defaultValue(DataType type, String stringDefault) {
        if (DataType.LongType.equals(type)) {
            return 0L;
        }
        if (DataType.IntegerType.equals(type)) {
            return 0;
        }
        if (DataType.BigDecimalType.equals(type)) {
            return BigDecimal.ZERO;
        }
        if (DataType.DoubleType.equals(type)) {
            return 0D;
        }
        if (DataType.BooleanType.equals(type)) {
            return Boolean.FALSE;
        }
        if (DataType.StringType.equals(type)) {
            return stringDefault;
        }
        return null;
    }

    /**
     * Appends one BigDecimal column per name, each 0. Null or empty names leave the set unchanged.
     */
    public static DataSetX addBigDecimalFields(DataSetX ds, String[] names) {
        if (names == null || names.length == 0) {
            return ds;
        }
        Field[] fields = new Field[names.length];
        Object[] values = new Object[names.length];
        for (int i = 0; i < names.length; i++) {
            fields[i] = new Field(names[i], DataType.BigDecimalType);
            values[i] = BigDecimal.ZERO;
        }
        return ds.addFields(fields, values);
    }

    /**
     * The rows of one reduce group as a DataSet with the given layout, sorted by the given fields.
     */
    public static DataSet getDsFromAlgoxRows(Iterable<RowX> rows, String[] sortFields, RowMeta rowMeta) {
        List<Object[]> list = new ArrayList<>();
        int count = rowMeta.getFieldCount();
        for (RowX row : rows) {
            Object[] values = new Object[count];
            for (int i = 0; i < count; i++) {
                values[i] = row.get(i);
            }
            list.add(values);
        }
        DataSet ds = Algo.create(DataSetXHelper.class.getName()).createDataSet(list.iterator(), rowMeta);
        if (sortFields == null || sortFields.length == 0) {
            return ds;
        }
        return ds.orderBy(sortFields);
    }
}
