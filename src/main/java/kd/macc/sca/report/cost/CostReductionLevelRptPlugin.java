/*
 * Validates the report filter before a query runs and turns it into one CostRedLevelParam. The
 * organization and cost book selections are required. Each other multi-select becomes the ids of
 * its entries, except periods and material groups, which keep the selected base data objects. The
 * amount and price precisions come from a cost book's currency. Returning false stops the query
 * after a tip is shown; on success the parameter goes into the query's custom params.
 */
package kd.macc.sca.report.cost;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * 成本还原分级表插件：查询前由过滤条件生成 CostRedLevelParam，以类名为键放入查询参数，供 CostReductionLevelRptSource 使用。
 */
public class CostReductionLevelRptPlugin extends AbstractReportFormPlugin {

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObjectCollection costAccounts = dataEntity.getDynamicObjectCollection("mulcostaccount");
        // Both required checks come before anything is built, so an empty selection never reaches
        // the precision lookup below, which reads the first cost book.
        if (dataEntity.getDynamicObjectCollection("mulorg").isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "CostReductionLevelRptPlugin_0", "macc-sca-report"));
            return false;
        }
        if (costAccounts.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择成本账簿。", "CostReductionLevelRptPlugin_1", "macc-sca-report"));
            return false;
        }
        CostRedLevelParam param = new CostRedLevelParam();
        param.setOrgIds(getIds(dataEntity, "mulorg"));
        param.setCostAccountIds(getIds(dataEntity, "mulcostaccount"));
        param.setPeriods(dataEntity.getDynamicObjectCollection("mulperiod").stream()
                .map(p -> p.getDynamicObject("fbasedataid")).collect(Collectors.toList()));
        param.setManuOrgIds(getIds(dataEntity, "mulmanuorg"));
        param.setStorageOrgIds(getIds(dataEntity, "mulstorageorgunit"));
        param.setProductIds(getIds(dataEntity, "mulproduct"));
        param.setMaterialIds(getIds(dataEntity, "mulmaterial"));
        // 物料分组：分组本身（数据源按过滤条件取值方式读取），未选时为 null
        DynamicObjectCollection materialTypes = new DynamicObjectCollection();
        dataEntity.getDynamicObjectCollection("mulmaterialtype").forEach(p -> materialTypes.add(p.getDynamicObject("fbasedataid")));
        param.setMaterialType(materialTypes.isEmpty() ? null : materialTypes);
        param.setMaterialGroupStd(dataEntity.getDynamicObject("materialgrpstd"));
        // The display level is stored as the text of its integer, e.g. 3 becomes "3".
        param.setDisPlayLevel(String.valueOf(dataEntity.getInt("displaylevel")));
        param.setViewTransinCost(dataEntity.getBoolean("viewtransincost"));
        param.setViewPurCost(dataEntity.getBoolean("viewpurcost"));
        // 金额、单价精度取第一个成本账簿的币种
        DynamicObject currency = costAccounts.get(0).getDynamicObject("fbasedataid").getDynamicObject("currency");
        param.setAmtPrecision(currency.getInt("amtprecision"));
        param.setPricePrecision(currency.getInt("priceprecision"));
        queryParam.getCustomParam().put(CostRedLevelParam.class.getName(), param);
        return true;
    }

    /**
     * Maps each entry of a multi-select base data field to the id of its selected object; an empty
     * selection yields an empty list, not null.
     */
    private List<Long> getIds(DynamicObject dataEntity, String key) {
        return dataEntity.getDynamicObjectCollection(key).stream()
                .map(p -> p.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
    }
}
