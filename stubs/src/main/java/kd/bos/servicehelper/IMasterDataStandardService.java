package kd.bos.servicehelper;

import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;

/** Stand-in for the platform's master data classification service (material group standards). */
public interface IMasterDataStandardService {
	/** Ids of the group standards of an entity the orgs may use. */
	Set<Long> getGroupStandardByOrgs(String entityName, List<Long> orgIds, Boolean flag);

	/** A filter on "bd_materialgroup" keeping the groups of that standard, if the orgs may use it. */
	QFilter getGroupByOrgs(String entityName, List<Long> orgIds, Object standardId, Boolean flag);
}
