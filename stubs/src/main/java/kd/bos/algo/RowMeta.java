package kd.bos.algo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Stand-in for the platform's RowMeta: the ordered fields of a data set; names looked up ignoring case. */
public class RowMeta implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Field[] fields;
    private final Map<String, Integer> index = new HashMap<>();

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
        for (int i = 0; i < this.fields.length; i++) {
            index.putIfAbsent(this.fields[i].getName().toLowerCase(Locale.ROOT), i);
        }
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    /** The index of a field, -1 when absent. */
    public int getFieldIndex(String name) {
        return getFieldIndex(name, false);
    }

    /** The index of a field; absent: -1, or an exception when {@code failOnMissing}. */
    public int getFieldIndex(String name, boolean failOnMissing) {
        Integer i = name == null ? null : index.get(name.trim().toLowerCase(Locale.ROOT));
        if (i == null) {
            if (failOnMissing) {
                throw new IllegalArgumentException("Field " + name + " not found");
            }
            return -1;
        }
        return i;
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public Field getField(int i) {
        return fields[i];
    }

    public int getFieldCount() {
        return fields.length;
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(fields);
    }
}
