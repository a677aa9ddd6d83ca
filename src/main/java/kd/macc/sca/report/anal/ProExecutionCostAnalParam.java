/*
 * Carries the options of the production execution cost analysis from the form to the data stage as
 * one serializable bean, with a plain getter and setter per field and no logic of its own. The
 * form plug-in's buildParam fills the ids, dates, status, id lists and display switches. It leaves
 * costTypeId, invOrg and commonFilters unset, so they stay null or 0 until a later stage sets
 * them.
 */
package kd.macc.sca.report.anal;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Query parameters of the production execution cost analysis, read from the report context by
 * class name. The form plug-in fills the header values; the data handle adds the cost type, the
 * inventory org and the common filters, which the data-row transform reads.
 */
public class ProExecutionCostAnalParam implements Serializable {

    /**
     * The serial version is fixed, so serialized copies keep matching the class as long as its
     * fields stay compatible.
     */
    private static final long serialVersionUID = 1L;
    /**
     * The form refuses a query whose org filter is empty before it builds this object.
     */
    private Long orgId;
    /**
     * This and the single basedata ids below are null when their form field is empty.
     */
    private Long manuOrgId;
    private Long costAccountId;
    private Long currencyId;
    private Long costCenterId;
    /**
     * When null, the row transform drops the effective-date filter on the standard cost. Otherwise
     * it takes the standard in force on this date.
     */
    private Date startDate;
    private Date endDate;
    /**
     * Copied as the form's raw string value.
     */
    private String bizStatus;
    /**
     * This and the two id lists below are empty, not null, when nothing is selected on the form.
     */
    private List<Long> materialIds;
    private List<Long> configuredCodeIds;
    private List<Long> trackNumberIds;
    /**
     * The display switches are Boolean wrappers taken straight from the form's checkboxes.
     */
    private Boolean showPlanCost;
    private Boolean showStandardCost;
    private Boolean showBulk;
    private Boolean showsum;
    /**
     * Selects the cost type of the standard results that the row transform joins to each product.
     * The form plug-in never sets it.
     */
    private Long costTypeId;
    /**
     * A primitive that defaults to 0. With 0, all inbound quantity counts. With any other value,
     * only the inbound entries into this inventory org count.
     */
    private long invOrg;
    /** The org, manufacturing org, date, cost center and status filters of the cost objects. */
    private List<QFilter> commonFilters;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getManuOrgId() {
        return manuOrgId;
    }

    public void setManuOrgId(Long manuOrgId) {
        this.manuOrgId = manuOrgId;
    }

    public Long getCostAccountId() {
        return costAccountId;
    }

    public void setCostAccountId(Long costAccountId) {
        this.costAccountId = costAccountId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Long getCostCenterId() {
        return costCenterId;
    }

    public void setCostCenterId(Long costCenterId) {
        this.costCenterId = costCenterId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getBizStatus() {
        return bizStatus;
    }

    public void setBizStatus(String bizStatus) {
        this.bizStatus = bizStatus;
    }

    public List<Long> getMaterialIds() {
        return materialIds;
    }

    public void setMaterialIds(List<Long> materialIds) {
        this.materialIds = materialIds;
    }

    public List<Long> getConfiguredCodeIds() {
        return configuredCodeIds;
    }

    public void setConfiguredCodeIds(List<Long> configuredCodeIds) {
        this.configuredCodeIds = configuredCodeIds;
    }

    public List<Long> getTrackNumberIds() {
        return trackNumberIds;
    }

    public void setTrackNumberIds(List<Long> trackNumberIds) {
        this.trackNumberIds = trackNumberIds;
    }

    public Boolean getShowPlanCost() {
        return showPlanCost;
    }

    public void setShowPlanCost(Boolean showPlanCost) {
        this.showPlanCost = showPlanCost;
    }

    public Boolean getShowStandardCost() {
        return showStandardCost;
    }

    public void setShowStandardCost(Boolean showStandardCost) {
        this.showStandardCost = showStandardCost;
    }

    public Boolean getShowBulk() {
        return showBulk;
    }

    public void setShowBulk(Boolean showBulk) {
        this.showBulk = showBulk;
    }

    public Boolean getShowsum() {
        return showsum;
    }

    public void setShowsum(Boolean showsum) {
        this.showsum = showsum;
    }

    public Long getCostTypeId() {
        return costTypeId;
    }

    public void setCostTypeId(Long costTypeId) {
        this.costTypeId = costTypeId;
    }

    public long getInvOrg() {
        return invOrg;
    }

    public void setInvOrg(long invOrg) {
        this.invOrg = invOrg;
    }

    /**
     * Must be set before the row transform runs: it copies this list with new ArrayList<>(...) and
     * also queries with it directly.
     */
    public List<QFilter> getCommonFilters() {
        return commonFilters;
    }

    public void setCommonFilters(List<QFilter> commonFilters) {
        this.commonFilters = commonFilters;
    }
}
