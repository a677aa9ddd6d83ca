package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;

/** Stand-in for the platform's property collection of an entity type: a list, also looked up by name. */
public class DynamicPropertyCollection extends ArrayList<DynamicProperty> {
	private static final long serialVersionUID = 1L;

	/** The property of that name (case-insensitive), or null. */
	public DynamicProperty get(String name) {
		for (DynamicProperty p : this) {
			if (p.getName().equalsIgnoreCase(name)) {
				return p;
			}
		}
		return null;
	}

	public boolean containsKey(String name) {
		return get(name) != null;
	}
}
