package kd.bos.servicehelper;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Stand-in for the platform's master data classification service, answering from the stand-in
 * database: an org may use the "bd_materialgroupstandard" rows created by itself or an org above
 * it; groups ("bd_materialgroup") belong to a standard. The flag the callers pass is not used.
 */
public class MasterDataStandardService implements IMasterDataStandardService {

	@Override
	public Set<Long> getGroupStandardByOrgs(String entityName, List<Long> orgIds, Boolean flag) {
		Set<Long> ids = new LinkedHashSet<>();
		for (Long orgId : orgIds) {
			QFilter filter = BaseDataServiceHelper.getBaseDataFilter("bd_materialgroupstandard", orgId);
			for (Object id : QueryServiceHelper.queryPrimaryKeys("bd_materialgroupstandard", filter.toArray(), null, -1)) {
				ids.add((Long) id);
			}
		}
		return ids;
	}

	@Override
	public QFilter getGroupByOrgs(String entityName, List<Long> orgIds, Object standardId, Boolean flag) {
		return new QFilter("standard", "=", standardId)
				.and(new QFilter("standard", "in", getGroupStandardByOrgs(entityName, orgIds, flag)));
	}
}
