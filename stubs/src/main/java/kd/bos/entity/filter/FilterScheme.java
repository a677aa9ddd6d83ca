package kd.bos.entity.filter;

/** Stand-in for the platform's FilterScheme: a saved filter scheme of a form, possibly its default one. */
public class FilterScheme {
    private final String name;
    private final boolean isDefault;

    public FilterScheme(String name, boolean isDefault) {
        this.name = name;
        this.isDefault = isDefault;
    }

    public String getName() {
        return name;
    }

    public boolean isDefault() {
        return isDefault;
    }
}
