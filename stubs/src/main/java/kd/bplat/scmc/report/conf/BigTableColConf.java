package kd.bplat.scmc.report.conf;

/** Stand-in for the report engine's column configuration: one configured column of the report (key or quantity). */
public class BigTableColConf {
    private final String col;
    private final boolean key;
    private final String caption;
    private final String fieldType;

    public BigTableColConf(String col, boolean key, String caption, String fieldType) {
        this.col = col;
        this.key = key;
        this.caption = caption;
        this.fieldType = fieldType;
    }

    public String getCol() {
        return col;
    }

    /** true for a key (dimension) column, false for a quantity column. */
    public boolean isKey() {
        return key;
    }

    public String getCaption() {
        return caption;
    }

    /** "qty", "amount", "price" or null. */
    public String getFieldType() {
        return fieldType;
    }
}
