package kd.bos.form;

/** Stand-in for the platform's ShowType: how a child form opens. */
public enum ShowType {
    Modal
}
