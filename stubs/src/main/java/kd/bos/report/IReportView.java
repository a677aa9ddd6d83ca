package kd.bos.report;

import kd.bos.form.IFormView;

/** Stand-in for the platform's IReportView: the view of a report form. */
public interface IReportView extends IFormView {
}
