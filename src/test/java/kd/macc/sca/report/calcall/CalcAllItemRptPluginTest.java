/*
 * Drives the all items calculation report through ReportRunner against sca_calcallitemrpt.json.
 * The tests check the defaults filled on open, opening by link parameters, lookup narrowing, field
 * cascades and show toggles, the required-field check and the grouped query output. Each run call
 * starts a fresh form, so state carries over only within one script. lastQuery cuts a transcript
 * down to the last query's columns line and rows, which the column and row checks use.
 */
package kd.macc.sca.report.calcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import kd.bos.mvc.report.ReportRunner;

/** The all items calculation report run through the host as the runner drives it. */
public class CalcAllItemRptPluginTest {

    /**
     * Resolved from the test classpath. Some tests read it as text to write altered copies.
     */
    private static Path data() throws Exception {
        return Path.of(CalcAllItemRptPluginTest.class.getResource("/sca_calcallitemrpt.json").toURI());
    }

    private static String run(String... lines) throws Exception {
        return ReportRunner.run(data(), Arrays.asList(lines));
    }

    /** The printed lines of the last query: the columns line, then the rows. */
    private static List<String> lastQuery(String out) {
        // Starts at the last columns line, so index 0 is the columns line, index 1 the rows
        // header, and the data rows follow.
        List<String> lines = Arrays.asList(out.substring(out.lastIndexOf("  columns: ")).split("\n"));
        // Stops before the updated line printed after the rows. If that line is missing, indexOf
        // gives -1 and subList throws.
        return lines.subList(0, lines.indexOf("  updated: reportlistap"));
    }

    @Test
    public void openFillsOrgAccountCurrencyAndPeriodAndHidesTheMaterialCondition() throws Exception {
        String out = run("open sca_calcallitemrpt", "show");
        // A plain open fills the org, cost account, currency and period; the factory field stays
        // empty.
        assertTrue(out, out.contains("  org = 100 A100 Org A\n  fmanuorg = (empty)\n  costaccount = 10 CA10 Book A\n"
                + "  currency = 1 CNY Yuan\n  fperiod = 202603 202603 2026-03\n"));
        // The material group standard is defaulted but hidden, as are the empty group and material
        // conditions, until a show toggle reveals them.
        assertTrue(out, out.contains("  materialgrpstd = 730148448254487552 STD Basic (hidden)\n"
                + "  fmulmaterialgroup = (empty) (hidden)\n  fmulgroupmaterial = (empty) (hidden)\n"));

        // a user whose org is a factory gets no default org, no cost account and no factory field
        Path factoryUser = Files.createTempFile("cai", ".json");
        // Replacing the org id in the data text makes the user's org a factory. The key's exact
        // spacing must match the file, or the copy is unchanged.
        Files.writeString(factoryUser, Files.readString(data()).replace("\"orgId\": 100", "\"orgId\": 200"));
        out = ReportRunner.run(factoryUser, List.of("open sca_calcallitemrpt", "show org costaccount fmanuorg"));
        // show with field names prints only those fields, in the order asked.
        assertTrue(out, out.endsWith("  org = (empty)\n  costaccount = (empty)\n  fmanuorg = (empty) (hidden)\n"));
    }

    @Test
    public void openByLinkFillsTheFieldsAndTheTwoLinksQueryAtOnce() throws Exception {
        // The hpParam JSON fills the fields on open: cost account 11, currency 2, the two periods
        // as one multi-value, the cost object and the status. Here materialgrpstd stays empty
        // instead of taking the default a plain open gives.
        String out = run("open sca_calcallitemrpt hpParam={\"orgId\":100,\"costAccountId\":11,\"currencyId\":2,"
                + "\"periodIds\":[202602,202603],\"costObjectIds\":[10012],\"bizStatus\":\"A\"}",
                "show costaccount currency fperiod fcostobject bizstatus materialgrpstd");
        assertTrue(out, out.endsWith("  costaccount = 11 CA11 Book A USD\n  currency = 2 USD Dollar\n"
                + "  fperiod = 202602 202602 2026-02; 202603 202603 2026-03\n  fcostobject = 10012 CO2 Pump order\n"
                + "  bizstatus = A\n  materialgrpstd = (empty) (hidden)\n"));

        // Opened from the calculation result report, the fields come as key=value pairs with
        // bracketed lists, and the form queries at once. Cost center 10002 keeps CO2 and leaves
        // out the Motor order rows.
        out = run("open sca_calcallitemrpt fromCalcResultRpt=true org=100 costaccount=10 currency=1 fmanuorg=[201]"
                + " fperiod=[202603] fcostcenter=[10002]");
        assertTrue(out, out.contains("  rows (5): "));
        assertTrue(out, out.contains("    2026-03 | CC2 | Assembly | CO2 | Pump order | 201 |"));
        assertFalse(out, out.contains("CO1 | Motor order"));
        assertTrue(out, out.contains("  fmanuorg = 201 P201 Factory A2\n"));
        assertTrue(out, out.contains("  log: sca_calcallitemrpt 查询: 查询成功\n"));

        // Opened from cost confirmation, single values come without brackets and the form also
        // queries at once, here for one period, cost object and status.
        out = run("open sca_calcallitemrpt fromCostConfirm=true org=100 costaccount=10 currency=1 fperiod=202602"
                + " fcostobject=10011 bizstatus=B");
        assertTrue(out, out.contains("  rows (5): "));
        assertTrue(out, out.contains("    2026-02 | CC1 | Machining | CO1 | Motor order | 200 | 2001 | P1 | C | B |"));
        assertTrue(out, out.contains("  log: sca_calcallitemrpt 查询: 查询成功\n"));
    }

    @Test
    public void lookupsAreNarrowedAsThePluginSays() throws Exception {
        // The first nine lookups run with the defaults. The rest show the narrowing: factory 201
        // cuts cost centers and cost objects to CC2 and CO2, cost center 10001 cuts cost objects
        // to CO1, and group 12 cuts materials to M1 and M2.
        String out = run("open sca_calcallitemrpt", "f7 org", "f7 fmanuorg", "f7 costaccount", "f7 fperiod",
                "f7 fcostcenter", "f7 fcostobject", "f7 materialgrpstd", "f7 fmulmaterialgroup", "f7 fmulgroupmaterial",
                "set fmanuorg 201", "f7 fcostcenter", "f7 fcostobject", "set fmanuorg null", "set fcostcenter 10001",
                "f7 fcostobject", "set fmulmaterialgroup 12", "f7 fmulgroupmaterial");
        // The material group list prints its filter, the use org 100 and the defaulted group
        // standard.
        String[] lists = {
            "> f7 org\n  list bos_org (2)\n    100 A100 Org A\n    101 A101 Org B\n",
            "> f7 fmanuorg\n  list bos_org (2)\n    200 P200 Factory A1\n    201 P201 Factory A2\n",
            "> f7 costaccount\n  list cal_bd_costaccount (2)\n    10 CA10 Book A\n    11 CA11 Book A USD\n",
            "> f7 fperiod\n  list bd_period (2)\n    202602 202602 2026-02\n    202603 202603 2026-03\n",
            "> f7 fcostcenter\n  list bd_costcenter (2)\n    10001 CC1 Machining\n    10002 CC2 Assembly\n",
            "> f7 fcostobject\n  list cad_costobject (2)\n    10011 CO1 Motor order\n    10012 CO2 Pump order\n",
            "> f7 materialgrpstd\n  list bd_materialgroupstandard (1)\n    730148448254487552 STD Basic\n",
            "> f7 fmulmaterialgroup\n  list bd_materialgroup (2) {useOrgs=[100], groupStandard=730148448254487552}\n"
                    + "    12 0101 Metals\n    15 0201 Assemblies\n",
            "> f7 fmulgroupmaterial\n  list bd_material (3)\n    1001 M1 Plate\n    1002 M2 Wire\n    2001 P1 Motor\n",
            "> f7 fcostcenter\n  list bd_costcenter (1)\n    10002 CC2 Assembly\n",
            "> f7 fcostobject\n  list cad_costobject (1)\n    10012 CO2 Pump order\n",
            "> f7 fcostobject\n  list cad_costobject (1)\n    10011 CO1 Motor order\n",
            "> f7 fmulgroupmaterial\n  list bd_material (2)\n    1001 M1 Plate\n    1002 M2 Wire\n"};
        // Each expected list is checked on its own with contains, so the order between lists is
        // not pinned.
        for (String list : lists) {
            assertTrue(list + "\nin\n" + out, out.contains(list));
        }
        out = run("open sca_calcallitemrpt", "set org null", "f7 costaccount", "f7 fperiod", "f7 fcostobject");
        assertTrue(out, out.contains("> f7 costaccount\n  tip: 请先选择核算组织。\n  f7 costaccount cancelled\n"));
        assertTrue(out, out.contains("> f7 fperiod\n  tip: 请先选择核算组织。\n  f7 fperiod cancelled\n"));
        // The cost object lookup gives a tip that differs from the one the cost account and period
        // lookups give.
        assertTrue(out, out.contains("> f7 fcostobject\n  tip: 请先确认核算组织后再选择。\n  f7 fcostobject cancelled\n"));
        // no standard and no groups: the org's materials
        out = run("open sca_calcallitemrpt", "set materialgrpstd null", "f7 fmulgroupmaterial");
        // With the standard cleared and no group picked, the material lookup falls back to all
        // three of the org's materials.
        assertTrue(out, out.endsWith("> f7 fmulgroupmaterial\n  list bd_material (3)\n    1001 M1 Plate\n    1002 M2 Wire\n    2001 P1 Motor\n"));
    }

    @Test
    public void cascadesAndTheShowGroupAndShowDetailToggles() throws Exception {
        // One script, so each set command acts on the state left by the ones before it.
        String out = run("open sca_calcallitemrpt", "set costaccount 11", "set org 101", "set org 100",
                "set fmulgroupmaterial 1001", "set fmulmaterialgroup 12", "set fmulgroupmaterial 1002",
                "set materialgrpstd 2", "set showgroup true", "set isshowdetail true", "set isshowdetail false");
        // Cost account 11 brings its currency 2 and sets the period to 202602.
        assertTrue(out, out.contains("> set costaccount 11\n  costaccount = 11 CA11 Book A USD\n  currency = 2 USD Dollar\n"
                + "  fperiod = 202602 202602 2026-02\n"));
        // Org 101 takes its book 12 with currency 1 and hides the factory field.
        assertTrue(out, out.contains("> set org 101\n  org = 101 A101 Org B\n  costaccount = 12 CA12 Book B\n"
                + "  currency = 1 CNY Yuan\n  hidden: fmanuorg\n"));
        // Back on org 100, book 10 and period 202603 return and the factory field is shown again.
        assertTrue(out, out.contains("> set org 100\n  org = 100 A100 Org A\n  costaccount = 10 CA10 Book A\n"
                + "  fperiod = 202603 202603 2026-03\n  shown: fmanuorg\n"));
        // Picking group 12 clears the material 1001 chosen before it.
        assertTrue(out, out.contains("> set fmulmaterialgroup 12\n  fmulmaterialgroup = 12 0101 Metals\n"
                + "  fmulgroupmaterial = (empty)\n"));
        // Changing the standard to 2 clears both the group and the material.
        assertTrue(out, out.contains("> set materialgrpstd 2\n  materialgrpstd = 2 STD2 Cost\n  fmulmaterialgroup = (empty)\n"
                + "  fmulgroupmaterial = (empty)\n"));
        assertTrue(out, out.contains("> set showgroup true\n  showgroup = true\n  shown: fmulmaterialgroup, materialgrpstd\n"));
        // Turning detail on also turns showgroup off and shows the material condition.
        assertTrue(out, out.contains("> set isshowdetail true\n  showgroup = false\n  isshowdetail = true\n"
                + "  shown: fmulgroupmaterial\n"));
        // Turning detail off hides all three material condition fields.
        assertTrue(out, out.endsWith("> set isshowdetail false\n  isshowdetail = false\n"
                + "  hidden: fmulgroupmaterial, fmulmaterialgroup, materialgrpstd\n"));
    }

    @Test
    public void queryGivesDetailSubtotalPeriodCostCenterAndTotalRowsInGroupedColumnsAndIsLogged() throws Exception {
        // Two periods with neither toggle on: element rows only, with no material or group
        // columns.
        String out = run("open sca_calcallitemrpt", "set fperiod 202602,202603", "query");
        List<String> q = lastQuery(out);
        String columns = q.get(0);
        assertTrue(columns, columns.contains(", subelementname 成本子要素, costcenter 成本中心ID (hidden),"));
        // Grouped headers print as brackets: the group key, its title, then the child columns.
        assertTrue(columns, columns.contains("[compdiff 本期完工: pdcompqty 数量, pdcompanount 金额]"));
        assertTrue(columns, columns.contains("[totaldiff 累计完工: totalqty 数量, totalamount 金额, stdqty 标准数量 (hidden), stdamount 标准金额,"
                + " totalupdatediff 未结转差异 (hidden)]"));
        // Without detail, the completion settlement group holds only the actual difference column.
        assertTrue(columns, columns.endsWith("[multdiff 完工结算差异: diff 实际差异额]"));
        assertFalse(columns, columns.contains("materialnum") || columns.contains("materialgroup") || columns.contains("diffamount 已结转差异"));
        // Each cost object's element rows follow its subtotal row, then come cost center, period
        // and grand total rows. Amounts add up through the levels: 2026-03 CC1 pdcurramount is 50
        // + 10 + 8 = 68, the period total is 30 + 68 = 98, and the grand total is 10 + 98 = 108.
        // Quantity columns print 0 on the cost center, period and grand total rows.
        assertEquals(Arrays.asList(
            "  rows (14): periodname | costcenternum | costcentername | costobjectnum | costobjectname | manuorg | product"
                + " | productnum | producttype | bizstatus | element | elementnum | subelementnum | subelementname | pdstartqty"
                + " | pdstartamount | pdcurrqty | pdcurramount | pdcompqty | pdcompanount | pdendqty | pdendamount | totalqty"
                + " | totalamount | stdamount | diff",
            "    2026-02 | CC1 | Machining | CO1 | Motor order | 200 | 2001 | P1 | C | B |  |  |  | 小计 | 0.00 | 0.00 | 1.00 | 10.00 | 0.00 | 0.00 | 1.00 | 10.00 | 0.00 | 0.00 | 0.00 | 0.00",
            "    2026-02 | CC1 | Machining | CO1 | Motor order | 200 | 2001 | P1 | C | B | 61 | E1 | S1 | Material | 0.00 | 0.00 | 1.00 | 10.00 | 0.00 | 0.00 | 1.00 | 10.00 | 0.00 | 0.00 | 0.00 | 0.00",
            "    2026-02 | CC1 | Machining小计 | CO1 |  | 0 | 0 |  |  |  |  |  |  |  | 0 | 0.00 | 0 | 10.00 | 0 | 0.00 | 0 | 10.00 | 0 | 0.00 | 0.00 | 0.00",
            "    2026-02小计 | CC1 |  |  |  | 0 | 0 |  |  |  |  |  |  |  | 0 | 0.00 | 0 | 10.00 | 0 | 0.00 | 0 | 10.00 | 0 | 0.00 | 0.00 | 0.00",
            "    2026-03 | CC2 | Assembly | CO2 | Pump order | 201 | 2002 | P2 | C | A |  |  |  | 小计 | 0.00 | 0.00 | 1.00 | 30.00 | 1.00 | 30.00 | 0.00 | 0.00 | 1.00 | 30.00 | 30.00 | 0.00",
            "    2026-03 | CC2 | Assembly | CO2 | Pump order | 201 | 2002 | P2 | C | A | 61 | E1 | S1 | Material | 0.00 | 0.00 | 1.00 | 30.00 | 1.00 | 30.00 | 0.00 | 0.00 | 1.00 | 30.00 | 30.00 | 0.00",
            "    2026-03 | CC2 | Assembly小计 | CO2 |  | 0 | 0 |  |  |  |  |  |  |  | 0 | 0.00 | 0 | 30.00 | 0 | 30.00 | 0 | 0.00 | 0 | 30.00 | 30.00 | 0.00",
            "    2026-03 | CC1 | Machining | CO1 | Motor order | 200 | 2001 | P1 | C | B |  |  |  | 小计 | 1.00 | 17.00 | 3.00 | 68.00 | 2.00 | 59.00 | 2.00 | 26.00 | 2.00 | 59.00 | 55.00 | 4.00",
            "    2026-03 | CC1 | Machining | CO1 | Motor order | 200 | 2001 | P1 | C | B | 61 | E1 | S1 | Material | 1.00 | 10.00 | 5.00 | 50.00 | 4.00 | 40.00 | 2.00 | 20.00 | 4.00 | 40.00 | 38.00 | 2.00",
            "    2026-03 | CC1 | Machining | CO1 | Motor order | 200 | 2001 | P1 | C | B | 61 | E1 | S1 | Material | 0.00 | 5.00 | 2.00 | 10.00 | 2.00 | 10.00 | 0.00 | 5.00 | 2.00 | 10.00 | 9.00 | 1.00",
            "    2026-03 | CC1 | Machining | CO1 | Motor order | 200 | 2001 | P1 | C | B | 62 | E2 | S2 | Wages | 0.00 | 2.00 | 0.00 | 8.00 | 0.00 | 9.00 | 0.00 | 1.00 | 0.00 | 9.00 | 8.00 | 1.00",
            "    2026-03 | CC1 | Machining小计 | CO1 |  | 0 | 0 |  |  |  |  |  |  |  | 0 | 17.00 | 0 | 68.00 | 0 | 59.00 | 0 | 26.00 | 0 | 59.00 | 55.00 | 4.00",
            "    2026-03小计 | CC1 |  |  |  | 0 | 0 |  |  |  |  |  |  |  | 0 | 17.00 | 0 | 98.00 | 0 | 89.00 | 0 | 26.00 | 0 | 89.00 | 85.00 | 4.00",
            "    合计 |  |  |  |  | 0 | 0 |  |  |  |  |  |  |  | 0 | 17.00 | 0 | 108.00 | 0 | 89.00 | 0 | 36.00 | 0 | 89.00 | 85.00 | 4.00"),
            q.subList(1, q.size()));
        // The updated line comes before the log line, and the log line ends the transcript.
        assertTrue(out, out.endsWith("  updated: reportlistap\n  log: sca_calcallitemrpt 查询: 查询成功\n"));
    }

    @Test
    public void showGroupKeepsTheGroupColumnsAndShowDetailTheMaterialRows() throws Exception {
        // showgroup adds the group name and number columns but still no material number.
        String out = run("open sca_calcallitemrpt", "set showgroup true", "query");
        String columns = lastQuery(out).get(0);
        assertTrue(columns, columns.contains("subelementname 成本子要素, materialgroup 物料分组, materialgroupnumber 物料分组编码, costcenter"));
        assertFalse(columns, columns.contains("materialnum"));

        // Detail mode narrowed to cost object 10011.
        out = run("open sca_calcallitemrpt", "set isshowdetail true", "set fcostobject 10011", "query");
        List<String> q = lastQuery(out);
        columns = q.get(0);
        // The material id column stays hidden, while its number and unit are shown.
        assertTrue(columns, columns.contains("materialgroupnumber 物料分组编码, material 物料 (hidden), materialnum 物料编码, unit 计量单位,"));
        // With detail on, totalqty takes another title and stdqty is no longer hidden.
        assertTrue(columns, columns.contains("[totaldiff 累计完工: totalqty 实际用量, totalamount 金额, stdqty 标准数量, stdamount 标准金额,"));
        // The settlement group swaps the single diff column for quantity difference and
        // carried-over difference.
        assertTrue(columns, columns.endsWith("[multdiff 完工结算差异: diffqty 量差, diffamount 已结转差异]"));
        assertFalse(columns, columns.contains("diff 实际差异额"));
        // the material rows keep their material and unit; a row without material gets unit 9; datatype 2 rows stay out
        assertTrue(out, q.contains("    2026-03 | CC1 | Machining | CO1 | Motor order | 200 | 2001 | P1 | C | B | 61 | E1 | S1 | Material"
                + " | 12 | 0101 | M2 | 2 | 0 | 0 | 0.00 | 5.00 | 2.00 | 10.00 | 2.00 | 10.00 | 0.00 | 5.00 | 2.00 | 10.00 | 2.00 | 9.00 | 0.00 | 1.00"));
        assertTrue(out, q.contains("    2026-03 | CC1 | Machining | CO1 | Motor order | 200 | 2001 | P1 | C | B | 62 | E2 | S2 | Wages"
                + " | 15 | 0201 |  | 9 | 0 | 0 | 0.00 | 2.00 | 0.00 | 8.00 | 0.00 | 9.00 | 0.00 | 1.00 | 0.00 | 9.00 | 0.00 | 8.00 | 0.00 | 1.00"));
        // Nine lines: the columns line, the rows header and seven rows.
        assertEquals(out, 9, q.size());

        // another standard's groups: its group numbers, and only the element rows in the picked group
        out = run("open sca_calcallitemrpt", "set showgroup true", "set materialgrpstd 2", "set fmulmaterialgroup 21", "query");
        q = lastQuery(out);
        // Seven lines: the columns line, the rows header and five rows.
        assertEquals(out, 7, q.size());
        assertTrue(out, q.contains("    2026-03 | CC1 | Machining | CO1 | Motor order | 200 | 2001 | P1 | C | B | 61 | E1 | S1 | Material"
                + " | 21 | C1 | 0.00 | 5.00 | 2.00 | 10.00 | 2.00 | 10.00 | 0.00 | 5.00 | 2.00 | 10.00 | 9.00 | 1.00"));
    }

    @Test
    public void queryWithoutARequiredFieldIsRefusedWithTheTip() throws Exception {
        String out = run("open sca_calcallitemrpt", "set currency null", "query");
        // With the currency cleared, the query is refused with the required-fields tip and no
        // rows.
        assertTrue(out, out.endsWith("> query\n  tip: 有必填内容未填写。\n"));
        out = run("open sca_calcallitemrpt", "set materialgrpstd null", "query");
        // A plain open also treats the group standard as required.
        assertTrue(out, out.endsWith("> query\n  tip: 有必填内容未填写。\n"));
        // opened by a link, the standard may stay empty
        out = run("open sca_calcallitemrpt source=HyperLink", "set materialgrpstd null", "query");
        // With source=HyperLink, the same empty standard passes and the query is logged as a
        // success.
        assertTrue(out, out.endsWith("  log: sca_calcallitemrpt 查询: 查询成功\n"));
    }
}
