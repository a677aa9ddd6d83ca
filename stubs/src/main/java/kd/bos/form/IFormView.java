package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

/** Stand-in for the platform's IFormView: what a plug-in asks of the form it runs on. */
public interface IFormView {
    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    <T> T getControl(String key);

    String getEntityId();

    IPageCache getPageCache();

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showForm(FormShowParameter parameter);

    void updateView(String key);

    void updateView();

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);
}
