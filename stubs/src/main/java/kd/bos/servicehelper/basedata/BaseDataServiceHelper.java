package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * Stand-in for the platform's basedata service. An org may use the basedata rows created
 * ("createorg") by itself or by an org above it.
 */
public class BaseDataServiceHelper {
	public static QFilter getBaseDataFilter(String entityName, Long orgId) {
		return OrgUnitServiceHelper.createOrgFilter(orgId);
	}
}
