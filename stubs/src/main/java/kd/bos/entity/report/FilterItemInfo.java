package kd.bos.entity.report;

/** Stand-in for the platform's FilterItemInfo: the value of one filter field. */
public class FilterItemInfo {
    private final Object value;

    public FilterItemInfo(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
