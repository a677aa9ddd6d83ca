package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.entity.MainEntityType;

/** Stand-in for the platform's collection of data entities: a list whose addNew() makes a row of its item type. */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
	private static final long serialVersionUID = 1L;
	private final transient MainEntityType itemType;

	public DynamicObjectCollection() {
		this(new MainEntityType(""));
	}

	public DynamicObjectCollection(MainEntityType itemType) {
		this.itemType = itemType;
	}

	public DynamicObject addNew() {
		DynamicObject row = new DynamicObject(itemType);
		add(row);
		return row;
	}
}
