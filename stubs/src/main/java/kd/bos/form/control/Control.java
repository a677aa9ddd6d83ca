package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the platform's Control: a keyed control of a form; keeps the plug-ins listening to its clicks. */
public class Control {
    private final String key;
    private final List<Object> clickListeners = new ArrayList<>();

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void addClickListener(Object listener) {
        clickListeners.add(listener);
    }

    public List<Object> getClickListeners() {
        return clickListeners;
    }
}
