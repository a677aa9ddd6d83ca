package kd.macc.sca.report.anal;

import com.google.common.collect.ObjectArrays;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.input.OrmInput;
import kd.bos.algox.DataSetX;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;

/**
 * 关联入库数量、完工数量、实际成本、计划成本、标准成本. Turns the cost objects of the query into report
 * rows: one detail row per cost object, element, sub-element and material or resource, and one sum
 * row (sumrow 1) per cost object holding the amount totals.
 * <p>
 * The plan cost (planentry) is the plan of the whole order; the standard cost is per unit of the
 * product (cad_calceffectiveresult of the cost type) and is taken for the order quantity and the
 * inbound quantity. The plan cost of the inbound is the order plan in the ratio of inbound to
 * order quantity, the actual cost of the inbound (actualentry) is the actual cost in the ratio of
 * inbound to completed quantity. Differences are actual minus plan, actual minus standard, and
 * plan minus standard.
 */
public class ProExecutionHandleDataRow implements IDataXTransform {

    private static final String COST_OBJECT = "cad_costobject";
    private static final String[] DETAIL_KEYS = {"mfgelement", "mfgsubelement", "mat", "matnum", "matname", "matunit",
            "resource", "resourcenum", "resourcename", "resourceunit"};
    private static final String[] COST_OBJECT_COLS = {"costobjectnumber", "srcbillnumber", "product", "unit", "tracknumber",
            "tracknumbernum"};

    private ProExecutionCostAnalParam proExecutionCostAnalParam;
    private ReportDataCtx ctx;

    public ProExecutionHandleDataRow(ProExecutionCostAnalParam proExecutionCostAnalParam, ReportDataCtx ctx) {
        this.proExecutionCostAnalParam = proExecutionCostAnalParam;
        this.ctx = ctx;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        List<QFilter> commonFilters = proExecutionCostAnalParam.getCommonFilters();
        // Order, inbound and completed quantity of each cost object. With an inventory org only the
        // inbound into it counts.
        List<QFilter> inboundFilters = new ArrayList<>(commonFilters);
        if (proExecutionCostAnalParam.getInvOrg() != 0L) {
            inboundFilters.add(new QFilter("inboundentry.invorg", QCP.equals, proExecutionCostAnalParam.getInvOrg()));
        }
        DataSetX qtyDs = query(COST_OBJECT, "id costobject,product productid,qty orderqty,0.00 inputqty,0.00 outputqty", commonFilters)
                .union(query(COST_OBJECT, "id costobject,product productid,0.00 orderqty,inboundentry.qty inputqty,0.00 outputqty", inboundFilters))
                .union(query(COST_OBJECT, "id costobject,product productid,0.00 orderqty,0.00 inputqty,completeentry.qty outputqty", commonFilters))
                .groupBy(new String[]{"costobject", "productid"}).sum("orderqty").sum("inputqty").sum("outputqty");

        String[] values = {"sumplanqty", "sumplanamt", "stdunitqty", "stdunitamt", "actqty", "actamt"};
        DataSetX planDs = query(COST_OBJECT, "id costobject," + detailFields("planentry", "material")
                + ",planentry.qty sumplanqty,planentry.amount sumplanamt,0.00 stdunitqty,0.00 stdunitamt,0.00 actqty,0.00 actamt", commonFilters);
        DataSetX actualDs = query(COST_OBJECT, "id costobject," + detailFields("actualentry", "material")
                + ",0.00 sumplanqty,0.00 sumplanamt,0.00 stdunitqty,0.00 stdunitamt,actualentry.qty actqty,actualentry.amount actamt", commonFilters);
        // The main data's detail lines (not the product's total row, data type 1) of the standard in force at the
        // report's start date: effectdate <= date < expdate.
        List<QFilter> stdFilters = new ArrayList<>();
        stdFilters.add(new QFilter("costtype", QCP.equals, proExecutionCostAnalParam.getCostTypeId()));
        stdFilters.add(new QFilter("entryentity.datatype", QCP.in, new String[]{"2", "4"}));
        stdFilters.add(new QFilter("ismaindata", QCP.equals, 1L));
        Date startDate = proExecutionCostAnalParam.getStartDate();
        if (startDate != null) {
            stdFilters.add(new QFilter("effectdate", QCP.less_equals, startDate));
            stdFilters.add(new QFilter("expdate", QCP.large_than, startDate));
        }
        DataSetX stdDs = query("cad_calceffectiveresult", "material productid," + detailFields("entryentity", "submaterial")
                + ",0.00 sumplanqty,0.00 sumplanamt,entryentity.qty stdunitqty,entryentity.stdprice stdunitamt,0.00 actqty,0.00 actamt",
                stdFilters);
        // The standard of a product applies to every cost object of that product.
        stdDs = qtyDs.join(stdDs).on("productid", "productid")
                .select(new String[]{"costobject"}, ObjectArrays.concat(DETAIL_KEYS, values, String.class));

        // A cost object without entries gives one row of nulls; it makes no row of its own.
        DataSetX detailDs = planDs.union(actualDs).union(stdDs).filter("mat is not null or resource is not null")
                .groupBy(ObjectArrays.concat("costobject", DETAIL_KEYS))
                .sum("sumplanqty").sum("sumplanamt").sum("stdunitqty").sum("stdunitamt").sum("actqty").sum("actamt");
        // The inner join keeps the cost objects of the query only: the product, configured code and
        // track number filters are on srcData alone.
        detailDs = detailDs.join(srcData).on("costobject", "costobject")
                .select(detailDs.getRowMeta().getFieldNames(), COST_OBJECT_COLS);
        detailDs = detailDs.join(qtyDs).on("costobject", "costobject")
                .select(detailDs.getRowMeta().getFieldNames(), new String[]{"orderqty", "inputqty", "outputqty"});

        detailDs = detailDs.select(ObjectArrays.concat(COST_OBJECT_COLS, new String[]{"mfgelement", "mfgsubelement",
                "case when resource > 0 then resourcename else matname end matresource",
                "case when resource > 0 then resourcenum else matnum end matresourcenum",
                "mat", "matnum", "matname", "matunit", "resource", "resourcenum", "resourcename",
                "case when resource > 0 then resourceunit else matunit end baseunit",
                "0 sumrow", "inputqty", "outputqty", "sumplanqty", "sumplanamt",
                "stdunitqty * orderqty sumstandardqty", "stdunitamt * orderqty sumstandardamt",
                "case when orderqty != 0 then sumplanqty * inputqty / orderqty else 0.00 end planqty",
                "case when orderqty != 0 then sumplanamt * inputqty / orderqty else 0.00 end planamt",
                "stdunitqty * inputqty standardqty", "stdunitamt * inputqty standardamt",
                "case when outputqty != 0 then actqty * inputqty / outputqty else 0.00 end actualqty",
                "case when outputqty != 0 then actamt * inputqty / outputqty else 0.00 end actualamt"}, String.class));
        detailDs = detailDs.select(ObjectArrays.concat(detailDs.getRowMeta().getFieldNames(), new String[]{
                "actualqty - planqty planqtydiff", "actualamt - planamt planamtdiff",
                "actualqty - standardqty standardqtydiff", "actualamt - standardamt standardamtdiff",
                "planqty - standardqty planstandardqtydiff", "planamt - standardamt planstandardamtdiff"}, String.class));

        // Sum rows: the amount totals of each cost object; quantities and detail columns stay empty.
        DataSetX sumDs = detailDs.groupBy(ObjectArrays.concat(COST_OBJECT_COLS, new String[]{"inputqty", "outputqty"}, String.class))
                .sum("sumplanamt").sum("sumstandardamt").sum("planamt").sum("standardamt").sum("actualamt")
                .sum("planamtdiff").sum("standardamtdiff").sum("planstandardamtdiff");
        List<String> sumFields = new ArrayList<>();
        for (String name : detailDs.getRowMeta().getFieldNames()) {
            if ("sumrow".equals(name)) {
                sumFields.add("1 sumrow");
            } else if ("baseunit".equals(name)) {
                sumFields.add("unit baseunit");
            } else if (sumDs.getRowMeta().getFieldIndex(name, false) >= 0) {
                sumFields.add(name);
            } else {
                sumFields.add("null " + name);
            }
        }
        return detailDs.union(sumDs.select(sumFields.toArray(new String[0])));
    }

    private DataSetX query(String entity, String fields, List<QFilter> filters) {
        return ctx.getCurrentJob().fromInput(new OrmInput("ProExecutionHandleDataRow", entity, fields, filters.toArray(new QFilter[0])));
    }

    /** The element, sub-element, material and resource of an entry, the material under the given property. */
    private static String detailFields(String entry, String material) {
        String mat = entry + "." + material;
        String res = entry + ".resource";
        return entry + ".element.name mfgelement," + entry + ".subelement.name mfgsubelement,"
                + mat + " mat," + mat + ".number matnum," + mat + ".name matname," + mat + ".baseunit.number matunit,"
                + res + " resource," + res + ".number resourcenum," + res + ".name resourcename," + res + ".unit.number resourceunit";
    }
}
