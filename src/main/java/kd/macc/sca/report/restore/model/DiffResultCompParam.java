package kd.macc.sca.report.restore.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Query parameters of the difference result comparison reports. The form plug-in builds it and
 * puts it into the query's custom params under this class name; the data handle and its
 * transforms read it and fill the fields below the first group (period years, key and detail
 * columns). It is also the JSON of the hpParam a report is opened with.
 */
public class DiffResultCompParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Long> orgIds;
    private List<Long> costaccountIds;
    private Long currency;
    private int amtprecision = 2;
    private int pricePrecision = 4;
    private Long startperiod;
    private Long endperiod;
    /** The periods from startperiod to endperiod of their period type. */
    private List<Long> periodIds;
    private List<Long> costcenterIds;
    /** Replaced by the main cost objects of the picked ones when the fixed filters are built. */
    private List<Long> costobjectIds;
    private List<Long> productIds;
    private Long materialgrpstd;
    private List<Long> matGroupIds;
    private List<Long> materials;
    /** Only "A" or "B" narrows the rows. */
    private String bizstatus;
    /** Codes of the difference types to show (P, Q, S, R, M, G, H, K, C, T, X, W, Y). */
    private List<String> diffTypes;
    private boolean viewTotal;
    private boolean displayUnallocDiff;
    private boolean displayNextLevelDiff;

    // Filled by the data handle.
    /** Each selected period and the periods of its year up to it (year-to-date mode only). */
    private Map<Long, Set<Long>> periodYearMap = new HashMap<>(16);
    private List<String> allKeyCols;
    private boolean showDetail;
    private List<String> detailCols = new ArrayList<>(10);
    /** Key columns added only to build the rows; they are cleared before the rows are shown. */
    private Set<String> needClearFields = new LinkedHashSet<>(16);

    public List<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public List<Long> getCostaccountIds() {
        return costaccountIds;
    }

    public void setCostaccountIds(List<Long> costaccountIds) {
        this.costaccountIds = costaccountIds;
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

    public Long getStartperiod() {
        return startperiod;
    }

    public void setStartperiod(Long startperiod) {
        this.startperiod = startperiod;
    }

    public Long getEndperiod() {
        return endperiod;
    }

    public void setEndperiod(Long endperiod) {
        this.endperiod = endperiod;
    }

    public List<Long> getPeriodIds() {
        return periodIds;
    }

    public void setPeriodIds(List<Long> periodIds) {
        this.periodIds = periodIds;
    }

    public List<Long> getCostcenterIds() {
        return costcenterIds;
    }

    public void setCostcenterIds(List<Long> costcenterIds) {
        this.costcenterIds = costcenterIds;
    }

    public List<Long> getCostobjectIds() {
        return costobjectIds;
    }

    public void setCostobjectIds(List<Long> costobjectIds) {
        this.costobjectIds = costobjectIds;
    }

    public List<Long> getProductIds() {
        return productIds;
    }

    public void setProductIds(List<Long> productIds) {
        this.productIds = productIds;
    }

    public Long getMaterialgrpstd() {
        return materialgrpstd;
    }

    public void setMaterialgrpstd(Long materialgrpstd) {
        this.materialgrpstd = materialgrpstd;
    }

    public List<Long> getMatGroupIds() {
        return matGroupIds;
    }

    public void setMatGroupIds(List<Long> matGroupIds) {
        this.matGroupIds = matGroupIds;
    }

    public List<Long> getMaterials() {
        return materials;
    }

    public void setMaterials(List<Long> materials) {
        this.materials = materials;
    }

    public String getBizstatus() {
        return bizstatus;
    }

    public void setBizstatus(String bizstatus) {
        this.bizstatus = bizstatus;
    }

    public List<String> getDiffTypes() {
        return diffTypes;
    }

    public void setDiffTypes(List<String> diffTypes) {
        this.diffTypes = diffTypes;
    }

    public boolean isViewTotal() {
        return viewTotal;
    }

    public void setViewTotal(boolean viewTotal) {
        this.viewTotal = viewTotal;
    }

    public boolean isDisplayUnallocDiff() {
        return displayUnallocDiff;
    }

    public void setDisplayUnallocDiff(boolean displayUnallocDiff) {
        this.displayUnallocDiff = displayUnallocDiff;
    }

    public boolean isDisplayNextLevelDiff() {
        return displayNextLevelDiff;
    }

    public void setDisplayNextLevelDiff(boolean displayNextLevelDiff) {
        this.displayNextLevelDiff = displayNextLevelDiff;
    }

    public Map<Long, Set<Long>> getPeriodYearMap() {
        return periodYearMap;
    }

    public List<String> getAllKeyCols() {
        return allKeyCols;
    }

    public void setAllKeyCols(List<String> allKeyCols) {
        this.allKeyCols = allKeyCols;
    }

    public boolean isShowDetail() {
        return showDetail;
    }

    public void setShowDetail(boolean showDetail) {
        this.showDetail = showDetail;
    }

    public List<String> getDetailCols() {
        return detailCols;
    }

    public Set<String> getNeedClearFields() {
        return needClearFields;
    }
}
