package kd.bos.form.field;

/** Stand-in for the platform's TextEdit: a text field control. */
public class TextEdit extends FieldEdit {
    public TextEdit(String key) {
        super(key);
    }
}
