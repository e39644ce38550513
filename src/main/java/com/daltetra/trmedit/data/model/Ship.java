/*
 * Represents a ship as a CodedItem whose name is stored as its description, with a type parsed
 * from text. Ships are equal by code but sorted by name.
 */
package com.daltetra.trmedit.data.model;

import java.io.Serializable;

public class Ship extends CodedItem implements Serializable {

	public enum Type {
		FERRY("Ferry"), FAST_FERRY("FastFerry");
		
		private String value;

		private Type(String value) {
			this.value = value;
		}

		public boolean equals(Type type) {
			return value.equals(type.value);
		}

		/**
		 * Only the exact text FastFerry maps to FAST_FERRY; any other string, including other
		 * casing, gives FERRY.
		 */
		public static Type fromString(String type) {
			if (type.equals(FAST_FERRY.value)) {
				return FAST_FERRY;
			} else {
				return FERRY;
			}
		}
	}

	private static final long serialVersionUID = -6362002671623571236L;

	private Type ferryType;

	public Ship() {
		super();
	}

	public String getName() {
		return getDescription();
	}

	public void setName(String name) {
		setDescription(name);
	}

	public Type getFerryType() {
		return ferryType;
	}

	public void setFerryType(String ferryType) {
		this.ferryType = Type.fromString(ferryType);
	}

	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		if (o instanceof Ship) {
			Ship ship = (Ship) o;
			return getCode().equals(ship.getCode());
		} else {
			return false;
		}
	}

	@Override
	public int compareTo(CodedItem another) {
		if (!(another instanceof Ship)) {
			return -1;
		}
		// Ships without a name sort last; any non-Ship item makes this Ship come first (-1).
		return getName() == null ? 1 : ((Ship) another).getName() == null ? -1 : getName().compareTo(((Ship) another).getName());
	}
}
