package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicPropertyCollection;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.servicehelper.MemoryDB;

/**
 * Stand-in for the platform's entity type: a name and an ordered list of properties. A property
 * that refers (in the data file's "$refs") to the entity itself is a ParentBasedataProp.
 */
public class MainEntityType {
	private final String name;
	private final DynamicPropertyCollection properties = new DynamicPropertyCollection();

	public MainEntityType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public DynamicPropertyCollection getProperties() {
		return properties;
	}

	public DynamicProperty getProperty(String propertyName) {
		return properties.get(propertyName);
	}

	/** Stub-internal: adds the property when absent and returns it. */
	public DynamicProperty addProperty(String propertyName) {
		DynamicProperty p = properties.get(propertyName);
		if (p == null) {
			p = name.equals(MemoryDB.refEntity(name, propertyName))
					? new ParentBasedataProp(propertyName) : new DynamicProperty(propertyName);
			properties.add(p);
		}
		return p;
	}

	@Override
	public String toString() {
		return name;
	}
}
