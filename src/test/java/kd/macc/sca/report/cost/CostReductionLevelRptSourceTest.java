/*
 * Runs the cost reduction level report through ReportRunner with a command script and a JSON
 * fixture, then checks the printed rows, the column setup and the refusal tips. One script runs
 * three queries in a row, and later settings add to earlier ones. Each expected block is therefore
 * located by the command printed right after it, so a block must end exactly where that query's
 * output ends. Unit figures divide by the product's quantity, prices divide amount by quantity,
 * and the year-to-date columns repeat this with the cumulative figures.
 */
package kd.macc.sca.report.cost;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;

import org.junit.Test;

import kd.bos.mvc.report.ReportRunner;

/** The cost reduction level source queried through the host and the report engine as a user runs it. */
public class CostReductionLevelRptSourceTest {

    private static String run(String... lines) throws Exception {
        Path data = Path.of(CostReductionLevelRptSourceTest.class.getResource("/sca_costreductionlevelrpt.json").toURI());
        // No commands are added here; each test supplies its own open and query lines.
        return ReportRunner.run(data, Arrays.asList(lines));
    }

    /**
     * Header template: %d receives the expected row count, and the column list is the same for
     * every query.
     */
    private static final String HEAD = "  rows (%d): period | material | productname | productmodelnum | baseunit | level | elementname"
            + " | subelementname | entrymaterialtype | submaterial | submaterialname | subbaseunit | qty | amount | perqty | curprice"
            + " | curunitamt | sumqty | sumamt | sumperqty | sumprice | sumunitamt\n";

    @Test
    public void rowsByLevelAndMaterialsWithUnitFiguresYearToDateSumAndTotalRows() throws Exception {
        // Query one is level 1 for 202603. Query two adds display level 2 and material 1002. Query
        // three clears the material and widens the periods to 202602 and 202603. The script never
        // resets display level, so the third query still has it set.
        String out = run("open sca_costreductionlevelrpt", "set mulorg 100", "set mulcostaccount 10", "set mulperiod 202603",
                "query", "set displaylevel 2", "set mulmaterial 1002", "query", "set mulmaterial null", "set mulperiod 202602,202603", "query");
        // level 1 only; February adds to the year-to-date figures; the other book stays out
        String level1 = String.format(HEAD, 7)
                + "    202603 | P1 | Motor |  |  | 1 |  |  |  | S |  |  | 10.00 | 60.00 | 2.5000000000 | 6.0000 | 15.00 | 14.00 | 100.00 | 2.3333333333 | 7.1429 | 16.67\n"
                + "    202603 | P1 | Motor |  |  | 1 |  |  |  | C |  |  | 4.00 | 40.00 | 1.0000000000 | 10.0000 | 10.00 | 4.00 | 40.00 | 0.6666666667 | 10.0000 | 6.67\n"
                + "     | P1 | 小计 |  |  |  |  |  |  |  |  |  | 4.00 | 100.00 | 1.0000000000 | 25.0000 | 25.00 | 6.00 | 140.00 | 1.0000000000 | 23.3333 | 23.33\n"
                + "    202603 | P2 | Pump |  |  | 1 |  |  |  | P1 | Motor |  | 1.00 | 25.00 | 1.0000000000 | 25.0000 | 25.00 | 1.00 | 25.00 | 1.0000000000 | 25.0000 | 25.00\n"
                + "    202603 | P2 | Pump |  |  | 1 |  |  |  | C |  |  | 5.00 | 25.00 | 5.0000000000 | 5.0000 | 25.00 | 5.00 | 25.00 | 5.0000000000 | 5.0000 | 25.00\n"
                + "     | P2 | 小计 |  |  |  |  |  |  |  |  |  | 1.00 | 50.00 | 1.0000000000 | 50.0000 | 50.00 | 1.00 | 50.00 | 1.0000000000 | 50.0000 | 50.00\n"
                + "     |  | 合计 |  |  |  |  |  |  |  |  |  | 5.00 | 150.00 | 1.0000000000 | 30.0000 | 30.00 | 7.00 | 190.00 | 1.0000000000 | 27.1429 | 27.14\n";
        // level 2, copper only: the product rows and the year-to-date heads keep the whole products
        String copper = String.format(HEAD, 6)
                + "    202603 | P1 | Motor |  |  | 1 |  |  |  | C |  |  | 4.00 | 40.00 | 1.0000000000 | 10.0000 | 10.00 | 4.00 | 40.00 | 0.6666666667 | 10.0000 | 6.67\n"
                + "     | P1 | 小计 |  |  |  |  |  |  |  |  |  | 4.00 | 100.00 | 1.0000000000 | 25.0000 | 25.00 | 6.00 | 140.00 | 1.0000000000 | 23.3333 | 23.33\n"
                + "    202603 | P2 | Pump |  |  | 2 |  |  |  | C |  |  | 1.00 | 10.00 | 1.0000000000 | 10.0000 | 10.00 | 1.00 | 10.00 | 1.0000000000 | 10.0000 | 10.00\n"
                + "    202603 | P2 | Pump |  |  | 1 |  |  |  | C |  |  | 5.00 | 25.00 | 5.0000000000 | 5.0000 | 25.00 | 5.00 | 25.00 | 5.0000000000 | 5.0000 | 25.00\n"
                + "     | P2 | 小计 |  |  |  |  |  |  |  |  |  | 1.00 | 50.00 | 1.0000000000 | 50.0000 | 50.00 | 1.00 | 50.00 | 1.0000000000 | 50.0000 | 50.00\n"
                + "     |  | 合计 |  |  |  |  |  |  |  |  |  | 5.00 | 150.00 | 1.0000000000 | 30.0000 | 30.00 | 7.00 | 190.00 | 1.0000000000 | 27.1429 | 27.14\n";
        // On the S row, perqty is 10 / 4 = 2.5, curprice is 60 / 10 = 6, and curunitamt is 60 / 4
        // = 15, where 4 is P1's quantity. The year-to-date columns give sumperqty 14 / 6 =
        // 2.3333333333 and sumunitamt 100 / 6 = 16.67. The grand total's 30 comes from 150 / 5.
        assertTrue(out, out.contains(level1 + "> set displaylevel 2"));
        // This block holds six rows, and P2's level 2 copper row is printed before its level 1
        // row.
        assertTrue(out, out.contains(copper + "> set mulmaterial null"));
        // February and March picked: this period's figures add up, the year to date is March's (P1: 2 + 4 and 40 + 100)
        assertTrue(out, out.contains("     | P1 | 小计 |  |  |  |  |  |  |  |  |  | 6.00 | 140.00 | 1.0000000000 | 23.3333 | 23.33"
                + " | 6.00 | 140.00 | 1.0000000000 | 23.3333 | 23.33\n"));
        // The grand total is 190 / 7 = 27.1429, and it is the last line of the whole output.
        assertTrue(out, out.endsWith("     |  | 合计 |  |  |  |  |  |  |  |  |  | 7.00 | 190.00 | 1.0000000000 | 27.1429 | 27.14"
                + " | 7.00 | 190.00 | 1.0000000000 | 27.1429 | 27.14\n"));
        // hidden, reordered and grouped columns; transfer-in and purchase groups not asked for
        assertTrue(out, out.contains("  columns: period 期间, periodyear 年度 (hidden), currency 币别 (hidden), headqty 产品完工数量 (hidden),"));
        assertTrue(out, out.contains(" headpuramt 产品采购金额 (hidden), material 产品编码, productname 产品名称,"));
        // Grouped columns print in brackets as the group key and title, followed by their member
        // columns.
        assertTrue(out, out.contains(" subbaseunit 子项计量单位, [completeGroupContent 本期完工成本: qty 数量, amount 金额, perqty 单位用量,"
                + " curprice 单价, curunitamt 单位成本], [sumGroupContent 本年累计完工成本: sumqty 数量, sumamt 金额, sumperqty 单位用量,"
                + " sumprice 单价, sumunitamt 单位成本]\n"));
    }

    @Test
    public void refusedWithoutOrgOrCostAccount() throws Exception {
        // The first query runs with nothing set, the second with only the org set.
        String out = run("open sca_costreductionlevelrpt", "query", "set mulorg 100", "query");
        // The org tip is followed directly by the next command, so the first query printed nothing
        // else.
        assertTrue(out, out.contains("> query\n  tip: 请选择核算组织。\n> set mulorg 100"));
        assertTrue(out, out.endsWith("> query\n  tip: 请选择成本账簿。\n"));
        // Neither refused query printed a rows block.
        assertFalse(out, out.contains("rows"));
    }
}
