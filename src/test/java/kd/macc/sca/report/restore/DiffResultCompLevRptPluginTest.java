/*
 * Exercises the difference result comparison by level report with the run helper and HP_PARAM of
 * DiffResultCompRptPluginTest, so it shares that test's data set. The tests check the defaults on
 * open, lookups, the cascades between fields, and the total and subtotal rows with and without
 * next-level differences. They also check how the chosen difference types shape actual amounts and
 * prices, group filtering, refusals for missing fields and export permission on the first org.
 */
package kd.macc.sca.report.restore;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The difference result comparison by level run through the host as the runner drives it. */
public class DiffResultCompLevRptPluginTest {

    private static final String OPEN = "open sca_diffresultcomplevrpt";

    private static String run(String... lines) throws Exception {
        return DiffResultCompRptPluginTest.run(lines);
    }

    @Test
    public void openDefaultsAndHpParamKeepsStartBeforeEnd() throws Exception {
        String out = run(OPEN);
        // startsWith shows the org and cost account are the first values printed after the open.
        assertTrue(out, out.startsWith("> " + OPEN + "\n  org = 100 A100 Org A\n  costaccount = 10 CA10 Book A\n"));
        assertTrue(out, out.contains("  commonfs: costobject.number, product.number, material.number,"));

        out = run(OPEN + " " + DiffResultCompRptPluginTest.HP_PARAM);
        // The link parameters put start period 202602 before end period 202603.
        assertTrue(out, out.contains("  startperiod = 202602 202602 2026-02\n  endperiod = 202603 202603 2026-03\n"));
        assertTrue(out, out.contains("  rows (3): ") && out.contains("  log: sca_diffresultcomplevrpt 查询: 查询成功\n"));
    }

    @Test
    public void lookupsAreNarrowedAndNeedTheOrg() throws Exception {
        String out = run(OPEN, "f7 org", "f7 costaccount", "set org null", "f7 startperiod");
        // The org lookup is asked to include all sub-orgs.
        assertTrue(out, out.contains("> f7 org\n  list bos_org (1) {isIncludeAllSub=true}\n    100 A100 Org A\n"));
        assertTrue(out, out.contains("> f7 costaccount\n  list cal_bd_costaccount (1)\n    10 CA10 Book A\n"));
        assertTrue(out, out.endsWith("  tip: 请先选择核算组织。\n  f7 startperiod cancelled\n"));
    }

    @Test
    public void cascadesClearAndDefaultTheDependentFields() throws Exception {
        String out = run(OPEN, "set fcostobject 31", "set fbizstatus B", "set startperiod 202604",
                "set showkeycols costobject", "set viewtotal true");
        // Changing the business status empties the chosen cost object.
        assertTrue(out, out.contains("> set fbizstatus B\n  fcostobject = (empty)\n"));
        // A start period after the end pulls the end period along to 202604.
        assertTrue(out, out.contains("  startperiod = 202604 202604 2026-04\n  endperiod = 202604 202604 2026-04\n"));
        // Choosing costobject as the only summary key still gets period appended.
        assertTrue(out, out.contains("  showkeycols = costobject,period,\n  viewtotal = true\n"));
    }

    @Test
    public void keepsTotalAndSubtotalRowsAndAddsNextLevelDifferencesWhenAsked() throws Exception {
        // Total row figures that stay the same whether or not next-level differences are added.
        String total = "     |  |  | 2.00 | 4.5000 | 9.00 | 4.00 | 5.00 | 24.00 | 111.2500 | 2670.00 | 113.5667 | 2725.60 |";
        String out = run(OPEN + " " + DiffResultCompRptPluginTest.HP_PARAM, "set displaynleveldiff true", "query");
        // Splits the transcript at the toggle: before it lies the query run on open, from the
        // explicit query on lies the query with the toggle on.
        String off = out.substring(0, out.indexOf("> set displaynleveldiff"));
        String on = out.substring(out.indexOf("> query"));
        // off: the 2026-02 subtotal's differences negated, its actual amount their sum
        assertTrue(off, off.contains(total));
        // With the toggle off, the 2026-02 subtotal shows its differences negated, -20.00 + -25.00
        // = -45.00.
        assertTrue(off, off.contains("    202602 |  |  | 0 | 0.0000 | 0.00 | 0.00 | 0.00 | 0 | 0.0000 | 0 | 0.0000 | -45.00 | -20.00 | -25.00 |"));
        // on: the subtotal's own difference 45.00 (actual minus standard) goes into the quantity difference
        assertTrue(on, on.contains(total) && on.contains("  rows (3): "));
        // With the toggle on, 45.00 goes into the quantity difference: -45.00 + 45.00 = 0.00 and
        // -20.00 + 45.00 = 25.00.
        assertTrue(on, on.contains("    202602 |  |  | 0 | 0.0000 | 0.00 | 0.00 | 0.00 | 0 | 0.0000 | 0 | 0.0000 | 0.00 | 25.00 | -25.00 |"));
        // No cost object line for CO1 may appear once the toggle is on.
        assertFalse(on, on.contains("| 31 | CO1 |"));
    }

    @Test
    public void actualAmountsAndPricesFollowTheChosenDifferenceTypes() throws Exception {
        // type P only: the total row's actual price from its actual amount without the made difference (2686.00 / 24)
        String out = run(OPEN + " " + DiffResultCompRptPluginTest.HP_PARAM, "set difftypes P", "query");
        // Type P alone: 2686.00 / 24 = 111.9167 for the actual price, against 2670.00 / 24 =
        // 111.2500 for the standard.
        assertTrue(out, out.contains("     |  |  | 2.00 | 2.0000 | 4.00 | 4.00 | 24.00 | 111.2500 | 2670.00 | 111.9167 | 2686.00 |"));
        // types P and K by material, with a labour line without unit: the fee difference 3.00 of 2025-12 in the
        // total row and, negated, in that period's row
        out = run(OPEN, "set startperiod 202512", "set difftypes P,K", "set showkeycols costobject,period,material", "query");
        assertTrue(out, out.contains("     |  |  |  |  |  | 20.00 | 0.2000 | 4.00 | 4.00 | 0 | 250.00 | 11.0800 | 2770.00 | 11.1600"
                + " | 2790.00 | 17.00 | 3.00 |"));
        // The 2025-12 row's total difference is -1.00 + -3.00 = -4.00.
        assertTrue(out, out.contains("    202512 |  |  |  |  |  | 0 | 0.0000 | 0.00 | 0.00 | 0 | 0 | 0.0000 | 0 | 0.0000 | -4.00"
                + " | -1.00 | -3.00 |"));
    }

    @Test
    public void pickedGroupsNarrowTheRowsToTheirClassifiedMaterials() throws Exception {
        // no group: all lines (1370.00 put in); G1: M1 (500.00); the parent G: M1 and M3 (1220.00); K of the second
        // standard: M3 (720.00)
        String[] queries = run(OPEN, "set showkeycols materialgroup", "query", "set mulmaterialgroup 61", "query",
                "set mulmaterialgroup 60", "query", "set materialgrpstd 2", "set mulmaterialgroup 70", "query").split("> query\n");
        // Input quantity, price and amount per query: 1370.00 / 19 = 72.1053, 500.00 / 5 =
        // 100.0000, 1220.00 / 14 = 87.1429, 720.00 / 9 = 80.0000.
        String[] inputs = {"19.00 | 72.1053 | 1370.00", "5.00 | 100.0000 | 500.00", "14.00 | 87.1429 | 1220.00", "9.00 | 80.0000 | 720.00"};
        for (int i = 0; i < inputs.length; i++) {
            // Index i + 1 is used because piece 0 is the transcript before the first query.
            assertTrue(queries[i + 1], queries[i + 1].contains("  rows (1): ") && queries[i + 1].contains(" | 0.00 | " + inputs[i] + " | "));
        }
    }

    @Test
    public void refusesMissingFieldsAndSummaryKeys() throws Exception {
        // Missing cost account, then missing summary keys, each refuse the query.
        String out = run(OPEN, "set costaccount null", "query", "set costaccount 10", "set showkeycols null", "query");
        assertTrue(out, out.contains("> query\n  tip: 有必填内容未填写。\n"));
        assertTrue(out, out.endsWith("> query\n  tip: 请选择汇总依据。\n"));
        // Neither refused query may print rows.
        assertFalse(out, out.contains("rows ("));
    }

    @Test
    public void exportNeedsThePermissionItemOnTheFirstOrg() throws Exception {
        // Export is allowed on org 100, but the synchronous export is refused once org 101 is
        // first.
        String out = run(OPEN, "op exportexcel", "set org 101", "op syncexportexcel");
        assertTrue(out, out.contains("> op exportexcel\n  op exportexcel allowed\n"));
        assertTrue(out, out.endsWith("  error: 无“查询”权限，请联系管理员。\n  op syncexportexcel cancelled\n"));
    }
}
