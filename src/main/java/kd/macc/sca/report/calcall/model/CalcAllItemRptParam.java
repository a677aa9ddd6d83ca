/*
 * Carries the report's query options as a serializable bean. CalcAllItemRptSourceCf reads it from
 * the report context, turns its ids and options into QFilters, and writes the built list back into
 * commonFilters.
 */
package kd.macc.sca.report.calcall.model;

import java.io.Serializable;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class CalcAllItemRptParam implements Serializable {

    private static final long serialVersionUID = 1L;
    private Long orgId;
    /**
     * Adds a costobject.manuorg "in" filter; null or empty adds nothing.
     */
    private List<Long> manuOrgIds;
    private Long costAccountId;
    private Long currencyId;
    private Long currency = null;
    /**
     * Defaults of 2 decimals for amounts and 4 for prices hold until a setter changes them.
     */
    private int amtprecision = 2;
    private int pricePrecision = 4;
    /**
     * Must be non-null, because getFixedFilter reads its size: one id gives period = id and any
     * other count gives period in the list.
     */
    private List<Long> periodIds;
    /**
     * A single id becomes an "=" filter and several become "in"; null or empty adds no filter.
     */
    private List<Long> costCenterIds;
    /**
     * These are not filtered directly: getFixedFilter maps them to the cost object ids of matching
     * sca_calcresult rows and filters on those.
     */
    private List<Long> costObjectIds;
    /**
     * Applied as a mulmaterialgroup "in" filter only when materialgrpstd equals
     * CalcAllItemRptHandleGroupRow.BASE_MGS_ID and the list is non-empty.
     */
    private List<Long> matGroupIds = null;//物料分组标准对应物料组ID
    /**
     * Only "A" or "B" adds a bizstatus filter; any other value, including null, leaves the status
     * unfiltered.
     */
    private String bizStatus;
    private Boolean showgroup;
    /**
     * Must be set before buildShowColumn runs, since it is unboxed there and null throws
     * NullPointerException.
     */
    private Boolean isshowdetail;
    private Long materialgrpstd;
    /**
     * Non-empty adds a material "in" filter, whatever materialgrpstd holds.
     */
    private List<Long> mulgroupmaterial = null;
    /**
     * Filled by getFixedFilter; the context receives a separate copy, so later changes to the
     * context's list do not reach this one.
     */
    private List<QFilter> commonFilters;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public List<Long> getManuOrgIds() {
        return manuOrgIds;
    }

    public void setManuOrgIds(List<Long> manuOrgIds) {
        this.manuOrgIds = manuOrgIds;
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

    public List<Long> getPeriodIds() {
        return periodIds;
    }

    public void setPeriodIds(List<Long> periodIds) {
        this.periodIds = periodIds;
    }

    public List<Long> getCostCenterIds() {
        return costCenterIds;
    }

    public void setCostCenterIds(List<Long> costCenterIds) {
        this.costCenterIds = costCenterIds;
    }

    public List<Long> getCostObjectIds() {
        return costObjectIds;
    }

    public void setCostObjectIds(List<Long> costObjectIds) {
        this.costObjectIds = costObjectIds;
    }

    public String getBizStatus() {
        return bizStatus;
    }

    public void setBizStatus(String bizStatus) {
        this.bizStatus = bizStatus;
    }

    public Boolean getShowgroup() {
        return showgroup;
    }

    public void setShowgroup(Boolean showgroup) {
        this.showgroup = showgroup;
    }

    public Boolean getIsshowdetail() {
        return isshowdetail;
    }

    public void setIsshowdetail(Boolean isshowdetail) {
        this.isshowdetail = isshowdetail;
    }

    public List<QFilter> getCommonFilters() {
        return commonFilters;
    }

    public void setCommonFilters(List<QFilter> commonFilters) {
        this.commonFilters = commonFilters;
    }

    public Long getMaterialgrpstd() {
        return materialgrpstd;
    }

    public void setMaterialgrpstd(Long materialgrpstd) {
        this.materialgrpstd = materialgrpstd;
    }

    public List<Long> getMulgroupmaterial() {
        return mulgroupmaterial;
    }

    public void setMulgroupmaterial(List<Long> mulgroupmaterial) {
        this.mulgroupmaterial = mulgroupmaterial;
    }

    public Long getCurrency() {
        return currency;
    }

    public void setCurrency(Long currency) {
        this.currency = currency;
    }

    public int getAmtprecision() {
        return amtprecision;
    }

    public void setAmtprecision(int amtprecision) {
        this.amtprecision = amtprecision;
    }

    public int getPricePrecision() {
        return pricePrecision;
    }

    public void setPricePrecision(int pricePrecision) {
        this.pricePrecision = pricePrecision;
    }

    public List<Long> getMatGroupIds() {
        return matGroupIds;
    }

    public void setMatGroupIds(List<Long> matGroupIds) {
        this.matGroupIds = matGroupIds;
    }
}
