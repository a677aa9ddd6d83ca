package kd.bos.report.filter;

import java.util.List;

import kd.bos.entity.filter.FilterScheme;
import kd.bos.form.control.Control;
import kd.bos.mvc.report.ReportView;

/** Stand-in for the platform's ReportFilter: the filter panel; search() runs the report's query cycle. */
public class ReportFilter extends Control {
    private final ReportView view;
    private final List<FilterScheme> schemes;

    public ReportFilter(String key, ReportView view, List<FilterScheme> schemes) {
        super(key);
        this.view = view;
        this.schemes = schemes;
    }

    public void search() {
        view.query();
    }

    /** The form's saved filter schemes; private as in the platform, read by reflection. */
    private List<FilterScheme> getSchemeList() {
        return schemes;
    }
}
