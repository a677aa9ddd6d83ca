/*
 * Drives the cost reduction by item report through ReportRunner, which plays scripted commands
 * (open, set, show, f7, query, op) against the JSON data set on the test classpath and returns the
 * whole transcript as text. Each test asserts on fragments of that transcript. Echoed commands
 * start with "> " and field values, tips, lists, rows and log entries are indented two spaces.
 * Every test begins a fresh run with "open", so nothing carries between tests, but within one run
 * each command sees the fields left by the ones before it. The static run and count helpers are
 * package-visible so the level report test can import them.
 */
package kd.macc.sca.report.reduction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;

import org.junit.Test;

import kd.bos.mvc.report.ReportRunner;

/** The cost reduction by item report, run through the host as the runner drives it. */
public class CostReductionItemReportTest {

    /**
     * Resolves the data resource through a URI before making a Path, so the location works even
     * when it holds escaped characters; a missing resource makes getResource return null and the
     * call fails before the runner starts.
     */
    static String run(String... lines) throws Exception {
        Path data = Path.of(CostReductionItemReportTest.class.getResource("/sca_costreditemrpt.json").toURI());
        return ReportRunner.run(data, Arrays.asList(lines));
    }

    static int count(String text, String part) {
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count is always
        // occurrences plus one: "aXbX" split on "X" gives a, b and an empty string, so 3 - 1 = 2;
        // Pattern.quote keeps characters such as ":" or "." literal.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void openDefaultsOrgBookCurrencyAndPeriodAndOpenedByLinkQueriesOnce() throws Exception {
        // A plain open with no parameters must show the defaulted org, book, period and currency,
        // with these four lines in this order.
        String out = run("open sca_costreditemrpt");
        assertTrue(out, out.contains("  mulorg = 100 A Org A\n  mulcostaccount = 10 CA10 Book 10\n"
                + "  mulperiod = 202603 202603\n  qcurrency = 1 CNY\n"));
        assertTrue(out, out.contains("  hidden: mulprdorg, mulstorageorgunit, viewpurcost, viewtransincost\n"));

        // The hpParam JSON opens the report as a link does, so its period 202602 replaces the
        // default 202603 and material 2001 fills mulproduct.
        out = run("open sca_costreditemrpt hpParam={\"orgId\":100,\"costaccountId\":10,\"periodId\":202602,"
                + "\"currency\":1,\"materials\":[2001]}");
        // Five rows shows the query ran on open: P1's three item rows for 202602, that period's
        // sum row and the grand total.
        assertTrue(out, out.contains("  rows (5): "));
        assertTrue(out, out.contains("  mulperiod = 202602 202602\n  qcurrency = 1 CNY\n  mulproduct = 2001 P1 Motor\n"));
        // Exactly one log line proves the linked open queried once and not twice.
        assertEquals(out, 1, count(out, "log: sca_costreditemrpt"));
    }

    @Test
    public void lookupsFollowTheBookAndAreRefusedWithoutBookOrStandard() throws Exception {
        String out = run("open sca_costreditemrpt", "f7 mulperiod", "set mulcostaccount 12", "f7 mulperiod",
                "f7 mulprdorg", "set materialgrpstd null", "f7 mulmaterial", "set mulcostaccount null", "f7 mulproduct");
        // book 10 runs from 202602 to 202603; book 12 from 202601 to the adjustment period 202613, which is left out
        assertTrue(out, out.contains("> f7 mulperiod\n  list bd_period (2)\n    202602 202602\n    202603 202603\n"));
        // Book 12 gives three periods, with no 202613 entry.
        assertTrue(out, out.contains("  list bd_period (3)\n    202601 202601\n    202602 202602\n    202603 202603\n"));
        // The factory lookup is checked after switching to book 12.
        assertTrue(out, out.contains("  list bos_org (2)\n    200 F1 Factory 1\n    201 F2 Factory 2\n"));
        // Clearing the classification standard turns the material lookup into a tip and a
        // cancelled lookup.
        assertTrue(out, out.contains("> f7 mulmaterial\n  tip: 请先选择物料分类标准。\n  f7 mulmaterial cancelled\n"));
        assertTrue(out, out.contains("> f7 mulproduct\n  tip: 请选择成本账簿。\n  f7 mulproduct cancelled\n"));
    }

    @Test
    public void bookChangeRefusesMixedCurrencyPeriodTypeOrDimensionAndFillsTheOrgs() throws Exception {
        // Books 10,11 differ in currency, 10,13 in period type and 10,12 in reduction dimension,
        // so each pair is refused before book 12 alone is accepted.
        String out = run("open sca_costreditemrpt", "set mulcostaccount 10,11", "set mulcostaccount 10,13", "show mulorg",
                "set mulcostaccount 10,12", "show mulcostaccount", "set mulcostaccount 12", "set mulprdorg 200",
                "set mulprdorg null", "set mulstorageorgunit 301", "set viewtotal true");
        assertTrue(out, out.contains("> set mulcostaccount 10,11\n  tip: 成本账簿币别不一致，请选择相同币别的成本账簿。\n"));
        assertTrue(out, out.contains("> set mulcostaccount 10,13\n  tip: 核算期间类型不一致，请选择相同核算期间类型的成本账簿。\n"));
        // a refused choice keeps the org of the kept account
        assertTrue(out, out.contains("> show mulorg\n  mulorg = 100 A Org A\n>"));
        assertTrue(out, out.contains("> set mulcostaccount 10,12\n  tip: 成本账簿的实际成本还原计算维度不一致，请重新选择。\n"));
        // After the dimension refusal, the shown book is still 10 alone.
        assertTrue(out, out.contains("> show mulcostaccount\n  mulcostaccount = 10 CA10 Book 10\n"));
        // Accepting book 12 on its own moves the period to 202613, even though the period lookup
        // for that book leaves 202613 out.
        assertTrue(out, out.contains("  mulcostaccount = 12 CA12 Book 12\n  mulperiod = 202613 202613\n"));
        // Picking factory 200 fills storage org 300; after clearing it, picking storage org 301
        // fills factory 201 in the next line.
        assertTrue(out, out.contains("  mulprdorg = 200 F1 Factory 1\n  mulstorageorgunit = 300 S1 Store 1\n"));
        assertTrue(out, out.contains("  mulprdorg = 201 F2 Factory 2\n  mulstorageorgunit = 301 S2 Store 2\n"));
        // Turning viewtotal on adds the year-to-date sum quantity and amount keys to showqtycols
        // in this order, with a trailing comma.
        assertTrue(out, out.contains("  showqtycols = curqty,curperqty,sumperqty,sumunitamt,sumqty,curunitamt,curprice,sumamt,curamt,sumprice,\n"));
    }

    @Test
    public void queryGivesProductItemPeriodAndTotalRowsWithUnitFiguresAndIsLogged() throws Exception {
        // Two products over two periods give the row layout checked below.
        String out = run("open sca_costreditemrpt", "set mulproduct 2001,2002", "set mulperiod 202602,202603", "query");
        // the pump's motor is reduced to its own items (its labour merged with the pump's); the zero item is left
        // out; period and total rows take their price and unit cost from their own quantity
        String rows = "    202603 | P1 | 2001 | 0 |  | 3 | Goods | 物料 | 产品级 | 2001 | P1 | 0 | 3 | 1.0000000000 | 10.00 | 55.0000 | 55.00 | 550.00\n"
                + "    202603 | P1 | 2001 | 0 |  | 3 |  | Lab | DL | 0 |  | 0 | 0 | 0.0000000000 | 0.00 | 0 | 25.00 | 250.00\n"
                + "    202603 | P1 | 2001 | 0 |  | 3 | Metals | Mat | DM | 1001 | M1 | 0 | 1 | 2.0000000000 | 20.00 | 15.0000 | 30.00 | 300.00\n"
                + "    202603 | P2 | 2002 | 0 |  | 3 | Goods | 物料 | 产品级 | 2002 | P2 | 0 | 3 | 1.0000000000 | 3.00 | 150.0000 | 150.00 | 450.00\n"
                + "    202603 | P2 | 2002 | 0 |  | 3 |  | Lab | DL | 0 |  | 0 | 0 | 0.0000000000 | 0.00 | 0 | 86.33 | 259.00\n"
                + "    202603 | P2 | 2002 | 0 |  | 3 | Metals | Mat | DM | 1001 | M1 | 0 | 1 | 3.3333333333 | 10.00 | 19.1000 | 63.67 | 191.00\n"
                + "    202603 |  | 0 | 0 |  | 0 |  |  |  | 0 |  | 0 | 0 | 0 | 13.00 | 76.9231 | 76.92 | 1000.00\n"
                + "    202602 | P1 | 2001 | 0 |  | 3 | Goods | 物料 | 产品级 | 2001 | P1 | 0 | 3 | 1.0000000000 | 8.00 | 55.0000 | 55.00 | 440.00\n"
                + "    202602 | P1 | 2001 | 0 |  | 3 |  | Lab | DL | 0 |  | 0 | 0 | 0.0000000000 | 0.00 | 0 | 25.00 | 200.00\n"
                + "    202602 | P1 | 2001 | 0 |  | 3 | Metals | Mat | DM | 1001 | M1 | 0 | 1 | 2.0000000000 | 16.00 | 15.0000 | 30.00 | 240.00\n"
                + "    202602 |  | 0 | 0 |  | 0 |  |  |  | 0 |  | 0 | 0 | 0 | 8.00 | 55.0000 | 55.00 | 440.00\n"
                + "    0 |  | 0 | 0 |  | 0 |  |  |  | 0 |  | 0 | 0 | 0 | 21.00 | 68.5714 | 68.57 | 1440.00\n"
                + "  log: sca_costreditemrpt 查询: 成本还原分项表\n";
        // Twelve rows: for 202603 P1's three items, P2's three items and a sum row make 7, for
        // 202602 P1's three and a sum row make 4, and the grand total makes 1; the newer period
        // comes first, and the 202603 sum is 10 + 3 = 13 pieces for 550.00 + 450.00 = 1000.00, so
        // 1000.00 / 13 = 76.9231 and 1440.00 / 21 = 68.5714 for the grand total.
        assertTrue(out, out.contains("  rows (12): period | materialnum | material | auxprop | modelnum | baseunit | groupname"
                + " | elementname | subelementname | submaterial | submaterialnum | submaterialauxprop | subbaseunit"
                + " | curperqty | curqty | curprice | curunitamt | curamt\n" + rows));
        // The current period columns must sit under their own group header with these captions.
        assertTrue(out, out.contains(", [curgroup 本期完工成本: curperqty 本期单位用量, curqty 本期数量, curprice 本期单价,"
                + " curunitamt 本期单位成本, curamt 本期金额]\n"));
    }

    @Test
    public void yearToDateTotalsSumTheYearAndTheToggledGroupsAreShown() throws Exception {
        // Turning on viewtotal and viewpurcost adds the purchase-cost and year-to-date column
        // groups after the current ones.
        String out = run("open sca_costreditemrpt", "set mulproduct 2001", "set viewtotal true", "set viewpurcost true", "query");
        // motor: 10 + 8 pieces, 550.00 + 440.00 so far this year
        assertTrue(out, out.contains("    202603 | P1 | 2001 | 0 |  | 3 | Goods | 物料 | 产品级 | 2001 | P1 | 0 | 3 | 1.0000000000"
                + " | 10.00 | 55.0000 | 55.00 | 550.00 | 0 | 0.00 | 0 | 0 | 0.00 | 1.0000000000 | 18.00 | 55.0000 | 55.00 | 990.00\n"));
        // The grand total's year-to-date figures are 18 pieces for 990.00, so its price is 990.00
        // / 18 = 55.0000.
        assertTrue(out, out.contains("    0 |  | 0 | 0 |  | 0 |  |  |  | 0 |  | 0 | 0 | 0 | 10.00 | 55.0000 | 55.00 | 550.00"
                + " | 0 | 0.00 | 0 | 0 | 0.00 | 0 | 18.00 | 55.0000 | 55.00 | 990.00\n"));
        assertTrue(out, out.contains(", [purgroup 本期采购成本: purperqty "));
        // viewtransincost stays off, so no transfer-in group may appear anywhere.
        assertFalse(out, out.contains("transingroup"));
    }

    @Test
    public void chosenGroupsKeepOnlyTheirItemsAndTheSumRowsAlone() throws Exception {
        // The first query filters on material type 12 alone; the second adds sum-rows-only, sums
        // on top and both periods.
        String out = run("open sca_costreditemrpt", "set mulproduct 2001,2002", "set mulmaterialtype 12", "query",
                "set onlysumrow true", "set topsumrow true", "set mulperiod 202602,202603", "query");
        // With type 12 on 202603 only, six rows remain.
        assertTrue(out, out.contains("  rows (6): "));
        assertTrue(out, out.contains("    202603 | P2 | 2002 | 0 |  | 3 |  | 物料 | 产品级 | 2002 | P2 | 0 | 3 | 1.0000000000 | 3.00 | 150.0000 | 150.00 | 450.00\n"
                + "    202603 | P2 | 2002 | 0 |  | 3 | Metals | Mat | DM | 1001 | M1 | 0 | 1 | 3.3333333333 | 10.00 | 19.1000 | 63.67 | 191.00\n"));
        // The second query keeps only the sum rows, with the grand total first because topsumrow
        // is on.
        assertTrue(out, out.contains("  rows (3): "));
        assertTrue(out, out.contains("    0 |  | 0 | 0 |  | 0 |  |  |  | 0 |  | 0 | 0 | 0 | 21.00 | 68.5714 | 68.57 | 1440.00\n"
                + "    202603 |  | 0 | 0 |  | 0 |  |  |  | 0 |  | 0 | 0 | 0 | 13.00 | 76.9231 | 76.92 | 1000.00\n"
                + "    202602 |  | 0 | 0 |  | 0 |  |  |  | 0 |  | 0 | 0 | 0 | 8.00 | 55.0000 | 55.00 | 440.00\n"));
    }

    @Test
    public void bookNotEnabledForTheAppIsRefused() throws Exception {
        // Opened for app aca, book 12 is refused at query time, and the query yields no rows.
        String out = run("open sca_costreditemrpt appId=aca", "set mulcostaccount 12", "set mulproduct 2001", "query");
        assertTrue(out, out.endsWith("> query\n  tip: 选择的成本账簿未启用实际成本核算，请重新选择。\n"));
    }

    @Test
    public void exportNeedsThePermissionItemOnEveryOrg() throws Exception {
        // Export is allowed on the default book 10 and refused after switching to book 13.
        String out = run("open sca_costreditemrpt", "op exportexcel", "set mulcostaccount 13", "op exportexcel");
        assertTrue(out, out.contains("> op exportexcel\n  op exportexcel allowed\n"));
        assertTrue(out, out.endsWith("> op exportexcel\n  error: 无“实际成本分项表”的“查询”权限，请联系管理员。\n  op exportexcel cancelled\n"));
    }

    @Test
    public void queryWithoutProductsIsRefused() throws Exception {
        // A query with no product chosen must end in the required-fields tip.
        String out = run("open sca_costreditemrpt", "query");
        assertTrue(out, out.endsWith("> query\n  tip: 有必填内容未填写。\n"));
    }
}
