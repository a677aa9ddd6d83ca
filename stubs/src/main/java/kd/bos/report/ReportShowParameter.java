package kd.bos.report;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;

/** Stand-in for the platform's ReportShowParameter: the show parameter of a report form. */
public class ReportShowParameter extends FormShowParameter {

    /** A report reopened with a saved query would carry it here; the stand-in always opens a fresh form. */
    public ReportQueryParam getReportQueryParam() {
        return null;
    }
}
