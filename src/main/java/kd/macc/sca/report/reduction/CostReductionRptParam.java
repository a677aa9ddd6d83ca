/*
 * Holds the query filters and display switches of one cost-reduction report run; it is
 * Serializable so it can travel with the report job. The row handle reads the period lists, the
 * period-year map, the shown sub key columns and the boolean switches from it. Most fields have a
 * plain getter and setter. The period-year map and the sub key column set start as empty
 * collections and have only getters returning the live collection, so callers fill them in place.
 */
package kd.macc.sca.report.reduction;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class CostReductionRptParam implements Serializable {

    private static final long serialVersionUID = 1000707572921057280L;

    private List<Long> orgIds;

    private List<Long> costAccountIds;

    private List<Long> prdOrgIds;

    private List<Long> storageOrgUnitIds;

    private Long currencyId;

    private Integer amtPrecision;

    private Integer pricePrecision;

    /**
     * Joined into an in-list filter that selects the rows keeping current-period figures.
     */
    private List<Long> periodids;

    private List<Long> mulProductIds;

    /**
     * Compared with a fixed id by the row handle after unboxing, so it must be non-null when that
     * handle runs.
     */
    private Long materialGrpStdId;

    private DynamicObject materialGrpStd;

    private List<Long> mulMaterialGroupId;

    /**
     * Together with the standard id it decides whether material classification groups are joined
     * in; an empty collection counts toward skipping.
     */
    private DynamicObjectCollection materialGroup;

    private List<Long> mulMaterialIds;

    /**
     * One field behind two accessor pairs, setOlnySumRow/getOlnySumRow and
     * setOnlySumRow/isOnlySumRow. When true, the detail rows are removed and only summary rows are
     * returned.
     */
    private boolean onlySumRow;

    /**
     * When true, grand-total rows sort to the top.
     */
    private boolean topSumRow;

    /**
     * Adds transfer-in quantity and amount to the summary sums.
     */
    private boolean viewTransinCost;

    /**
     * Adds purchase quantity and amount to the summary sums.
     */
    private boolean viewPurCost;

    /**
     * Turns on cumulative columns, the zero filter on them and the max handling at the year level.
     */
    private boolean viewTotal;

    /**
     * True for the level report; false flattens levels and tree paths for the item report.
     */
    private boolean isLevelRpt;

    /**
     * False by default, which always overwrites keytreepath with treepath. True keeps a non-empty
     * keytreepath.
     */
    private boolean calckeycol = false;

    //显示层级 -1：全部；其他：n
    private Integer displayLevel;

    //期间期间月份对应集合map
    private Map<Long, Set<Long>> periodYearMap = new HashMap<>(10);

    //分项报表需要显示的key列
    private Set<String> subShowKeyCols = new HashSet<>(10);

    private String appnum;

    public void setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public List<Long> getOrgIds() {
        return orgIds;
    }

    public void setCostAccountIds(List<Long> costAccountIds) {
        this.costAccountIds = costAccountIds;
    }

    public List<Long> getCostAccountIds() {
        return costAccountIds;
    }

    public void setPrdOrgIds(List<Long> prdOrgIds) {
        this.prdOrgIds = prdOrgIds;
    }

    public List<Long> getPrdOrgIds() {
        return prdOrgIds;
    }

    public void setStorageOrgUnitIds(List<Long> storageOrgUnitIds) {
        this.storageOrgUnitIds = storageOrgUnitIds;
    }

    public List<Long> getStorageOrgUnitIds() {
        return storageOrgUnitIds;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setMulProductIds(List<Long> mulProductIds) {
        this.mulProductIds = mulProductIds;
    }

    public List<Long> getMulProductIds() {
        return mulProductIds;
    }

    public List<Long> getPeriodids() {
        return periodids;
    }

    public void setPeriodids(List<Long> periodids) {
        this.periodids = periodids;
    }

    public Long getMaterialGrpStdId() {
        return materialGrpStdId;
    }

    public void setMaterialGrpStdId(Long materialGrpStdId) {
        this.materialGrpStdId = materialGrpStdId;
    }

    public List<Long> getMulMaterialGroupId() {
        return mulMaterialGroupId;
    }

    public void setMulMaterialGroupId(List<Long> mulMaterialGroupId) {
        this.mulMaterialGroupId = mulMaterialGroupId;
    }

    public void setMulMaterialIds(List<Long> mulMaterialIds) {
        this.mulMaterialIds = mulMaterialIds;
    }

    public List<Long> getMulMaterialIds() {
        return mulMaterialIds;
    }

    /**
     * Writes the same field as setOnlySumRow.
     */
    public void setOlnySumRow(boolean olnySumRow) {
        this.onlySumRow = olnySumRow;
    }

    public boolean getOlnySumRow() {
        return onlySumRow;
    }

    /**
     * Read by the row handle to pick the sort direction of total rows.
     */
    public boolean getTopSumRow() { return topSumRow; }

    public void setViewTransinCost(boolean viewTransinCost) {
        this.viewTransinCost = viewTransinCost;
    }

    public boolean getViewTransinCost() {
        return viewTransinCost;
    }

    public void setViewPurCost(boolean viewPurCost) {
        this.viewPurCost = viewPurCost;
    }

    public boolean getViewPurCost() {
        return viewPurCost;
    }

    public boolean isViewTotal() {
        return viewTotal;
    }

    public void setViewTotal(boolean viewTotal) {
        this.viewTotal = viewTotal;
    }

    public boolean isOnlySumRow() {
        return onlySumRow;
    }

    public void setOnlySumRow(boolean onlySumRow) {
        this.onlySumRow = onlySumRow;
    }

    public boolean isLevelRpt() {
        return isLevelRpt;
    }

    public void setLevelRpt(boolean isLevelRpt) {
        this.isLevelRpt = isLevelRpt;
    }

    public void setTopSumRow(boolean topSumRow) {
        this.topSumRow = topSumRow;
    }

    public Integer getAmtPrecision() {
        return amtPrecision;
    }

    public void setAmtPrecision(Integer amtPrecision) {
        this.amtPrecision = amtPrecision;
    }

    public Integer getPricePrecision() {
        return pricePrecision;
    }

    public void setPricePrecision(Integer pricePrecision) {
        this.pricePrecision = pricePrecision;
    }

    public DynamicObject getMaterialGrpStd() {
        return materialGrpStd;
    }

    public void setMaterialGrpStd(DynamicObject materialGrpStd) {
        this.materialGrpStd = materialGrpStd;
    }

    public DynamicObjectCollection getMaterialGroup() {
        return materialGroup;
    }

    public void setMaterialGroup(DynamicObjectCollection materialGroup) {
        this.materialGroup = materialGroup;
    }

    public Integer getDisplayLevel() {
        return displayLevel;
    }

    public void setDisplayLevel(Integer displayLevel) {
        this.displayLevel = displayLevel;
    }

    /**
     * Keys are the selected period ids and values are the period ids summed into that period's
     * cumulative figures. With no entries the row handle has no cumulative row set.
     */
    public Map<Long, Set<Long>> getPeriodYearMap() {
        return periodYearMap;
    }

    /**
     * Tokens "element", "subelement", "group" and "submaterial" keep those column families as
     * grouping keys; a missing token removes them.
     */
    public Set<String> getSubShowKeyCols() {
        return subShowKeyCols;
    }

    /**
     * Read once per transform and captured by the row mapper.
     */
    public boolean isCalckeycol() {
        return calckeycol;
    }

    public void setCalckeycol(boolean calckeycol) {
        this.calckeycol = calckeycol;
    }

    public String getAppnum() {
        return appnum;
    }

    public void setAppnum(String appnum) {
        this.appnum = appnum;
    }
}
