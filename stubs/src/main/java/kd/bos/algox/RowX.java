package kd.bos.algox;

import java.math.BigDecimal;

import kd.bos.algo.impl.Values;

/** Stand-in for the platform's RowX: a mutable row handed to map/reduce functions; getters convert any Number. */
public class RowX {
    private final Object[] values;

    public RowX(int fieldCount) {
        this.values = new Object[fieldCount];
    }

    RowX(Object[] values) {
        this.values = values;
    }

    Object[] values() {
        return values;
    }

    public Object get(int i) {
        return values[i];
    }

    public void set(int i, Object value) {
        values[i] = value;
    }

    public Long getLong(int i) {
        return Values.toLong(values[i]);
    }

    public Integer getInteger(int i) {
        return Values.toInteger(values[i]);
    }

    public String getString(int i) {
        return Values.toStr(values[i]);
    }

    public BigDecimal getBigDecimal(int i) {
        return Values.toBigDecimal(values[i]);
    }

    public Boolean getBoolean(int i) {
        return Values.toBoolean(values[i]);
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(values);
    }
}
