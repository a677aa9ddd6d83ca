/*
 * Exercises the cost reduction by level report with the run and count helpers of the item report
 * test, on the same JSON data. Its log entry uses the item report's key with the level report's
 * own title. The level report adds a level column after baseunit, and rows are checked in tree
 * order: the product at level 0, its direct items at level 1 and the items of a reduced component
 * at level 2. The displaylevel field cuts the tree at a chosen depth.
 */
package kd.macc.sca.report.reduction;

import static kd.macc.sca.report.reduction.CostReductionItemReportTest.count;
import static kd.macc.sca.report.reduction.CostReductionItemReportTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The cost reduction by level report (the item report's data handle in level mode), run through the
 * host as the runner drives it, on the item report's test data.
 */
public class CostReductionLevelReportTest {

    /**
     * Shared start of each pump row for 202603, up to and including the unit column, so each row
     * string appends the level and the rest.
     */
    private static final String PUMP = "    202603 | P2 | 2002 | 0 |  | 3 | ";

    @Test
    public void openDefaultsAllLevelsAndOpenedByLinkQueriesOnce() throws Exception {
        String out = run("open sca_costredlevelrpt", "show displaylevel");
        assertTrue(out, out.contains("  mulorg = 100 A Org A\n  mulcostaccount = 10 CA10 Book 10\n"
                + "  mulperiod = 202603 202603\n  qcurrency = 1 CNY\n"));
        // -1 is the default display level, and the queries below show all levels with it.
        assertTrue(out, out.contains("  displaylevel = -1\n"));

        out = run("open sca_costredlevelrpt hpParam={\"orgId\":100,\"costaccountId\":10,\"periodId\":202603,"
                + "\"currency\":1,\"materials\":[2002]}");
        // Eight rows for the pump: itself, three level-1 items, two level-2 items of the motor,
        // then the period and grand sums.
        assertTrue(out, out.contains("  rows (8): "));
        // One log entry under the item report's key with the level title shows the linked open
        // queried once.
        assertEquals(out, 1, count(out, "log: sca_costreditemrpt 查询: 成本还原分级表"));
    }

    @Test
    public void lookupsOfStorageOrgsFollowTheProductionOrgs() throws Exception {
        String out = run("open sca_costredlevelrpt", "f7 mulstorageorgunit", "set mulcostaccount 12",
                "set mulprdorg 201", "f7 mulstorageorgunit", "set mulcostaccount null", "f7 mulstorageorgunit");
        // Before the change both storage orgs are listed; after picking factory 201 only its store
        // 301 remains.
        assertTrue(out, out.contains("  list bos_org (2)\n    300 S1 Store 1\n    301 S2 Store 2\n"));
        assertTrue(out, out.contains("  list bos_org (1)\n    301 S2 Store 2\n"));
        // Clearing the book refuses the storage org lookup.
        assertTrue(out, out.endsWith("  tip: 请选择成本账簿。\n  f7 mulstorageorgunit cancelled\n"));
    }

    @Test
    public void bookChangeRefusesAnotherDimensionAndFillsTheProductionOrg() throws Exception {
        String out = run("open sca_costredlevelrpt", "set mulcostaccount 10,13", "show mulorg",
                "set mulcostaccount 10,12", "show mulcostaccount", "set mulcostaccount 12", "set mulstorageorgunit 300");
        // a refused choice keeps the org of the kept account
        assertTrue(out, out.contains("> show mulorg\n  mulorg = 100 A Org A\n>"));
        assertTrue(out, out.contains("  tip: 成本账簿的实际成本还原计算维度不一致，请重新选择。\n"));
        assertTrue(out, out.contains("  mulcostaccount = 10 CA10 Book 10\n"));
        // Setting storage org 300 fills factory 200, and the transcript reports mulprdorg as
        // updated.
        assertTrue(out, out.endsWith("  mulprdorg = 200 F1 Factory 1\n  mulstorageorgunit = 300 S1 Store 1\n  updated: mulprdorg\n"));
    }

    @Test
    public void rowsComeInTreeOrderWithUnitCostsRoundedDownTheTreeAndTheDisplayLevelLimitsThem() throws Exception {
        // Queries first with all levels, then with displaylevel 1.
        String out = run("open sca_costredlevelrpt", "set mulproduct 2002", "query", "set displaylevel 1", "query");
        // pump 150.00 per piece: its items give 19.67 + 13.67 + 116.67, so the motor takes the -0.01; the motor's
        // items then give 66.67 + 50.00 against its 116.66, so its labour takes it
        String rows = PUMP + "0 | Goods | 物料 | 产品级 | 2002 | P2 | 0 | 3 | 1.0000000000 | 3.00 | 150.0000 | 150.00 | 450.00\n"
                + PUMP + "1 |  | Lab | DL | 0 |  | 0 |  | 0.0000000000 | 0.00 | 0 | 19.67 | 59.00\n"
                + PUMP + "1 | Metals | Mat | DM | 1001 | M1 | 0 | 1 | 1.3333333333 | 4.00 | 10.2500 | 13.67 | 41.00\n"
                + PUMP + "1 | Goods | Mat | DM | 2001 | P1 | 0 | 3 | 1.0000000000 | 3.00 | 116.6667 | 116.66 | 350.00\n";
        // Level-2 rows are the motor's own items, rounded so they add up to the motor's 116.66:
        // 116.66 - 50.00 = 66.66 for labour, and 200.00 + 150.00 = 350.00 for the motor amount.
        String level2 = PUMP + "2 |  | Lab | DL | 0 |  | 0 |  | 0.0000000000 | 0.00 | 0 | 66.66 | 200.00\n"
                + PUMP + "2 | Metals | Mat | DM | 1001 | M1 | 0 | 1 | 2.0000000000 | 6.00 | 25.0000 | 50.00 | 150.00\n";
        // Sum rows carry 0 in the level column; the pump's 3 pieces and 450.00 give 150.0000 and
        // 150.00.
        String sums = "    202603 |  | 0 | 0 |  | 0 | 0 |  |  |  | 0 |  | 0 | 0 | 0 | 3.00 | 150.0000 | 150.00 | 450.00\n"
                + "    0 |  | 0 | 0 |  | 0 | 0 |  |  |  | 0 |  | 0 | 0 | 0 | 3.00 | 150.0000 | 150.00 | 450.00\n";
        assertTrue(out, out.contains("  rows (8): period | materialnum | material | auxprop | modelnum | baseunit | level | groupname"
                + " | elementname | subelementname | submaterial | submaterialnum | submaterialauxprop | subbaseunit"
                + " | curperqty | curqty | curprice | curunitamt | curamt\n" + rows + level2 + sums));
        // Display level 1 drops the two level-2 rows, so 8 - 2 = 6 rows.
        assertTrue(out, out.contains("  rows (6): ") && out.contains("\n" + rows + sums));
    }

    @Test
    public void exportIsRefusedWithoutThePermissionItemOnTheOrg() throws Exception {
        String out = run("open sca_costredlevelrpt", "set mulcostaccount 13", "op exportexcel");
        // Book 13 carries no query permission for this report on its org, so export is cancelled
        // with an error.
        assertTrue(out, out.endsWith("  error: 无“成本还原分级表”的“查询”权限，请联系管理员。\n  op exportexcel cancelled\n"));
    }

    @Test
    public void queryWithoutPeriodIsRefused() throws Exception {
        String out = run("open sca_costredlevelrpt", "set mulproduct 2002", "set mulperiod null", "query");
        // Clearing the period makes the query end in a required-content tip rather than the item
        // report's wording.
        assertTrue(out, out.endsWith("> query\n  tip: 请填写必填内容。\n"));
    }
}
