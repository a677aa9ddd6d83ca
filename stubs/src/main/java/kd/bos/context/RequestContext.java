package kd.bos.context;

import kd.bos.servicehelper.MemoryDB;

/** Stand-in for the platform's request context: the user and org of the data file's "$context". */
public class RequestContext {
	private static final RequestContext CURRENT = new RequestContext();

	public static RequestContext get() {
		return CURRENT;
	}

	public static RequestContext getOrCreate() {
		return CURRENT;
	}

	public long getOrgId() {
		Long id = MemoryDB.toId(MemoryDB.context().get("orgId"));
		return id == null ? 0L : id;
	}

	public long getCurrUserId() {
		Long id = MemoryDB.toId(MemoryDB.context().get("userId"));
		return id == null ? 0L : id;
	}
}
