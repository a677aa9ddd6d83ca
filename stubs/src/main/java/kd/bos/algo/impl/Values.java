package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.DataType;

/** Stand-in helper of the platform's data engine (stub-internal): value conversion and comparison. */
public final class Values {
    private Values() {
    }

    public static Long toLong(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Long) {
            return (Long) v;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1L : 0L;
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s).longValue();
    }

    public static Integer toInteger(Object v) {
        Long l = toLong(v);
        return l == null ? null : l.intValue();
    }

    public static BigDecimal toBigDecimal(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public static Boolean toBoolean(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return toBigDecimal(v).signum() != 0;
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return Boolean.FALSE;
        }
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static String toStr(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v.toString();
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new java.text.SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException("Not a date: " + s, e);
        }
    }

    /** Converts a value to a column type (used where rows are created with loosely typed values). */
    public static Object convert(Object v, DataType type) {
        if (v == null || type == null) {
            return v;
        }
        if (type == DataType.LongType) {
            return toLong(v);
        }
        if (type == DataType.IntegerType) {
            return toInteger(v);
        }
        if (type == DataType.BigDecimalType) {
            return toBigDecimal(v);
        }
        if (type == DataType.DoubleType) {
            BigDecimal b = toBigDecimal(v);
            return b == null ? null : b.doubleValue();
        }
        if (type == DataType.BooleanType) {
            return toBoolean(v);
        }
        if (type == DataType.StringType) {
            return toStr(v);
        }
        if (type == DataType.DateType || type == DataType.TimestampType) {
            return toDate(v);
        }
        return v;
    }

    /** True when a value can be read as a number (numbers, and strings holding a number). */
    public static boolean isNumeric(Object v) {
        if (v instanceof Number) {
            return true;
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            if (s.isEmpty()) {
                return false;
            }
            try {
                new BigDecimal(s);
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return false;
    }

    /** Equality as the expressions see it: numbers by value, a quoted number equals the number. */
    public static boolean equal(Object a, Object b) {
        if (a == null || b == null) {
            return false;
        }
        return compare(a, b) == 0;
    }

    /** Orders two non-null values: numbers by value (also against numeric text), dates, booleans, else text. */
    public static int compare(Object a, Object b) {
        if ((a instanceof Number || b instanceof Number) && isNumeric(a) && isNumeric(b)) {
            return toBigDecimal(a).compareTo(toBigDecimal(b));
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(Boolean.TRUE.equals(toBoolean(a)), Boolean.TRUE.equals(toBoolean(b)));
        }
        if (a instanceof Number && b instanceof String && ((String) b).trim().isEmpty()) {
            return 1;
        }
        if (b instanceof Number && a instanceof String && ((String) a).trim().isEmpty()) {
            return -1;
        }
        return toStr(a).compareTo(toStr(b));
    }

    /** Orders two values for sorting: nulls first. */
    public static int compareNullsFirst(Object a, Object b) {
        if (a == null) {
            return b == null ? 0 : -1;
        }
        if (b == null) {
            return 1;
        }
        return compare(a, b);
    }
}
