package kd.bos.entity.report;

/** Stand-in for the platform's ReportColumn: one data column of the report list with its display settings. */
public class ReportColumn extends AbstractReportColumn {
    private String fieldType;
    private boolean noDisplayScaleZero;
    private boolean zeroShow;
    private boolean hideSingleColumnRow;
    private boolean hyperlink;
    private String measureUnitField;
    private String currencyField;

    /** "qty", "amount", "price", or null for other columns. */
    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public void setNoDisplayScaleZero(boolean noDisplayScaleZero) {
        this.noDisplayScaleZero = noDisplayScaleZero;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    public void setHideSingleColumnRow(boolean hideSingleColumnRow) {
        this.hideSingleColumnRow = hideSingleColumnRow;
    }

    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }

    public void setMeasureUnitField(String measureUnitField) {
        this.measureUnitField = measureUnitField;
    }

    public void setCurrencyField(String currencyField) {
        this.currencyField = currencyField;
    }
}
