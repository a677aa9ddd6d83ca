/*
 * Keeps rows as Object[] arrays described by a RowMeta and implements filtering, projection,
 * computed and constant columns, column removal, sorting, union, grouping, aggregation and joins;
 * each of these operations that yields a table builds a new Table instead of altering this one.
 * String expressions are parsed by Expr and evaluated per row through a lookup that finds fields
 * by name, ignoring case, and each result is converted by Values.convert to the type the
 * expression reports. Grouping and join keys turn numbers into BigDecimal with trailing zeros
 * stripped, so 1, 1L and 1.0 fall into the same group or match. A join first indexes the right
 * rows by key, leaving out keys that contain null. It then walks the left rows in order and emits
 * one row per match, or for a left outer join one row whose right-side items are evaluated with
 * every field read as null.
 */
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

/**
 * Stand-in helper of the platform's data engine (stub-internal): an immutable in-memory table and the operations
 * DataSet and DataSetX share. Every operation returns a new table; rows are never changed in place.
 */
public final class Table {
    private final RowMeta meta;
    private final List<Object[]> rows;

    public Table(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    public RowMeta meta() {
        return meta;
    }

    public List<Object[]> rows() {
        return rows;
    }

    /** The value of an identifier in a row (name ignoring case). */
    private Function<String, Object> vars(Object[] row) {
        return name -> row[meta.getFieldIndex(name, true)];
    }

    private DataType typeOf(String name) {
        return meta.getField(meta.getFieldIndex(name, true)).getDataType();
    }

    public Table filter(String condition) {
        Expr e = Expr.parse(condition);
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rows) {
            if (Expr.isTrue(e.eval(vars(row)))) {
                out.add(row);
            }
        }
        return new Table(meta, out);
    }

    /** Select items ({@code expr [as] alias} or a field name). */
    public Table select(List<String> items) {
        int n = items.size();
        Field[] fields = new Field[n];
        Expr[] exprs = new Expr[n];
        for (int i = 0; i < n; i++) {
            String[] split = Expr.splitAlias(items.get(i));
            exprs[i] = Expr.parse(split[0]);
            fields[i] = new Field(split[1], exprs[i].type(this::typeOf));
        }
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            Object[] r = new Object[n];
            Function<String, Object> vars = vars(row);
            for (int i = 0; i < n; i++) {
                r[i] = Values.convert(exprs[i].eval(vars), fields[i].getDataType());
            }
            out.add(r);
        }
        return new Table(new RowMeta(fields), out);
    }

    /** Appends a computed column; a trailing alias in the expression is ignored in favour of {@code name}. */
    public Table addField(String expression, String name) {
        Expr e = Expr.parse(Expr.splitAlias(expression)[0]);
        DataType type = e.type(this::typeOf);
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            Object[] r = Arrays.copyOf(row, row.length + 1);
            r[row.length] = Values.convert(e.eval(vars(row)), type);
            out.add(r);
        }
        return new Table(append(meta, new Field[] {new Field(name, type)}), out);
    }

    /** Appends constant columns. */
    public Table addFields(Field[] fields, Object[] values) {
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            Object[] r = Arrays.copyOf(row, row.length + fields.length);
            for (int i = 0; i < fields.length; i++) {
                r[row.length + i] = Values.convert(values[i], fields[i].getDataType());
            }
            out.add(r);
        }
        return new Table(append(meta, fields), out);
    }

    private static RowMeta append(RowMeta meta, Field[] more) {
        Field[] fields = Arrays.copyOf(meta.getFields(), meta.getFieldCount() + more.length);
        System.arraycopy(more, 0, fields, meta.getFieldCount(), more.length);
        return new RowMeta(fields);
    }

    /** Drops the named columns; absent names are ignored. */
    public Table removeFields(String... names) {
        List<Integer> keep = new ArrayList<>();
        java.util.Set<String> drop = new java.util.HashSet<>();
        for (String name : names) {
            drop.add(name.trim().toLowerCase(Locale.ROOT));
        }
        for (int i = 0; i < meta.getFieldCount(); i++) {
            if (!drop.contains(meta.getField(i).getName().toLowerCase(Locale.ROOT))) {
                keep.add(i);
            }
        }
        return project(keep);
    }

    private Table project(List<Integer> columns) {
        Field[] fields = new Field[columns.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = meta.getField(columns.get(i));
        }
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            Object[] r = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                r[i] = row[columns.get(i)];
            }
            out.add(r);
        }
        return new Table(new RowMeta(fields), out);
    }

    /** Stable sort by "name [asc|desc]" items; nulls come first in either direction. */
    public Table orderBy(String[] items) {
        Comparator<Object[]> cmp = (a, b) -> 0;
        for (String item : items) {
            String[] parts = item.trim().split("\\s+");
            int idx = meta.getFieldIndex(parts[0], true);
            int sign = parts.length > 1 && parts[1].equalsIgnoreCase("desc") ? -1 : 1;
            cmp = cmp.thenComparing((a, b) -> a[idx] == null || b[idx] == null
                    ? Values.compareNullsFirst(a[idx], b[idx]) : sign * Values.compare(a[idx], b[idx]));
        }
        List<Object[]> out = new ArrayList<>(rows);
        out.sort(cmp);
        return new Table(meta, out);
    }

    /** The rows of both tables in this table's layout; the other's columns matched by name when it has them all. */
    public Table union(Table other) {
        List<Object[]> out = new ArrayList<>(rows);
        int n = meta.getFieldCount();
        int[] map = new int[n];
        boolean byName = true;
        for (int i = 0; i < n; i++) {
            map[i] = other.meta.getFieldIndex(meta.getField(i).getName(), false);
            byName &= map[i] >= 0;
        }
        if (!byName && other.meta.getFieldCount() != n) {
            throw new IllegalArgumentException("union of different layouts: " + meta + " / " + other.meta);
        }
        for (Object[] row : other.rows) {
            Object[] r = new Object[n];
            for (int i = 0; i < n; i++) {
                r[i] = row[byName ? map[i] : i];
            }
            out.add(r);
        }
        return new Table(meta, out);
    }

    /** The rows split into groups by the key columns, in order of first appearance; no keys: one group. */
    public List<List<Object[]>> groups(String[] keys) {
        int[] idx = indexes(keys);
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] row : rows) {
            groups.computeIfAbsent(key(row, idx), k -> new ArrayList<>()).add(row);
        }
        return new ArrayList<>(groups.values());
    }

    private int[] indexes(String[] names) {
        int[] idx = new int[names == null ? 0 : names.length];
        for (int i = 0; i < idx.length; i++) {
            idx[i] = meta.getFieldIndex(names[i], true);
        }
        return idx;
    }

    /** A grouping/join key: numbers compared by value. */
    private static List<Object> key(Object[] row, int[] idx) {
        List<Object> key = new ArrayList<>(idx.length);
        for (int i : idx) {
            Object v = row[i];
            key.add(v instanceof Number ? Values.toBigDecimal(v).stripTrailingZeros() : v);
        }
        return key;
    }

    /** One aggregate column: "sum" or "max" of a source field, named {@code alias}. */
    public static final class Agg {
        final String function;
        final String field;
        final String alias;

        public Agg(String function, String field, String alias) {
            this.function = function;
            this.field = field;
            this.alias = alias;
        }
    }

    /** Group keys, then the aggregates in call order. Sums skip nulls (all null gives null); max skips nulls. */
    public Table aggregate(String[] keys, List<Agg> aggs) {
        int[] keyIdx = indexes(keys);
        Field[] fields = new Field[keyIdx.length + aggs.size()];
        for (int i = 0; i < keyIdx.length; i++) {
            fields[i] = meta.getField(keyIdx[i]);
        }
        int[] aggIdx = new int[aggs.size()];
        for (int i = 0; i < aggs.size(); i++) {
            Agg a = aggs.get(i);
            aggIdx[i] = meta.getFieldIndex(a.field, true);
            DataType t = meta.getField(aggIdx[i]).getDataType();
            if (a.function.equals("sum")) {
                t = t == DataType.LongType || t == DataType.IntegerType ? DataType.LongType : DataType.BigDecimalType;
            }
            fields[keyIdx.length + i] = new Field(a.alias, t);
        }
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> group : groups(keys)) {
            Object[] first = group.get(0);
            Object[] r = new Object[fields.length];
            for (int i = 0; i < keyIdx.length; i++) {
                r[i] = first[keyIdx[i]];
            }
            for (int i = 0; i < aggs.size(); i++) {
                Object acc = null;
                boolean sum = aggs.get(i).function.equals("sum");
                for (Object[] row : group) {
                    Object v = row[aggIdx[i]];
                    if (v == null) {
                        continue;
                    }
                    if (sum) {
                        BigDecimal b = Values.toBigDecimal(v);
                        acc = acc == null ? b : ((BigDecimal) acc).add(b);
                    } else if (acc == null || Values.compare(v, acc) > 0) {
                        acc = v;
                    }
                }
                r[keyIdx.length + i] = Values.convert(acc, fields[keyIdx.length + i].getDataType());
            }
            out.add(r);
        }
        return new Table(new RowMeta(fields), out);
    }

    /**
     * Inner or left outer join on pairs {left field, right field} (all must be equal; null matches nothing).
     * Output: the selected left items, then the selected right items ({@code null} selects all left / none right).
     */
    public static Table join(Table left, Table right, boolean leftOuter, List<String[]> on, String[] leftSelect,
            String[] rightSelect) {
        int[] li = new int[on.size()];
        int[] ri = new int[on.size()];
        for (int i = 0; i < on.size(); i++) {
            li[i] = left.meta.getFieldIndex(on.get(i)[0], true);
            ri[i] = right.meta.getFieldIndex(on.get(i)[1], true);
        }
        Map<List<Object>, List<Object[]>> index = new HashMap<>();
        for (Object[] row : right.rows) {
            List<Object> k = key(row, ri);
            if (!k.contains(null)) {
                index.computeIfAbsent(k, x -> new ArrayList<>()).add(row);
            }
        }
        String[] ls = leftSelect == null ? left.meta.getFieldNames() : leftSelect;
        String[] rs = rightSelect == null ? new String[0] : rightSelect;
        Expr[] le = new Expr[ls.length];
        Expr[] re = new Expr[rs.length];
        Field[] fields = new Field[ls.length + rs.length];
        for (int i = 0; i < ls.length; i++) {
            String[] split = Expr.splitAlias(ls[i]);
            le[i] = Expr.parse(split[0]);
            fields[i] = new Field(split[1], le[i].type(left::typeOf));
        }
        for (int i = 0; i < rs.length; i++) {
            String[] split = Expr.splitAlias(rs[i]);
            re[i] = Expr.parse(split[0]);
            fields[ls.length + i] = new Field(split[1], re[i].type(right::typeOf));
        }
        List<Object[]> out = new ArrayList<>();
        Function<String, Object> none = name -> {
            right.meta.getFieldIndex(name, true);
            return null;
        };
        for (Object[] l : left.rows) {
            List<Object> k = key(l, li);
            List<Object[]> matches = k.contains(null) ? null : index.get(k);
            if (matches == null || matches.isEmpty()) {
                if (leftOuter) {
                    out.add(joined(left.vars(l), none, le, re, fields));
                }
                continue;
            }
            for (Object[] r : matches) {
                out.add(joined(left.vars(l), right.vars(r), le, re, fields));
            }
        }
        return new Table(new RowMeta(fields), out);
    }

    private static Object[] joined(Function<String, Object> lv, Function<String, Object> rv, Expr[] le, Expr[] re,
            Field[] fields) {
        Object[] r = new Object[le.length + re.length];
        for (int i = 0; i < le.length; i++) {
            r[i] = Values.convert(le[i].eval(lv), fields[i].getDataType());
        }
        for (int i = 0; i < re.length; i++) {
            r[le.length + i] = Values.convert(re[i].eval(rv), fields[le.length + i].getDataType());
        }
        return r;
    }
}
