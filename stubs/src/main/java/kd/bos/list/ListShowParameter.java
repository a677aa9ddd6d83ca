package kd.bos.list;

import kd.bos.form.FormShowParameter;

/** Stand-in for the platform's ListShowParameter: the show parameter of a lookup list and its filter. */
public class ListShowParameter extends FormShowParameter {
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();
    private boolean f7ClickByFilter;

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setF7ClickByFilter(boolean f7ClickByFilter) {
        this.f7ClickByFilter = f7ClickByFilter;
    }
}
