package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MemoryDB;

/**
 * Stand-in for the platform's org service, from the stand-in database: "bos_org" rows (number,
 * name, orgfunctions = comma list of function codes such as "10" accounting, "04" production,
 * "05" inventory, parent) and "bos_org_relation" rows (fromview, toview, fromorg, toorg).
 */
public class OrgUnitServiceHelper {

	/** Whether the org has that function. */
	public static boolean checkOrgFunction(Long orgId, String orgFunction) {
		return hasFunction(MemoryDB.find("bos_org", orgId), orgFunction);
	}

	private static boolean hasFunction(Map<String, Object> org, String orgFunction) {
		Object functions = org == null ? null : org.get("orgfunctions");
		return functions != null && Arrays.asList(functions.toString().split("\\s*,\\s*")).contains(orgFunction);
	}

	/** The orgs the org delegates to from one function view to another, by the relation rows. */
	public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId) {
		Set<Long> result = new LinkedHashSet<>();
		for (Map<String, Object> rel : MemoryDB.rows("bos_org_relation")) {
			if (fromViewType.equals(String.valueOf(rel.get("fromview")))
					&& toViewType.equals(String.valueOf(rel.get("toview")))
					&& orgId != null && orgId.equals(MemoryDB.toId(rel.get("fromorg")))) {
				result.add(MemoryDB.toId(rel.get("toorg")));
			}
		}
		return new ArrayList<>(result);
	}

	/** As the three-argument form; the stand-in has no use for the flag the callers pass (true). */
	public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId, boolean flag) {
		return getAllToOrg(fromViewType, toViewType, orgId);
	}

	/**
	 * The orgs below the given ones (through "parent") that have the view's function (view 4 =
	 * function "04"), and the given orgs themselves when includeSelf.
	 */
	public static List<Long> getAllSubordinateOrgs(long viewType, List<Long> orgIds, boolean includeSelf) {
		String function = String.format("%02d", viewType);
		Set<Long> result = new LinkedHashSet<>();
		if (includeSelf) {
			result.addAll(orgIds);
		}
		Collection<Long> level = orgIds;
		while (!level.isEmpty()) {
			List<Long> next = new ArrayList<>();
			for (Map<String, Object> org : MemoryDB.rows("bos_org")) {
				Long parent = MemoryDB.toId(org.get("parent"));
				Long id = MemoryDB.toId(org.get("id"));
				if (parent != null && level.contains(parent) && !next.contains(id)) {
					next.add(id);
					if (hasFunction(org, function)) {
						result.add(id);
					}
				}
			}
			level = next;
		}
		return new ArrayList<>(result);
	}

	/** Stub-internal: the org and the orgs above it (through "parent"), nearest first. */
	public static List<Long> getOrgAndAncestors(Long orgId) {
		List<Long> result = new ArrayList<>();
		Long id = orgId;
		while (id != null && !result.contains(id)) {
			result.add(id);
			Map<String, Object> org = MemoryDB.find("bos_org", id);
			id = org == null ? null : MemoryDB.toId(org.get("parent"));
		}
		return result;
	}

	/** Stub-internal: a filter on "createorg" keeping rows created by the org or an org above it. */
	public static QFilter createOrgFilter(Long orgId) {
		return new QFilter("createorg", "in", getOrgAndAncestors(orgId));
	}
}
