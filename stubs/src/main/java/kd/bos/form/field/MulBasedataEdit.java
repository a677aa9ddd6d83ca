package kd.bos.form.field;

/** Stand-in for the platform's MulBasedataEdit: a multi-select lookup field, a kind of BasedataEdit. */
public class MulBasedataEdit extends BasedataEdit {
    public MulBasedataEdit(String key) {
        super(key);
    }
}
