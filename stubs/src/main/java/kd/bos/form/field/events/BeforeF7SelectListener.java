package kd.bos.form.field.events;

/** Stand-in for the platform's BeforeF7SelectListener: called before a lookup list opens. */
public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent e);
}
