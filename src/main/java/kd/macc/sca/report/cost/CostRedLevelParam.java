package kd.macc.sca.report.cost;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Query options of the cost reduction level source. The form plug-in builds it in verifyQuery and
 * puts it into the query's custom params under this class's name; the data handle and its row
 * transforms read it from there. It is handed to the row functions, so it stays Serializable.
 */
public class CostRedLevelParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Long> orgIds;

    private List<Long> costAccountIds;

    /**
     * The chosen periods (bd_period rows with id and periodyear). Their rows are the report's rows;
     * the earlier periods of the same year only add to the year-to-date figures.
     */
    private List<DynamicObject> periods;

    private List<Long> manuOrgIds;

    private List<Long> storageOrgIds;

    private List<Long> productIds;

    private List<Long> materialIds;

    /** Material groups; null when none are chosen. */
    private DynamicObjectCollection materialType;

    private DynamicObject materialGroupStd;

    /** The deepest entry level shown, as an integer string. */
    private String disPlayLevel;

    private boolean viewTransinCost;

    private boolean viewPurCost;

    private int amtPrecision;

    private int pricePrecision;

    /** The engine's live set of key columns, stored by the handle's setupCtx. */
    private Set<String> showKeyCols;

    public List<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public List<Long> getCostAccountIds() {
        return costAccountIds;
    }

    public void setCostAccountIds(List<Long> costAccountIds) {
        this.costAccountIds = costAccountIds;
    }

    public List<DynamicObject> getPeriods() {
        return periods;
    }

    public void setPeriods(List<DynamicObject> periods) {
        this.periods = periods;
    }

    public List<Long> getManuOrgIds() {
        return manuOrgIds;
    }

    public void setManuOrgIds(List<Long> manuOrgIds) {
        this.manuOrgIds = manuOrgIds;
    }

    public List<Long> getStorageOrgIds() {
        return storageOrgIds;
    }

    public void setStorageOrgIds(List<Long> storageOrgIds) {
        this.storageOrgIds = storageOrgIds;
    }

    public List<Long> getProductIds() {
        return productIds;
    }

    public void setProductIds(List<Long> productIds) {
        this.productIds = productIds;
    }

    public List<Long> getMaterialIds() {
        return materialIds;
    }

    public void setMaterialIds(List<Long> materialIds) {
        this.materialIds = materialIds;
    }

    public DynamicObjectCollection getMaterialType() {
        return materialType;
    }

    public void setMaterialType(DynamicObjectCollection materialType) {
        this.materialType = materialType;
    }

    public DynamicObject getMaterialGroupStd() {
        return materialGroupStd;
    }

    public void setMaterialGroupStd(DynamicObject materialGroupStd) {
        this.materialGroupStd = materialGroupStd;
    }

    public String getDisPlayLevel() {
        return disPlayLevel;
    }

    public void setDisPlayLevel(String disPlayLevel) {
        this.disPlayLevel = disPlayLevel;
    }

    public boolean isViewTransinCost() {
        return viewTransinCost;
    }

    public void setViewTransinCost(boolean viewTransinCost) {
        this.viewTransinCost = viewTransinCost;
    }

    public boolean isViewPurCost() {
        return viewPurCost;
    }

    public void setViewPurCost(boolean viewPurCost) {
        this.viewPurCost = viewPurCost;
    }

    public int getAmtPrecision() {
        return amtPrecision;
    }

    public void setAmtPrecision(int amtPrecision) {
        this.amtPrecision = amtPrecision;
    }

    public int getPricePrecision() {
        return pricePrecision;
    }

    public void setPricePrecision(int pricePrecision) {
        this.pricePrecision = pricePrecision;
    }

    public Set<String> getShowKeyCols() {
        return showKeyCols;
    }

    public void setShowKeyCols(Set<String> showKeyCols) {
        this.showKeyCols = showKeyCols;
    }
}
