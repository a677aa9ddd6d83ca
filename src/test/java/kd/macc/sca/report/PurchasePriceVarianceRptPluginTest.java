/*
 * Runs the purchase price variance form through ReportRunner against a JSON data file, as a user
 * would. The tests cover the defaults filled on open, the f7 lookup lists, and how setting the
 * accounting org resets the cost account and clears the inventory orgs. Assertions use
 * assertShows, which looks for a contiguous block of transcript lines anywhere in the output. This
 * pins the order of lines inside the block but not where the block falls in the whole run.
 */
package kd.macc.sca.report;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

import kd.bos.mvc.report.ReportRunner;

/** The purchase price variance form's jobs, run through the host as a user runs them. */
public class PurchasePriceVarianceRptPluginTest {
    /**
     * Formatted as yyyy-MM-dd, the form in which the transcript prints dates, so it can be
     * compared with the defaulted start and end dates.
     */
    private static final String TODAY = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

    private static String run(String dataFile, String... script) throws Exception {
        Path data = Path.of(PurchasePriceVarianceRptPluginTest.class.getResource("/ppv/" + dataFile).toURI());
        return ReportRunner.run(data, Arrays.asList(script));
    }

    /**
     * The lines are joined with newlines and given a trailing one, so the last expected line must
     * end exactly where the block ends. On failure, both the block and the whole output are
     * printed.
     */
    private static void assertShows(String out, String... lines) {
        String block = String.join("\n", lines) + "\n";
        assertTrue("expected\n" + block + "in\n" + out, out.contains(block));
    }

    @Test
    public void openDefaultsTheUsersAccountingOrgItsMainCostAccountAndToday() throws Exception {
        assertShows(run("data.json", "open sca_ppvrpt", "show"), "> show",
                "  org = 110 ACC1 Books one", "  costaccount = 40 B40 Main book one",
                "  startdate = " + TODAY, "  enddate = " + TODAY, "  invorg = (empty)", "  purorder = (empty)");
    }

    @Test
    public void defaultDatesShowTodaysRows() throws Exception {
        Path variance = Path.of(PurchasePriceVarianceRptPluginTest.class.getResource("/ppv/variance.json").toURI());
        // Copies variance.json to a temp file with the 2026-03-31 row moved to today. With the
        // default dates, where start and end are both today, the query then matches only that row,
        // so the sum row equals it: 20 and -6.00.
        Path data = Files.createTempFile("ppv", ".json");
        Files.writeString(data, Files.readString(variance).replace("2026-03-31", TODAY));
        String out = ReportRunner.run(data, Arrays.asList("open sca_ppvrpt", "set costaccount 40", "set invorg 310", "query"));
        Files.delete(data);
        assertShows(out, "    Books one | Store one | " + TODAY + " |  | M2 | Wire | 3.20 | 3.50 | 20 | -6.00",
                "     |  |  |  |  |  |  |  | 20 | -6.00");
    }

    @Test
    public void openLeavesTheOrgEmptyWhenTheUsersOrgIsNoAccountingOrg() throws Exception {
        assertShows(run("factory-user.json", "open sca_ppvrpt", "show"), "> show",
                "  org = (empty)", "  costaccount = (empty)",
                "  startdate = " + TODAY, "  enddate = " + TODAY, "  invorg = (empty)", "  purorder = (empty)");
    }

    @Test
    public void lookupsListTheOrgsRowsAndAreRefusedWithoutAnOrg() throws Exception {
        // Lists first with the default org 110. After the org is cleared, each lookup that depends
        // on it is cancelled with a tip, while f7 org still lists.
        String out = run("data.json", "open sca_ppvrpt", "f7 org", "f7 costaccount", "f7 invorg", "f7 purorder",
                "set org null", "f7 costaccount", "f7 invorg", "f7 purorder", "f7 org");
        assertShows(out, "> f7 org", "  list bos_org (2)", "    110 ACC1 Books one", "    130 ACC3 Books three",
                "> f7 costaccount", "  list cal_bd_costaccount (2)", "    40 B40 Main book one", "    41 B41 Second book one",
                "> f7 invorg", "  list bos_org (2)", "    310 INV1 Store one", "    320 INV2 Store two",
                "> f7 purorder", "  list pm_purorderbill (1)", "    61 PO61");
        for (String field : new String[] {"costaccount", "invorg", "purorder"}) {
            assertShows(out, "> f7 " + field, "  tip: 请先选择核算组织。", "  f7 " + field + " cancelled");
        }
        assertTrue(out.endsWith("> f7 org\n  list bos_org (2)\n    110 ACC1 Books one\n    130 ACC3 Books three\n"));
    }

    @Test
    public void changingTheOrgResetsTheCostAccountAndClearsTheInventoryOrgs() throws Exception {
        // Org 130 replaces cost account 41 with its own book 42 and clears the inventory orgs. Org
        // 120 gets no cost account, and it clears the inventory org 330 set just before.
        String out = run("data.json", "open sca_ppvrpt", "set invorg 310,320", "set costaccount 41", "set org 130",
                "set invorg 330", "set org 120");
        assertShows(out, "> set org 130", "  org = 130 ACC3 Books three", "  costaccount = 42 B42 Main book three",
                "  invorg = (empty)");
        assertShows(out, "> set org 120", "  org = 120 ACC2 Books two", "  costaccount = (empty)", "  invorg = (empty)");
    }
}
