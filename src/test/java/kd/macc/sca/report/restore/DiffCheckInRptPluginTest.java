/*
 * Exercises the difference allocation check-in report through ReportRunner on its JSON data set.
 * The tests check the org, cost account, currency and period defaults on open, the lookups and
 * their refusals, and how org and account changes reset the fields that depend on them. They also
 * check which columns are shown per display model and which rows remain after group filtering, and
 * that a query refused for missing fields is never logged. assertShows checks that several
 * expected lines appear together as one block in the transcript.
 */
package kd.macc.sca.report.restore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.Test;

import kd.bos.mvc.report.ReportRunner;

/** The difference allocation check-in form's jobs, run through the host as a user runs them. */
public class DiffCheckInRptPluginTest {
    /**
     * The tip a query gives when a required field is empty.
     */
    private static final String TIP = "  tip: 有必填内容未填写。\n";
    /**
     * The log line each successful query must leave.
     */
    private static final String LOG = "  log: sca_diffallocinrpt 报表查询: 差异分摊转入对数报表查询\n";

    private static Path data() throws Exception {
        return Path.of(DiffCheckInRptPluginTest.class.getResource("/sca_diffallocinrpt.json").toURI());
    }

    private static String run(String... script) throws Exception {
        return ReportRunner.run(data(), Arrays.asList(script));
    }

    private static void assertShows(String out, String... lines) {
        // The trailing newline makes the last expected line match only as a whole line, not as the
        // start of a longer one.
        String block = String.join("\n", lines) + "\n";
        assertTrue("expected\n" + block + "in\n" + out, out.contains(block));
    }

    @Test
    public void openDefaultsOrgCostAccountLockedCurrencyAndCurrentPeriod() throws Exception {
        // The currency is shown locked, marked "(disabled)", on open.
        assertShows(run("open sca_diffallocinrpt", "show"), "> show", "  forg = 110 ACC1 Books one",
                "  fcostaccount = 40 B40 Main book", "  fcurrency = 1 CNY Yuan (disabled)",
                "  fperiod = 202603 202603 2026-03");
    }

    @Test
    public void openLeavesTheOrgEmptyWhenTheUsersOrgIsNotAPermittedAccountingOrg() throws Exception {
        // Reads the data as text so each case can rewrite the user's org and run on a temporary
        // copy.
        String text = Files.readString(data(), StandardCharsets.UTF_8);
        // 120 is an accounting org the user may not query here; 210 a permitted factory
        for (String org : new String[] {"120", "210"}) {
            Path file = Files.createTempFile("dci", ".json");
            // The replace needs the exact text "orgId": 110 with one space; any other spacing
            // leaves org 110 in place, and the expected empty fields then do not show.
            Files.writeString(file, text.replace("\"orgId\": 110", "\"orgId\": " + org), StandardCharsets.UTF_8);
            String out = ReportRunner.run(file, Arrays.asList("open sca_diffallocinrpt", "show"));
            // The copy is removed before asserting, so a failing assertion still cleans up.
            Files.delete(file);
            assertShows(out, "> show", "  forg = (empty)", "  fcostaccount = (empty)", "  fcurrency = (empty)",
                    "  fperiod = (empty)");
        }
    }

    @Test
    public void lookupsListTheOrgsRowsAndAreRefusedWithoutOrgOrStandard() throws Exception {
        String out = run("open sca_diffallocinrpt", "f7 forg", "f7 fcostaccount", "f7 fperiod", "f7 materialgrpstd",
                "f7 fmaterialgroup", "set fmaterialgroup 12", "f7 fmaterial", "set materialgrpstd null", "f7 fmaterial",
                "set forg null", "f7 fcostaccount", "f7 fperiod");
        // The group lookup is narrowed to the use org 110 and the chosen standard, both shown in
        // braces.
        assertShows(out, "> f7 forg", "  list bos_org (2)", "    110 ACC1 Books one", "    130 ACC3 Books three",
                "> f7 fcostaccount", "  list cal_bd_costaccount (2)", "    40 B40 Main book", "    41 B41 Dollar book",
                "> f7 fperiod", "  list bd_period (2)", "    202602 202602 2026-02", "    202603 202603 2026-03",
                "> f7 materialgrpstd", "  list bd_materialgroupstandard (1)", "    730148448254487552 S0 Basic",
                "> f7 fmaterialgroup", "  list bd_materialgroup (2) {useOrgs=[110], groupStandard=730148448254487552}",
                "    11 G1 Metals", "    12 G2 Plastics");
        // Once group 12 is picked, the material lookup lists only M2.
        assertShows(out, "> f7 fmaterial", "  list bd_material (1) {useOrgs=[110]}", "    2 M2 Pellets");
        assertShows(out, "> f7 fmaterial", "  tip: 请选择物料分类标准。", "  f7 fmaterial cancelled");
        assertShows(out, "> f7 fcostaccount", "  tip: 请先选择核算组织。", "  f7 fcostaccount cancelled");
        // With no org and no account left, the period lookup gives both tips before it is
        // cancelled.
        assertTrue(out, out.endsWith("> f7 fperiod\n  tip: 请先选择核算组织。\n  tip: 请先选择成本账簿。\n"
                + "  f7 fperiod cancelled\n"));
    }

    @Test
    public void orgAndCostAccountChangesResetTheirDependentFields() throws Exception {
        // Book 41 brings its own currency and a fiscal-year period; org 130 empties all three
        // dependants; going back to 110 restores the defaults.
        String out = run("open sca_diffallocinrpt", "set fcostaccount 41", "set forg 130", "set forg 110");
        assertShows(out, "> set fcostaccount 41", "  fcostaccount = 41 B41 Dollar book", "  fcurrency = 2 USD Dollar",
                "  fperiod = 1202510 F202510 FY2025 P10",
                "> set forg 130", "  forg = 130 ACC3 Books three", "  fcostaccount = (empty)", "  fcurrency = (empty)",
                "  fperiod = (empty)",
                "> set forg 110", "  forg = 110 ACC1 Books one", "  fcostaccount = 40 B40 Main book",
                "  fcurrency = 1 CNY Yuan", "  fperiod = 202603 202603 2026-03");
    }

    @Test
    public void queryGivesTheRowsOfTheChosenPeriodWithColumnsByDisplayModelAndIsLogged() throws Exception {
        // Display model 2 shows the configuration code columns, and model 3 also shows the
        // tracking numbers.
        String out = run("open sca_diffallocinrpt", "query", "set displaymodel 2", "query", "set displaymodel 3",
                "set fperiod 202602", "query");
        String cols = "  columns: orgname 核算组织, periodname 期间, materialnum 物料编码, materialname 物料名称, ";
        String qty = "productnum 产品编码, productname 产品名称, ";
        String amounts = "allocamt 分摊差异, inamt 转入差异, gapamt 差额\n";
        // The difference gap is allocation minus transfer-in: 10.00 - 8.00 = 2.00, 5.00 - 5.00 =
        // 0.00, 2.00 - 1.00 = 1.00.
        assertTrue(out, out.contains("> query\n" + cols + "configuredcode 配置号 (hidden), tracknumber 跟踪号 (hidden), "
                + qty + "productconfigcode 产品配置号 (hidden), producttracknumber 产品跟踪号 (hidden), " + amounts
                + "  rows (3): orgname | periodname | materialnum | materialname | productnum | productname"
                + " | allocamt | inamt | gapamt\n"
                + "    Books one | 2026-03 | M1 | Plate | P9 | Pump | 10.00 | 8.00 | 2.00\n"
                + "    Books one | 2026-03 | M2 | Pellets | P9 | Pump | 5.00 | 5.00 | 0.00\n"
                + "    Books one | 2026-03 | P9 | Pump | P9 | Pump | 2.00 | 1.00 | 1.00\n" + LOG));
        assertTrue(out, out.contains(cols + "configuredcode 配置号, tracknumber 跟踪号 (hidden), " + qty
                + "productconfigcode 产品配置号, producttracknumber 产品跟踪号 (hidden), " + amounts));
        // Period 202602 has a single row, shown with every column in model 3.
        assertTrue(out, out.endsWith(cols + "configuredcode 配置号, tracknumber 跟踪号, " + qty
                + "productconfigcode 产品配置号, producttracknumber 产品跟踪号, " + amounts
                + "  rows (1): orgname | periodname | materialnum | materialname | configuredcode | tracknumber"
                + " | productnum | productname | productconfigcode | producttracknumber | allocamt | inamt | gapamt\n"
                + "    Books one | 2026-02 | M1 | Plate | C1 | T1 | P9 | Pump | PC1 | PT1 | 7.00 | 7.00 | 0.00\n" + LOG));
    }

    @Test
    public void pickedGroupsNarrowTheRowsToTheirClassifiedMaterials() throws Exception {
        // G2 holds M2 under the base standard (P9 names G2 as its group but is not classified); under the second
        // standard the parent X0 holds M1 through its sub-group X1
        String out = run("open sca_diffallocinrpt", "set fmaterialgroup 12", "query", "set materialgrpstd 2",
                "set fmaterialgroup 20", "query");
        String rows = "  rows (1): orgname | periodname | materialnum | materialname | productnum | productname"
                + " | allocamt | inamt | gapamt\n";
        // Group 12 under the base standard keeps only M2.
        assertTrue(out, out.contains(rows + "    Books one | 2026-03 | M2 | Pellets | P9 | Pump | 5.00 | 5.00 | 0.00\n" + LOG));
        // Parent group 20 under standard 2 keeps M1 through its sub-group.
        assertTrue(out, out.endsWith(rows + "    Books one | 2026-03 | M1 | Plate | P9 | Pump | 10.00 | 8.00 | 2.00\n" + LOG));
    }

    @Test
    public void queryIsRefusedWithoutEachRequiredFieldAndNotLogged() throws Exception {
        // Clearing the account or org also empties its dependants, so those are set again each
        // time and only one field stays empty per query.
        String out = run("open sca_diffallocinrpt",
                "set fcurrency null", "query", "set fcurrency 1",
                "set fperiod null", "query", "set fperiod 202603",
                "set fcostaccount null", "set fcurrency 1", "set fperiod 202603", "query",
                "set forg null", "set fcostaccount 40", "set fperiod 202603", "query");
        // Counts the refused queries with the same split trick as the item report test: four
        // required fields give four refusals.
        assertEquals(out, 4, out.split("> query\n" + TIP, -1).length - 1);
        // No refused query may print columns or write a log line.
        assertFalse(out, out.contains("columns:") || out.contains("log:"));
    }
}
