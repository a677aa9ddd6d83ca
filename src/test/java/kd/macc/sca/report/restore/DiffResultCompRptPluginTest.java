/*
 * Drives the sca_diffresultcomprpt report form through ReportRunner with scripted commands (open,
 * set, f7, query, op) over the data in sca_diffresultcomprpt.json, and checks the transcript that
 * comes back as text. Each test hands its commands to run in order. The asserts expect each
 * command echoed after "> ", with its effects as indented lines below it: field values, lookup
 * lists, tips, errors, log lines and a rows block with a header and pipe-separated cells. Asserts
 * match prefixes, suffixes or substrings, and several cut the transcript at a "> query" echo so
 * that a check covers only one query's output.
 */
package kd.macc.sca.report.restore;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;

import org.junit.Test;

import kd.bos.mvc.report.ReportRunner;

/** The difference result comparison report run through the host as the runner drives it. */
public class DiffResultCompRptPluginTest {

    /**
     * Opening parameter that presets org 100, book 10, currency 1 and the periods 202602 to
     * 202603; appended to the open command, the first test expects it to move startperiod back
     * from the default 202603 and to return rows without any query command.
     */
    static final String HP_PARAM = "hpParam={\"orgIds\":[100],\"costaccountIds\":[10],\"currency\":1,"
            + "\"startperiod\":202602,\"endperiod\":202603}";

    /**
     * Resolves the data file from the test classpath; if it is missing, getResource gives null and
     * the toURI call throws a NullPointerException before the runner starts.
     */
    static String run(String... lines) throws Exception {
        Path data = Path.of(DiffResultCompRptPluginTest.class.getResource("/sca_diffresultcomprpt.json").toURI());
        return ReportRunner.run(data, Arrays.asList(lines));
    }

    @Test
    public void openDefaultsPrunesTheGridAndOpensByHpParamWithAQuery() throws Exception {
        // With no parameter the defaults are org 100, book 10, currency 1 and 202603 for both
        // periods; startsWith requires these lines straight after the echoed command, in this
        // order.
        String out = run("open sca_diffresultcomprpt");
        assertTrue(out, out.startsWith("> open sca_diffresultcomprpt\n  org = 100 A100 Org A\n  costaccount = 10 CA10 Book A\n"
                + "  currency = 1 CNY Yuan\n  startperiod = 202603 202603 2026-03\n  endperiod = 202603 202603 2026-03\n"));
        assertTrue(out, out.contains("  commonfs: costobject.number, product.number, material.number, element.number,"
                + " subelement.number\n"));
        // Both checks need the whole line including its newline, so an added or reordered entry
        // fails them.
        assertTrue(out, out.contains("  disabled: materialgrpstd, materials, mulmaterialgroup\n"));

        // Same form opened with HP_PARAM: a rows block of six lines appears though no query
        // command is given.
        out = run("open sca_diffresultcomprpt " + HP_PARAM);
        assertTrue(out, out.contains("  rows (6): period | costobject | costobjectnum | startqty |"));
        // The 2026-02 row of CO1 has zeros in the start columns and 10.00 in the seventh value,
        // the completion quantity that later adds into the total row.
        assertTrue(out, out.contains("    202602 | 31 | CO1 | 0.00 | 0.0000 | 0.00 | 0.00 | 0.00 | 0.00 | 10.00 |"));
        assertTrue(out, out.contains("  startperiod = 202602 202602 2026-02\n  endperiod = 202603 202603 2026-03\n"));
        // Opening with the parameter also writes a query log entry carrying the success message.
        assertTrue(out, out.contains("  log: sca_diffresultcomprpt 查询: 查询成功\n"));
    }

    @Test
    public void lookupsAreNarrowedAndNeedTheOrg() throws Exception {
        // Each f7 prints the lookup's form, its row count, any filter in braces, and its rows.
        // Clearing the org before the last f7 tests that the book lookup needs an org.
        String out = run("open sca_diffresultcomprpt", "f7 org", "f7 costaccount", "set fbizstatus B", "f7 fcostobject",
                "set org null", "f7 costaccount");
        // org B lacks the permission item; the USD book has no itemised reduction; CO1 has status A
        assertTrue(out, out.contains("> f7 org\n  list bos_org (1) {isIncludeAllSub=true}\n    100 A100 Org A\n"));
        assertTrue(out, out.contains("> f7 costaccount\n  list cal_bd_costaccount (1)\n    10 CA10 Book A\n"));
        // The list is filtered by the status B set one step before, so it holds 32 alone.
        assertTrue(out, out.contains("> f7 fcostobject\n  list cad_costobject (1)\n    32 CO2 Pump lot\n"));
        // endsWith makes this the final output: with no org, the book lookup shows the tip asking
        // for the org first and is cancelled instead of listing books.
        assertTrue(out, out.endsWith("> f7 costaccount\n  tip: 请先选择核算组织。\n  f7 costaccount cancelled\n"));
    }

    @Test
    public void cascadesClearAndDefaultTheDependentFields() throws Exception {
        // Each set is followed by the fields it changed, so the asserts can tie a cascade to the
        // command that caused it.
        String out = run("open sca_diffresultcomprpt", "set fcostobject 31", "set fbizstatus A", "set org 101",
                "set endperiod 202512", "set showkeycols costobject", "set viewtotal true", "set difftypes P");
        // Setting the status to A clears the cost object 31 picked just before.
        assertTrue(out, out.contains("> set fbizstatus A\n  fcostobject = (empty)\n"));
        // Switching to org 101 replaces book 10 with that org's book 12.
        assertTrue(out, out.contains("> set org 101\n  org = 101 A101 Org B\n  costaccount = 12 CA12 Book B\n"));
        // An end period of 202512, earlier than the default start 202603, pulls the start period
        // down to 202512.
        assertTrue(out, out.contains("> set endperiod 202512\n  startperiod = 202512 202512 2025-12\n"));
        // Only costobject is set, yet the echoed value gains period and a trailing comma.
        assertTrue(out, out.contains("  showkeycols = costobject,period,\n  viewtotal = true\n"));
        // lastIndexOf keeps the transcript from the last showqtycols echo onward; after set
        // difftypes P, the last command, that part must hold currdiffqty and no madediff.
        String qtyCols = out.substring(out.lastIndexOf("showqtycols = "));
        assertTrue(out, qtyCols.contains("currdiffqty") && !qtyCols.contains("madediff"));
    }

    @Test
    public void rowsCarryCostObjectQuantitiesUnitPricesSubtotalsAndYearTotals() throws Exception {
        // In the CO1 row of 2026-03 each unit price times its completion quantity gives the amount
        // beside it: 5 × 130.0000 = 650.00, 5 × 133.2000 = 666.00, 6 × 130.0000 = 780.00, and
        // 800.30 / 6 rounds to 133.3833.
        String out = run("open sca_diffresultcomprpt " + HP_PARAM);
        // CO1: amounts of its two lines over its own completion quantities; 2026-03 subtotal of CO1 and CO2; total
        assertTrue(out, out.contains("    202603 | 31 | CO1 | 2.00 | 4.5000 | 9.00 | 4.00 | 5.00 | 9.00 | 5.00 | 130.0000"
                + " | 650.00 | 133.2000 | 666.00 | 5.00 | 11.00 | 16.00 | 6.00 | 130.0000 | 780.00 | 133.3833 | 800.30 |"));
        // Subtotal row of 2026-03, with empty cost object cells, completing 14.00 at 97.8571.
        assertTrue(out, out.contains("    202603 |  |  | 2.00 | 4.5000 | 9.00 | 4.00 | 5.00 | 9.00 | 14.00 | 97.8571 |"));
        // Grand total row, with the period empty too: its 24.00 completed is the 10.00 of 2026-02
        // plus the 14.00 of the 2026-03 subtotal.
        assertTrue(out, out.contains("     |  |  | 2.00 | 4.5000 | 9.00 | 4.00 | 5.00 | 9.00 | 24.00 | 111.2500 |"));

        // year to date of 2026-03: completed 8 + 6, 1040.00 + 780.00 (2025-12 and the USD book left out)
        out = run("open sca_diffresultcomprpt", "set viewtotal true", "query");
        // With viewtotal on, the header gains the year-to-date completion group, whose quantity
        // and unit price columns are named totalqty and totalprice.
        assertTrue(out, out.contains("[totaldiff 本年累计完工: totalqty 数量, totalprice 单价,"));
        // Year-to-date cells: 14.00 at 130.0000 gives 1820.00, 1876.30 / 14 rounds to 134.0214,
        // and each trio of differences adds up, 7.20 + 13.10 = 20.30 and 23.20 + 33.10 = 56.30.
        assertTrue(out, out.contains(" | 800.30 | 7.20 | 13.10 | 20.30 | 14.00 | 130.0000 | 1820.00 | 134.0214 | 1876.30"
                + " | 23.20 | 33.10 | 56.30 | 1.00 |"));
        // by product: a line without unit whose product has no base unit keeps an empty unit
        out = run("open sca_diffresultcomprpt", "set showkeycols costobject,period,product,material", "query");
        assertTrue(out, out.contains("    202603 | 31 | CO1 | 2001 | P1 | 0 |  |  | 0.00 | 0.0000 | 3.00 |"));
        // with no completion column shown, the year adds no rows of its other periods
        out = run("open sca_diffresultcomprpt", "set viewtotal true", "set showqtycols startqty,startamt", "query");
        // rows (4), with a header that stops at startqty, shows that the year total added neither
        // rows nor year columns.
        assertTrue(out, out.contains("  rows (4): period | costobject | costobjectnum | startqty\n    202603 | 31 | CO1 | 2.00\n"));

        // by material, types P and K: the lines' own quantities and prices, the labour line without unit or quantity,
        // the fee difference in the actual amount (100.00 + 1.00 + 1.00 + 3.00) and in the sum rows
        out = run("open sca_diffresultcomprpt", "set startperiod 202512", "set difftypes P,K",
                "set showkeycols costobject,period,material", "query");
        // M1 line of CO1 in 2026-03: 20.00 × 0.3000 = 6.00 and 50.00 × 10.0000 = 500.00.
        assertTrue(out, out.contains("    202603 | 31 | CO1 | 1001 | M1 | 1 | 20.00 | 0.3000 | 6.00 | 4.00 |  | 6.00"
                + " | 50.00 | 10.0000 | 500.00 | 10.2000 |"));
        assertTrue(out, out.contains("    202603 | 31 | CO1 | 0 |  |  | 0.00 | 0.0000 | 3.00 |"));
        // The 2025-12 row is listed because startperiod is now 202512; 10.00 × 10.0000 = 100.00
        // and 10.00 × 10.5000 = 105.00.
        assertTrue(out, out.contains("    202512 | 31 | CO1 | 1001 | M1 | 1 | 0.00 | 0.0000 | 0.00 | 0.00 |  | 0.00"
                + " | 10.00 | 10.0000 | 100.00 | 10.5000 | 105.00 | 1.00 | 3.00 | 5.00 |"));
        // Total row with every key cell empty: 20.00 × 0.4500 = 9.00, 250.00 × 11.0800 = 2770.00
        // and 250.00 × 11.3224 = 2830.60.
        assertTrue(out, out.contains("     |  |  |  |  |  | 20.00 | 0.4500 | 9.00 | 4.00 | 0 | 9.00"
                + " | 250.00 | 11.0800 | 2770.00 | 11.3224 | 2830.60 | 17.00 | 3.00 | 60.60 |"));
    }

    @Test
    public void groupsByTheShownKeysOnlyAndMergesSameKeys() throws Exception {
        // by cost center: cost objects and periods summed away
        String out = run("open sca_diffresultcomprpt", "set showkeycols costcenter", "query");
        // The header starts with the cost center keys, so cost object and period are not columns
        // at all.
        assertTrue(out, out.contains("  rows (4): costcenter | costcenternum | startqty |"));
        // CC2 row: 9.00 × 80.0000 = 720.00.
        assertTrue(out, out.contains("    22 | CC2 | 0.00 | 0.0000 | 0.00 | 0.00 | 0.00 | 0.00 | 9.00 | 80.0000 | 720.00 |"));

        // only type P; the elements of one cost object show its period and number once; a picked cost object
        out = run("open sca_diffresultcomprpt", "set difftypes P", "set showkeycols costobject,period,element",
                "set mergesame true", "query", "set fcostobject 32", "query");
        // Cutting off the opening output means madediff must be absent from both query results and
        // from the commands between them.
        assertFalse(out, out.substring(out.indexOf("> query")).contains("madediff"));
        assertTrue(out, out.contains("    202603 | 31 | CO1 | 41 | E1 | 2.00 | 3.0000 | 6.00 | 4.00 | 6.00 | 5.00 |"));
        // The leading newline ties the blank period and number cells to the start of the E2 row,
        // the second element of CO1.
        assertTrue(out, out.contains("\n     |  |  | 42 | E2 | 2.00 | 1.5000 | 3.00 | 0.00 | 3.00 | 5.00 | 30.0000 |"));
        // Output of the last query, run after cost object 32 is picked: three rows, all of CO2.
        String last = out.substring(out.lastIndexOf("> query"));
        assertTrue(out, last.contains("  rows (3): ") && last.contains("    202603 | 32 | CO2 | 41 | E1 | 0.00 |"));
        assertFalse(out, last.contains("CO1"));
    }

    @Test
    public void pickedGroupsNarrowTheRowsToTheirClassifiedMaterials() throws Exception {
        // G1 holds M1; the parent G holds M1 and M3 through G1 and G2; under the second standard K holds M3; the
        // unclassified labour lines show only with no group picked
        String[] queries = run("open sca_diffresultcomprpt", "set showkeycols materialgroup", "query",
                "set mulmaterialgroup 61", "query", "set mulmaterialgroup 60", "query", "set materialgrpstd 2",
                "set mulmaterialgroup 70", "query").split("> query\n");
        // Splitting on the query echo leaves the opening output at index 0, so entries 1 to 4 are
        // the results with no group, group 61, group 60, and group 70 under standard 2. With no
        // group, the five rows include one with blank group cells: 2.00 × 1.5000 = 3.00.
        assertTrue(queries[1], queries[1].contains("  rows (5): ") && queries[1].contains("\n     |  | 2.00 | 1.5000 | 3.00 |"));
        // Group 61 gives three rows; the blank-keyed row shows 5.00 × 100.0000 = 500.00.
        assertTrue(queries[2], queries[2].contains("  rows (3): ") && queries[2].contains("    61 | G1 | 2.00 |")
                && queries[2].contains("\n     |  | 2.00 | 3.0000 | 6.00 | 4.00 | 2.00 | 6.00 | 5.00 | 100.0000 | 500.00 |"));
        // The parent 60 lists G2 as its own row with zero start quantity; in its total, 1220.00 /
        // 14.00 rounds to 87.1429.
        assertTrue(queries[3], queries[3].contains("  rows (4): ") && queries[3].contains("    62 | G2 | 0.00 |")
                && queries[3].contains("\n     |  | 2.00 | 3.0000 | 6.00 | 4.00 | 2.00 | 6.00 | 14.00 | 87.1429 | 1220.00 |"));
        // Under standard 2, group 70 brings back G2, and the blank-keyed row shows 9.00 × 80.0000
        // = 720.00.
        assertTrue(queries[4], queries[4].contains("  rows (3): ") && queries[4].contains("    62 | G2 | 0.00 |")
                && queries[4].contains("\n     |  | 0.00 | 0.0000 | 0.00 | 0.00 | 0.00 | 0.00 | 9.00 | 80.0000 | 720.00 |"));
    }

    @Test
    public void refusesMissingFieldsAndSummaryKeys() throws Exception {
        // Currency is cleared, queried and restored; then the summary keys are cleared and
        // queried.
        String out = run("open sca_diffresultcomprpt", "set currency null", "query", "set currency 1",
                "set showkeycols null", "query");
        // The required-field tip is the whole output of that query, since the next echo follows it
        // at once.
        assertTrue(out, out.contains("> query\n  tip: 有必填内容未填写。\n> set currency 1"));
        assertTrue(out, out.endsWith("> query\n  tip: 请选择汇总依据。\n"));
        // No rows block appears anywhere in this run, not even on open.
        assertFalse(out, out.contains("rows ("));
    }

    @Test
    public void exportNeedsThePermissionItemOnTheFirstOrg() throws Exception {
        // Exports first with the default org 100, then again after switching to org 101.
        String out = run("open sca_diffresultcomprpt", "op exportexcel", "set org 101", "op exportexcel");
        assertTrue(out, out.contains("> op exportexcel\n  op exportexcel allowed\n"));
        // On org 101 the export ends with the no-query-permission error and is cancelled, as the
        // last output.
        assertTrue(out, out.endsWith("> op exportexcel\n  error: 无“查询”权限，请联系管理员。\n  op exportexcel cancelled\n"));
    }
}
