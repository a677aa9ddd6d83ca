package kd.macc.sca.common.rpt;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * Query parameters of the unabsorbed cost calculation report. The form plug-in builds them, and
 * the data handle reads them from the report context by class name.
 */
public class UnabSorbCalcParam implements Serializable {

    private static final long serialVersionUID = 1L;
    private Long orgId;
    /**
     * Material group level: 0 keeps each material's own group, above 0 rolls up to the groups at
     * that depth.
     */
    private Integer level;
    private DynamicObject materialGrpStd;
    /**
     * Chosen material groups: multi-basedata rows holding the group under fbasedataid.
     */
    private DynamicObjectCollection materialGroup;
    private Boolean onlyMaterialType;
    /**
     * Filters on the calculation results: the report's fixed filters, also used to fetch the cost
     * objects' model numbers and units.
     */
    private List<QFilter> commonFilters;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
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

    public Boolean getOnlyMaterialType() {
        return onlyMaterialType;
    }

    public void setOnlyMaterialType(Boolean onlyMaterialType) {
        this.onlyMaterialType = onlyMaterialType;
    }

    public List<QFilter> getCommonFilters() {
        return commonFilters;
    }

    public void setCommonFilters(List<QFilter> commonFilters) {
        this.commonFilters = commonFilters;
    }
}
