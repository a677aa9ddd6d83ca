/*
 * Runs the unabsorbed cost report the way a user would, by feeding ReportRunner a command script
 * against a JSON fixture and checking its printed output. run always opens the form and fixes the
 * visible columns first, then appends the caller's commands and a final query. rows cuts the
 * output down to the row block of that last query. The tests cover material-type rows at group
 * level one, level two within a chosen group, rows per cost object, and a refused query.
 */
package kd.macc.sca.report.clac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import kd.bos.mvc.report.ReportRunner;

/** The unabsorbed cost calculation query, run through the host and the report engine as a user runs it. */
public class UnabSorbCalcRptTest {

    private static String run(String... lines) throws Exception {
        Path data = Path.of(UnabSorbCalcRptTest.class.getResource("/sca_unabsorbcalcrpt.json").toURI());
        // The set commands follow the open and fix which key and quantity columns print, which in
        // turn fixes the header the tests expect.
        List<String> script = new ArrayList<>(Arrays.asList("open sca_unabsorbcalcrpt",
                "set showkeycols periodname,costcentername,costobjectnumber,materialgroupnumber,mfgsubelementname,mfgmodelnum",
                "set showqtycols mfgpdcurrqty,mfgpdcurramt"));
        script.addAll(Arrays.asList(lines));
        // The query always comes last, so rows() can locate its output.
        script.add("query");
        return ReportRunner.run(data, script);
    }

    /** The rows of the last query, one line each. */
    private static String rows(String out) {
        // lastIndexOf picks the final query, and indexOf then finds its rows line. If that query
        // printed no rows, indexOf returns -1 and substring throws.
        return out.substring(out.indexOf("  rows", out.lastIndexOf("> query\n")));
    }

    @Test
    public void materialTypesAtGroupLevelOneWithSubtotalsCostCenterPeriodAndTotalRows() throws Exception {
        // Per cost center the expected order is: group subtotals (小计), detail rows, the cost
        // center total, the period total, and finally the grand total. Assembly's total is 16 + 50
        // = 66, and the grand total is 66 + 20 = 86 with quantity 6 + 4 = 10. Detail rows print
        // one blank in costobjectnumber, while subtotal rows print none.
        String expected = "  rows (11): periodname | costcentername | costobjectnumber | materialgroupnumber | mfgsubelementname"
                + " | mfgmodelnum | mfgpdcurrqty | mfgpdcurramt\n"
                + "    2026-01 | Assembly |  | 01 | 小计 |  | 5 | 16.00\n"
                + "    2026-01 | Assembly |  | 02 | 小计 |  | 1 | 50.00\n"
                + "    2026-01 | Assembly |   | 01 | Raw material |  | 5 | 16.00\n"
                + "    2026-01 | Assembly |   | 02 | Raw material |  | 1 | 50.00\n"
                + "    2026-01 | Assembly合计 |  |  |  |  | 6 | 66.00\n"
                + "    2026-01合计 |  |  |  |  |  | 6 | 66.00\n"
                + "    2026-02 | Machining |  | 01 | 小计 |  | 4 | 20.00\n"
                + "    2026-02 | Machining |   | 01 | Raw material |  | 4 | 20.00\n"
                + "    2026-02 | Machining合计 |  |  |  |  | 4 | 20.00\n"
                + "    2026-02合计 |  |  |  |  |  | 4 | 20.00\n"
                + "    合计 |  |  |  |  |  | 10 | 86.00\n";
        assertEquals(expected, rows(run("set org 100")));
    }

    @Test
    public void levelTwoWithinAGroupKeepsItsSubgroupsAndDropsOtherMaterials() throws Exception {
        // Level 2 limited to group 11.
        String out = rows(run("set org 100", "set level 2", "set materialgroup 11"));
        assertTrue(out, out.startsWith("  rows (11)"));
        // Group 11's subgroups 0101 and 0102 appear in place of 01.
        assertTrue(out, out.contains("    2026-01 | Assembly |  | 0101 | 小计 |  | 2 | 10.00\n"
                + "    2026-01 | Assembly |  | 0102 | 小计 |  | 3 | 6.00\n"
                + "    2026-01 | Assembly |   | 0101 | Raw material |  | 2 | 10.00\n"));
        // The total of 36.00 is the first test's 86.00 minus group 02's 50.00, and the quantity of
        // 9 is 10 minus 1.
        assertTrue(out, out.endsWith("    合计 |  |  |  |  |  | 9 | 36.00\n"));
    }

    @Test
    public void byCostObjectGivesTheResultRowsInCostObjectOrderWithTheProductsModelNumber() throws Exception {
        // Turning off material-type-only mode gives rows per cost object, each carrying its
        // product's model number.
        String out = rows(run("set org 100", "set onlymaterialtype false"));
        // CO-001's 6 + 50 and CO-002's 10 together make Assembly's 66.
        assertTrue(out, out.contains("    2026-01 | Assembly | CO-001 | 01 |  | MA-1 | 3 | 6.00\n"
                + "    2026-01 | Assembly | CO-001 | 02 |  | MA-1 | 1 | 50.00\n"
                + "    2026-01 | Assembly | CO-001 | 01 | Raw material | MA-1 | 3 | 6.00\n"
                + "    2026-01 | Assembly | CO-001 | 02 | Raw material | MA-1 | 1 | 50.00\n"
                + "    2026-01 | Assembly | CO-002 | 01 |  | PA-1 | 2 | 10.00\n"
                + "    2026-01 | Assembly | CO-002 | 01 | Raw material | PA-1 | 2 | 10.00\n"
                + "    2026-01 | Assembly合计 |  |  |  |  | 6 | 66.00\n"));
        assertTrue(out, out.endsWith("    合计 |  |  |  |  |  | 10 | 86.00\n"));
    }

    @Test
    public void queryWithoutOrgIsRefused() throws Exception {
        // With no extra commands, the script still opens, sets the columns and queries. The query
        // stops at the org tip and prints no rows, so rows() is not used here.
        String out = run();
        assertTrue(out, out.endsWith("> query\n  tip: 请选择核算组织。\n"));
    }
}
