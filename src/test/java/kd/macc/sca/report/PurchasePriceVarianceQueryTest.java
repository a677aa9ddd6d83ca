/*
 * Runs the purchase price variance report through ReportRunner and checks the end of the printed
 * transcript. A fixed script opens the form, sets cost account 40 and a 1 to 31 March 2026 window,
 * and then each test adds its own commands. A query prints the columns and the rows, then a last
 * row that holds only the summed qty and variance, then a log line.
 */
package kd.macc.sca.report;

import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import kd.bos.mvc.report.ReportRunner;

/** The purchase price variance query, run through the host and the report engine as a user runs it. */
public class PurchasePriceVarianceQueryTest {

    private static String run(String... lines) throws Exception {
        Path data = Path.of(PurchasePriceVarianceQueryTest.class.getResource("/ppv/variance.json").toURI());
        // Each test's lines run after this prefix, so every query sees the same account and date
        // window.
        List<String> script = new ArrayList<>(Arrays.asList("open sca_ppvrpt", "set costaccount 40",
                "set startdate 2026-03-01", "set enddate 2026-03-31"));
        script.addAll(Arrays.asList(lines));
        return ReportRunner.run(data, script);
    }

    @Test
    public void queryGivesTheRowsOfTheChosenOrgAccountPeriodAndInventoryOrgsAndIsLogged() throws Exception {
        String out = run("set invorg 310", "query");
        // Each row fits variance = (purprice - stdprice) x qty: (12.50 - 12.00) x 10 = 5.00 and
        // (3.20 - 3.50) x 20 = -6.00. The sum row adds them to 30 and -1.00.
        String expected = "> query\n"
                + "  columns: orgname 核算组织, invorgname 库存组织, bizdate 业务日期, purorderno 采购订单, materialnum 物料编码,"
                + " materialname 物料名称, purprice 采购单价, stdprice 标准单价, qty 数量, variance 价差\n"
                + "  rows (3): orgname | invorgname | bizdate | purorderno | materialnum | materialname | purprice | stdprice | qty | variance\n"
                + "    Books one | Store one | 2026-03-01 |  | M1 | Plate | 12.50 | 12.00 | 10 | 5.00\n"
                + "    Books one | Store one | 2026-03-31 |  | M2 | Wire | 3.20 | 3.50 | 20 | -6.00\n"
                + "     |  |  |  |  |  |  |  | 30 | -1.00\n"
                + "  log: sca_ppvrpt 查询: 查询成功\n";
        assertTrue(out, out.endsWith(expected));
    }

    @Test
    public void queryWithoutInventoryOrgsIsRefused() throws Exception {
        // With no inventory org set, the query ends with the error line and prints no rows.
        String out = run("query");
        assertTrue(out, out.endsWith("> query\n  error: 请先选择库存组织。\n"));
    }
}
