package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** Stand-in for the platform's group (tree) basedata property. */
public class GroupProp extends DynamicProperty {
	public GroupProp(String name) {
		super(name);
	}
}
