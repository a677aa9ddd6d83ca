package kd.macc.sca.report.anal;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import kd.bos.mvc.report.ReportRunner;

/** The production execution cost analysis query, run through the host and the report engine as a user runs it. */
public class ProExecutionCostAnalRptTest {

    private static final String HEAD = "costobjectnumber | srcbillnumber | product | tracknumbernum | mfgelement | mfgsubelement"
            + " | matresource | matresourcenum | baseunit";
    private static final String ALL = HEAD + " | isbulk | sumplanqty | sumplanamt | sumstandardqty | sumstandardamt | planqty"
            + " | planamt | standardqty | standardamt | actualqty | actualamt | planqtydiff | planamtdiff | standardqtydiff"
            + " | standardamtdiff | planstandardqtydiff | planstandardamtdiff\n";

    private static String run(String... lines) throws Exception {
        Path data = Path.of(ProExecutionCostAnalRptTest.class.getResource("/sca_proexecostanalrpt.json").toURI());
        List<String> script = new ArrayList<>(Arrays.asList("open sca_proexecostanalrpt", "set currency 1",
                "set startdate 2026-03-01", "set enddate 2026-04-01"));
        script.addAll(Arrays.asList(lines));
        return ReportRunner.run(data, script);
    }

    @Test
    public void queryGivesSumRowFirstThenDetailsAndHidesColumnsByTheShowFlags() throws Exception {
        String out = run("set org 101", "set costaccount 12", "query",
                "set showplancost false", "set showstandardcost false", "set showbulk false", "query");
        // CO1: 10 ordered, 8 in stock, 10 completed; CO2: all 5 in stock; CO3 is booked on the end date and left out;
        // CO5 has no plan, standard or actual cost and gets no row. Motor's standard is the one in force (steel 20, fitter 15
        // a unit: 350 = 35 x 10, 280 = 35 x 8); its expired standard (steel 40) and its total row (35) count nowhere.
        assertTrue(out, out.contains("  rows (5): " + ALL
                + "    CO1 | MO1 | Motor | T1 |  |  |  |  | pcs |  |  | 200.00 |  | 350.0000 |  | 160.00 |  | 280.0000 |  | 312.00 |  | 152.00 |  | 32.0000 |  | -120.0000\n"
                + "    CO1 | MO1 | Motor | T1 | Labour | Hours | Fitter | R1 | h | 否 | 0.00 | 0.00 | 5.0000 | 150.0000 | 0.00 | 0.00 | 4.0000 | 120.0000 | 4.80 | 144.00 | 4.80 | 144.00 | 0.8000 | 24.0000 | -4.0000 | -120.0000\n"
                + "    CO1 | MO1 | Motor | T1 | Material | Raw | Steel | M1 | kg | 是 | 20.00 | 200.00 | 20.0000 | 200.0000 | 16.00 | 160.00 | 16.0000 | 160.0000 | 16.80 | 168.00 | 0.80 | 8.00 | 0.8000 | 8.0000 | 0.0000 | 0.0000\n"
                + "    CO2 | MO2 | Pump | T2 |  |  |  |  | pcs |  |  | 30.00 |  | 30.0000 |  | 30.00 |  | 30.0000 |  | 33.00 |  | 3.00 |  | 3.0000 |  | 0.0000\n"
                + "    CO2 | MO2 | Pump | T2 | Material | Raw | Resin | M2 | kg | 否 | 10.00 | 30.00 | 10.0000 | 30.0000 | 10.00 | 30.00 | 10.0000 | 30.0000 | 11.00 | 33.00 | 1.00 | 3.00 | 1.0000 | 3.0000 | 0.0000 | 0.0000\n"));
        // Plan, standard and bulk off: their columns hidden, the bulk material's row left out.
        String second = out.substring(out.lastIndexOf("> query"));
        assertTrue(second, second.contains("isbulk 大宗物料 (hidden)") && second.contains("sumplanamt 计划金额 (hidden)")
                && second.contains("standardamt 标准金额 (hidden)") && second.contains("planstandardamtdiff 计划与标准金额差异 (hidden)")
                && second.contains("actualamt 实际金额, planqtydiff"));
        assertTrue(second, second.contains("  rows (4): " + HEAD + " | actualqty | actualamt\n"
                + "    CO1 | MO1 | Motor | T1 |  |  |  |  | pcs |  | 312.00\n"
                + "    CO1 | MO1 | Motor | T1 | Labour | Hours | Fitter | R1 | h | 4.80 | 144.00\n"
                + "    CO2 | MO2 | Pump | T2 |  |  |  |  | pcs |  | 33.00\n"
                + "    CO2 | MO2 | Pump | T2 | Material | Raw | Resin | M2 | kg | 11.00 | 33.00\n"));
    }

    @Test
    public void queryWithoutOrgIsRefused() throws Exception {
        String out = run("set costaccount 12", "query");
        assertTrue(out, out.endsWith("> query\n  tip: 请选择核算组织。\n"));
        assertFalse(out, out.contains("rows ("));
    }

    @Test
    public void multiFactoryOrgTakesTheManufacturingOrgsStoreCostTypeAndBulkFlag() throws Exception {
        // Org 100 runs two factories: only the inbound into store 301 of factory 201 counts (6 of 10), the standard is
        // the cost type of that store (22.00 a unit, not the org's 30.00), the bulk flag is factory 201's.
        String out = run("set org 100", "set manuorg 201", "set costaccount 10", "query");
        assertTrue(out, out.endsWith("  rows (2): " + ALL
                + "    CO4 | MO4 | Motor |  |  |  |  |  | pcs |  |  | 200.00 |  | 220.0000 |  | 120.00 |  | 132.0000 |  | 156.00 |  | 36.00 |  | 24.0000 |  | -12.0000\n"
                + "    CO4 | MO4 | Motor |  | Material | Raw | Steel | M1 | kg | 否 | 20.00 | 200.00 | 20.0000 | 220.0000 | 12.00 | 120.00 | 12.0000 | 132.0000 | 15.00 | 156.00 | 3.00 | 36.00 | 3.0000 | 24.0000 | 0.0000 | -12.0000\n"));
    }
}
