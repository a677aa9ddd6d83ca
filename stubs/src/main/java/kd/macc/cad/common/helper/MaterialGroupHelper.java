/*
 * Stand-in for the platform's sibling cost app helper MaterialGroupHelper: materials classified
 * under a material group standard (bd_materialgroupdetail: standard, group, material) and the
 * groups' long numbers (bd_materialgroup).
 */
package kd.macc.cad.common.helper;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MaterialGroupHelper {

    /** The standard used when none is given. */
    private static final long BASE_STANDARD_ID = 730148448254487552L;

    private static final String DETAIL = "bd_materialgroupdetail";

    private static final String DETAIL_FIELDS = "group as materialgroup,group.longnumber longnumber,"
            + "group.number as materialgroupnumber,group.name as materialgroupname,material,"
            + "material.baseunit as unit,material.number as materialnumber,material.materialtype as materialtype";

    /** The long-number delimiter of material groups (the metadata of bd_materialgroup.parent). */
    public static String getLongNumberDLM() {
        DynamicProperty parent = EntityMetadataCache.getDataEntityType("bd_materialgroup").getProperty("parent");
        if (parent instanceof ParentBasedataProp) {
            return ((ParentBasedataProp) parent).getLongNumberDLM();
        }
        return "";
    }

    /** Materials classified under the standard in the given groups (and their sub-groups), by id. */
    public static DataSet getClassifiedMaterialDataSet(long standardId, List<Long> groupIds) {
        QFilter filter = new QFilter("standard", "=", standardId);
        if (groupIds != null && !groupIds.isEmpty()) {
            Set<String> longNumbers = new LinkedHashSet<>();
            for (DynamicObject group : QueryServiceHelper.query("bd_materialgroup", "longnumber",
                    new QFilter("id", "in", groupIds).toArray())) {
                longNumbers.add(group.getString("longnumber"));
            }
            filter.and(getGroupFilter(longNumbers));
        }
        return QueryServiceHelper.queryDataSet(MaterialGroupHelper.class.getName(), DETAIL, DETAIL_FIELDS,
                filter.toArray(), "group desc");
    }

    /**
     * Materials classified under the standard (the base standard when null) in the groups and
     * their sub-groups; every classified material when no group is given. Null when groups are
     * not to be shown. Group rows are the groups themselves, or multi-basedata rows holding the
     * group under fbasedataid.
     */
    public static DataSet getClassifiedMaterialDataSet(DynamicObjectCollection groups, boolean notShowGroup,
            DynamicObject standard, boolean isFromFilterInfo) {
        if (notShowGroup) {
            return null;
        }
        return QueryServiceHelper.queryDataSet(MaterialGroupHelper.class.getName(), DETAIL, DETAIL_FIELDS,
                classifiedFilter(groups, standard, isFromFilterInfo).toArray(), "group desc");
    }

    /** The ids of the materials of getClassifiedMaterialDataSet. */
    public static Set<Long> getClassifiedMaterialId(DynamicObjectCollection groups, boolean notShowGroup,
            DynamicObject standard, boolean isFromFilterInfo) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(DETAIL, "material",
                classifiedFilter(groups, standard, isFromFilterInfo).toArray())) {
            ids.add(row.getLong("material"));
        }
        return ids;
    }

    /** A material list filter: "id in" the materials of getClassifiedMaterialId. */
    public static QFilter getClassifiedMaterialIdFilter(DynamicObjectCollection groups, Boolean notShowGroup,
            DynamicObject standard) {
        return new QFilter("id", "in", getClassifiedMaterialId(groups, notShowGroup, standard, false));
    }

    private static QFilter classifiedFilter(DynamicObjectCollection groups, DynamicObject standard,
            boolean isFromFilterInfo) {
        QFilter filter = new QFilter("standard", "=", standard == null ? BASE_STANDARD_ID : standard.getPkValue());
        if (groups != null && !groups.isEmpty()) {
            Set<String> longNumbers = new LinkedHashSet<>();
            for (DynamicObject group : groups) {
                if (!isFromFilterInfo && group.getDataEntityType().getProperties().get("fbasedataid") != null) {
                    group = group.getDynamicObject("fbasedataid");
                }
                longNumbers.add(group.getString("longnumber"));
            }
            filter.and(getGroupFilter(longNumbers));
        }
        return filter;
    }

    /** group.longnumber equal to one of the long numbers or below one of them. */
    private static QFilter getGroupFilter(Set<String> longNumbers) {
        String dlm = getLongNumberDLM();
        QFilter filter = new QFilter("group.longnumber", "in", new HashSet<>(longNumbers));
        for (String longNumber : longNumbers) {
            filter.or(new QFilter("group.longnumber", "like", longNumber + dlm + "%"));
        }
        return filter;
    }
}
