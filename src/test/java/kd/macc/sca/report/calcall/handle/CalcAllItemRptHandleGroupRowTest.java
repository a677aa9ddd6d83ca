/*
 * Runs CalcAllItemRptHandleGroupRow.getClassifiedMaterialDataSet against a JSON fixture loaded
 * once into MemoryDB. Each test varies the selected groups and the group standard. The resulting
 * dataset is flattened into a sorted map from material number to group number, long number and
 * unit, and compared as a string.
 */
package kd.macc.sca.report.calcall.handle;

import static org.junit.Assert.assertEquals;

import java.net.URISyntaxException;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryDB;

/** Material groups of a standard read by the report's own query from bd_materialgroupdetail. */
public class CalcAllItemRptHandleGroupRowTest {

	@BeforeClass
	public static void loadData() throws URISyntaxException {
		// Loaded once for the class. All three tests read the same fixture.
		MemoryDB.load(Paths.get(CalcAllItemRptHandleGroupRowTest.class.getResource("/materialgroups.json").toURI()));
	}

	/** material number -> "group number/long number/unit", in material order. */
	private static Map<String, String> groupsByMaterial(DataSet ds) {
		// TreeMap sorts by material number, so toString is stable whatever order the dataset
		// yields rows in. If a material appeared twice, only its last row would be kept.
		Map<String, String> result = new TreeMap<>();
		for (Row row : ds) {
			result.put(row.getString("materialnumber"), row.getString("materialgroupnumber") + "/"
					+ row.getString("longnumber") + "/" + row.getLong("unit"));
		}
		return result;
	}

	@Test
	public void defaultStandardGivesEveryMaterialItsGroup() {
		// A null group collection and a null standard: every material in the fixture comes back
		// with its group.
		DataSet ds = CalcAllItemRptHandleGroupRow.getClassifiedMaterialDataSet(null, false, null);
		assertEquals("{M-001=01/01/1, M-002=0101/01!0101/1, M-003=011/011/1, P-001=02/02/1}",
				groupsByMaterial(ds).toString());
	}

	@Test
	public void chosenGroupKeepsItsSubgroupsButNotLookalikeNumbers() {
		DynamicObjectCollection groups = new DynamicObjectCollection();
		// Selects group 11 under the standard loaded next. The expected map keeps long numbers 01
		// and 01!0101 but drops 011, even though "011" begins with "01".
		groups.add(BusinessDataServiceHelper.loadSingleFromCache(11L, "bd_materialgroup"));
		DataSet ds = CalcAllItemRptHandleGroupRow.getClassifiedMaterialDataSet(groups, false,
				BusinessDataServiceHelper.loadSingleFromCache(730148448254487552L, "bd_materialgroupstandard"));
		assertEquals("{M-001=01/01/1, M-002=0101/01!0101/1}", groupsByMaterial(ds).toString());
	}

	@Test
	public void otherStandardReadsOnlyItsOwnDetails() {
		// An empty collection rather than null, under standard 2: only that standard's single
		// detail (M-001 in C1) is returned.
		DataSet ds = CalcAllItemRptHandleGroupRow.getClassifiedMaterialDataSet(new DynamicObjectCollection(), false,
				BusinessDataServiceHelper.loadSingleFromCache(2L, "bd_materialgroupstandard"));
		assertEquals("{M-001=C1/C1/1}", groupsByMaterial(ds).toString());
	}
}
