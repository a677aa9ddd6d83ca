/*
 * Drives the cost analysis report through ReportRunner with scripts of open, set, f7, click, close
 * and query commands against a JSON fixture. It checks field values, visibility, lookup lists,
 * modal forms, rows and error tips. Plain open and open with appId=aca differ in which fields show
 * and in what a query needs. has() only checks that each fragment occurs somewhere in the output.
 * The missing-condition test additionally checks the order the errors appear in.
 */
package kd.macc.sca.report.reduction;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Arrays;

import org.junit.Test;

import kd.bos.mvc.report.ReportRunner;

/** The cost analysis report, run through the host and the report engine as a user runs it. */
public class CostAnalyzeRptTest {

    private static final String OPEN = "open sca_costanalyzerpt";
    private static final String ACA = "open sca_costanalyzerpt appId=aca";
    /**
     * Taken from the system clock when the class loads. The default query date printed on open is
     * compared against it.
     */
    private static final String TODAY = LocalDate.now().toString();

    private static String run(String... lines) throws Exception {
        Path data = Path.of(CostAnalyzeRptTest.class.getResource("/sca_costanalyzerpt.json").toURI());
        return ReportRunner.run(data, Arrays.asList(lines));
    }

    /**
     * Each fragment is checked on its own, so their order is not checked, and the whole output
     * serves as the failure message.
     */
    private static void has(String out, String... parts) {
        for (String part : parts) {
            assertTrue(out, out.contains(part));
        }
    }

    @Test
    public void openFillsTheDefaultsAndShowsTheFieldsOfTheApp() throws Exception {
        // Two opens in one script. The plain form hides calcrecord and costtype and disables org,
        // while the aca form shows those fields and hides querydate instead.
        String out = run(OPEN, ACA);
        has(out, "> open sca_costanalyzerpt\n  org = 100 A100 Org A\n  costaccount = 10 CA10 Main\n  qcurrency = 1 CNY Yuan\n"
                + "  period = 202603 202603 2026-03\n  querydate = " + TODAY + "\n"
                + "  hidden: calcrecord, costtype, prodorg, queryperiod\n  disabled: org\n",
                "> open sca_costanalyzerpt appId=aca\n  org = 100 A100 Org A\n  costaccount = 10 CA10 Main\n  qcurrency = 1 CNY Yuan\n"
                + "  period = 202603 202603 2026-03\n  hidden: prodorg, querydate, queryperiod\n");
    }

    @Test
    public void lookupsAreNarrowedAndNeedACostAccount() throws Exception {
        // Runs the lookups first, then clears the currency and the cost account in turn, so the
        // later lookups hit their guards.
        String out = run(OPEN, "f7 costaccount", "f7 costtype", "f7 prodorg", "f7 period", "set qcurrency null", "f7 costtype",
                "set costaccount null", "f7 mulproduct");
        // Without a currency, the cost type lookup prints a tip and is cancelled. Without a cost
        // account, the product lookup is cancelled as well.
        has(out, "> f7 costaccount\n  list cal_bd_costaccount (2)\n    10 CA10 Main\n    11 CA11 USD\n"
                + "> f7 costtype\n  list cad_costtype (1)\n    1 CT1 Std CNY\n> f7 prodorg\n  list bos_org (1)\n    200 P200 Factory\n"
                + "> f7 period\n  list bd_period (3)\n    202503 202503 2025-03\n    202602 202602 2026-02\n    202603 202603 2026-03\n",
                "> f7 costtype\n  tip: 成本账簿未维护币别\n  f7 costtype cancelled\n",
                "> f7 mulproduct\n  tip: 请选择成本账簿。\n  f7 mulproduct cancelled\n");
    }

    @Test
    public void costAccountChangeSetsOrgCurrencyPeriodProductionOrgAndQueryMode() throws Exception {
        // Account 11 switches to USD and to query-by-period mode, which fills and shows
        // queryperiod and empties querydate. Account 12 belongs to org 101, so the org and period
        // follow it, and the mode returns to query by date.
        String out = run(OPEN, "set costaccount 11", "set costaccount 12");
        has(out, "> set costaccount 11\n  costaccount = 11 CA11 USD\n  qcurrency = 2 USD Dollar\n  queryperiod = 202603 202603 2026-03\n"
                + "  querydate = (empty)\n  hidden: querydate\n  shown: prodorg, queryperiod\n",
                "> set costaccount 12\n  org = 101 A101 Org B\n  costaccount = 12 CA12 B main\n  qcurrency = 1 CNY Yuan\n"
                + "  period = 202602 202602 2026-02\n  queryperiod = (empty)\n  querydate = " + TODAY + "\n"
                + "  hidden: prodorg, queryperiod\n  shown: querydate\n");
    }

    @Test
    public void thePickedCalcRecordFillsTheField() throws Exception {
        // The first click comes before a cost type is set. The later clicks open a modal whose
        // result is handled by the close commands that follow.
        String out = run(ACA, "click calcrecord", "set costtype 1", "set mulproduct 2001,2002", "click calcrecord",
                "close calcrecord {\"content\":\"R1\\nR2\",\"operateType\":\"btnok\"}", "click calcrecord",
                "close calcrecord {\"content\":\"R3\",\"operateType\":\"btncancel\"}", "click calcrecord", "close calcrecord R2");
        // The modal receives the cost type and product ids. Content "R1\nR2" closed with btnok
        // becomes "R1,R2". A btncancel close prints no field change, and a plain "R2" close sets
        // R2.
        has(out, "> click calcrecord\n  tip: 请选择成本类型\n",
                "> click calcrecord\n  form cad_stdcalcrecord_text Modal {costTypeId=1, materialIds=[2001, 2002]}\n"
                + "> close calcrecord {\"content\":\"R1\\nR2\",\"operateType\":\"btnok\"}\n  calcrecord = R1,R2\n",
                "\"operateType\":\"btncancel\"}\n> click calcrecord\n");
        assertTrue(out, out.endsWith("> close calcrecord R2\n  calcrecord = R2\n"));
    }

    @Test
    public void queryGivesStandardAndActualRowsWithUnitAmountsAndIsLogged() throws Exception {
        // Products 2001 and 2002 are queried with the defaults filled on open.
        String out = run(OPEN, "set mulproduct 2001,2002", "query");
        // On P1's product row, curprice is 420 / 10 = 42. On the M1 row, perqty is 22 / 10 = 2.2,
        // curprice is 231 / 22 = 10.5, and curunitamt is 231 / 10 = 23.1. The last row adds up
        // only the two product rows: 40 + 30 = 70, 420 + 160 = 580, and 42 + 32 = 74. A log line
        // follows the rows.
        assertTrue(out, out.endsWith("subelementnum | submaterialnum | stdprice | stdqty | stdunitamt | cursumqty | cursumamt | curqty | curprice | curunitamt\n"
                + "    202603 | 2001 | P1 | 0 | 3 | 0 | 2001@0 | 2001 | 0 |  | 0 |  | P1 | 40.00 | 1 | 40.00 | 10 | 420.00 | 1.0000000000 | 42.0000 | 42.0000\n"
                + "    202603 | 2001 | P1 | 0 | 3 | 1 | 2001@0 | 2001 | 2 | E2 | 2 | SE2 | P1 | 20.00 | 1 | 20.00 | 10 | 189.00 | 1.0000000000 | 18.9000 | 18.9000\n"
                + "    202603 | 2001 | P1 | 0 | 1 | 1 | 2001@1001 | 1001 | 1 | E1 | 1 | SE1 | M1 | 10.00 | 2 | 20.00 | 22.00 | 231.00 | 2.2000000000 | 10.5000 | 23.1000\n"
                + "    202603 | 2002 | P2 | 0 | 3 | 0 | 2002@0 | 2002 | 0 |  | 0 |  | P2 | 30.00 | 1 | 30.00 | 5 | 160.00 | 1.0000000000 | 32.0000 | 32.0000\n"
                + "    202603 | 2002 | P2 | 0 | 3 | 1 | 2002@0 | 2002 | 2 | E2 | 2 | SE2 | P2 | 10.00 | 1 | 10.00 | 5 | 34.00 | 1.0000000000 | 6.8000 | 6.8000\n"
                + "    202603 | 2002 | P2 | 0 | 1 | 1 | 2002@1002 | 1002 | 1 | E1 | 1 | SE1 | M2 | 20.00 | 1 | 20.00 | 6.00 | 126.00 | 1.2000000000 | 21.0000 | 25.2000\n"
                + "    0 | 0 |  | 0 | 0 |  |  | 0 | 0 |  | 0 |  |  | 0 | 0 | 70.00 | 0 | 580.00 | 0 | 0 | 74.0000\n"
                + "  log: sca_costanalyzerpt 查询: 查询成功\n"));
    }

    @Test
    public void comparisonPeriodsSumPreviousPeriodPreviousYearAndYearTotalsFromTheStartPeriod() throws Exception {
        // All three comparison options are switched on for one product.
        String out = run(OPEN, "set mulproduct 2001", "set viewpreperiod true", "set viewpreyear true", "set viewtotal true", "query");
        // current 10/420; previous period 8/320; last year 6/228; this year 202602-03 18/740; last year from
        // the start period 202503 only (202502 is before it) 6/228.
        has(out, "presumqty | presumamt | preqty | preprice | preunitamt | preyearsumqty | preyearsumamt | preyearqty | preyearprice"
                + " | preyearunitamt | curyearallsumqty | curyearallsumamt | curyearallqty | curyearallprice | curyearallunitamt"
                + " | preyearallsumqty | preyearallsumamt | preyearallqty | preyearallprice | preyearallunitamt\n"
                + "    202603 | 2001 | P1 | 0 | 3 | 0 | 2001@0 | 2001 | 0 |  | 0 |  | P1 | 40.00 | 1 | 40.00 | 10 | 420.00 | 1.0000000000 | 42.0000 | 42.0000"
                + " | 8 | 320.00 | 1.0000000000 | 40.0000 | 40.0000 | 6 | 228.00 | 1.0000000000 | 38.0000 | 38.0000"
                + " | 18 | 740.00 | 1.0000000000 | 41.1111 | 41.1111 | 6 | 228.00 | 1.0000000000 | 38.0000 | 38.0000\n");
    }

    @Test
    public void materialGroupRowsKeepOnlyClassifiedSubMaterials() throws Exception {
        // The first query uses the default material group standard, the second uses standard 2.
        String out = run(OPEN, "set mulproduct 2001,2002", "set subshowkeycols group,submaterial", "query", "set materialgrpstd 2", "query");
        // The first two fragments come from the default standard (group 12, 0101), the last two
        // from standard 2 (group 21, C1).
        has(out, "| 2001@1001 | 1001 | 12 | 0101 | M1 | 10.00 |", "| 2002@1002 | 1002 | 12 | 0101 | M2 | 20.00 |",
                "| 2001@1001 | 1001 | 21 | C1 | M1 | 10.00 |", "| 2002@0 | 2002 | 21 | C1 | P2 | 30.00 |");
        // copper (1002) has no group in the cost standard: its row goes, the product rows stay
        assertFalse(out, out.substring(out.lastIndexOf("> query")).contains("2002@1002"));
    }

    @Test
    public void byQueryPeriodTheProductionOrgIsRequiredAndTheStandardOfThePeriodIsUsed() throws Exception {
        // Account 11 queries by period. The script first omits the production org, then the query
        // period, then queries periods 202602 and 202603.
        String out = run(OPEN, "set costaccount 11", "set mulproduct 2001", "query", "set prodorg 200", "set queryperiod null", "query",
                "set queryperiod 202602", "query", "set queryperiod 202603", "query");
        // The two periods give different standard prices (5.00 and 6.00) against the same actual
        // figures of 3 and 36.00.
        has(out, "> query\n  error: 请选择生产组织\n", "> query\n  error: 请选择查询期间\n",
                "    202603 | 200 | 2001 | P1 | 0 | 3 | 0 | 2001@0 | 2001 | 0 |  | 0 |  | P1 | 5.00 | 1 | 5.00 | 3 | 36.00 |",
                "    202603 | 200 | 2001 | P1 | 0 | 3 | 0 | 2001@0 | 2001 | 0 |  | 0 |  | P1 | 6.00 | 1 | 6.00 | 3 | 36.00 |");
    }

    @Test
    public void outsideTheStandardAppTheCostTypeAndTheCalcRecordChooseTheSimulation() throws Exception {
        // In aca mode, account 11 is refused for actual costing, and account 10 still needs a cost
        // type. After that, the cost type, R2 and R1,R2 each choose the standard side.
        String out = run(ACA, "set mulproduct 2001", "set costaccount 11", "query", "set costaccount 10", "query", "set costtype 1", "query",
                "set calcrecord R2", "query", "set calcrecord R1,R2", "query");
        // M1's standard price differs between those choices (9.00 and 12.50). The fragments are
        // not tied to a particular query.
        has(out, "> query\n  error: 选择的成本账簿未启用实际成本核算，请重新选择。\n", "> query\n  error: 请选择成本类型\n",
                "| 2001@1001 | 1001 | 1 | E1 | 1 | SE1 | M1 | 9.00 | 2 | 18.00 |", "| 2001@1001 | 1001 | 1 | E1 | 1 | SE1 | M1 | 12.50 | 2 | 25.00 |");
        // The last query's output ends with M1's standard columns at 0. The total row then carries
        // only the actual product figures, 420.00 and 42.0000.
        assertTrue(out, out.endsWith("| 2001@1001 | 1001 | 1 | E1 | 1 | SE1 | M1 | 0 | 0 | 0 | 22.00 | 231.00 | 2.2000000000 | 10.5000 | 23.1000\n"
                + "    0 | 0 |  | 0 | 0 |  |  | 0 | 0 |  | 0 |  |  | 0 | 0 | 0 | 0 | 420.00 | 0 | 0 | 42.0000\n"
                + "  log: sca_costanalyzerpt 查询: 查询成功\n"));
    }

    @Test
    public void eachMissingConditionIsRefusedWithItsOwnMessage() throws Exception {
        // Each condition is broken one at a time and then restored before the next one is broken.
        String out = run(OPEN, "set costaccount null", "query", "set costaccount 19", "query", "set costaccount 10", "set period null", "query",
                "set period 202603", "query", "set mulproduct 2001", "set querydate null", "query", "set querydate 2026-03-15",
                "set qcurrency null", "query", "set qcurrency 1", "set materialgrpstd null", "query");
        String[] messages = {"请选择成本账簿", "选择的成本账簿未启用标准成本核算，请重新选择。", "请选择期间", "请选择产品", "请选择查询时间",
                "成本账簿未维护币别", "请选择物料分类标准"};
        // at moves forward, so each message has to appear after the one before it. A missing
        // message makes indexOf return -1 and fail the assertion.
        int at = 0;
        for (String message : messages) {
            at = out.indexOf("> query\n  error: " + message + "\n", at);
            assertTrue(message + "\n" + out, at >= 0);
        }
        // No query in the script printed rows.
        assertFalse(out, out.contains("rows ("));
    }

    @Test
    public void openPrunesTheCommonFilterGrid() throws Exception {
        // Opening the form leaves only these four fields in the common filter grid.
        has(run(OPEN), "  commonfs: manuorg.name, material.number, material.name, baseunit.name\n");
    }
}
