package kd.bos.form;

/** Stand-in for the platform's IPageCache: string values kept for the life of the form. */
public interface IPageCache {
    void put(String key, String value);

    String get(String key);
}
