package kd.bos.form.field;

/** Stand-in for the platform's DateTimeEdit: a date field control. */
public class DateTimeEdit extends FieldEdit {
    public DateTimeEdit(String key) {
        super(key);
    }
}
