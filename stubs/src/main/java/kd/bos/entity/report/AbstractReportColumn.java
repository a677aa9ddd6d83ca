package kd.bos.entity.report;

import kd.bos.dataentity.entity.LocaleString;

/** Stand-in for the platform's report column base: key, caption and hidden flag shared by columns and column groups. */
public abstract class AbstractReportColumn {
    private String fieldKey;
    private LocaleString caption;
    private boolean hide;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }
}
