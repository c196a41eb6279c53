package com.mitera.rui.sdk;

/**
 * The ids are fixed; changing one changes what is stored and read back.
 */
public enum RUIKeyType implements RUIKeyData {
	UNKNOWN(0), EVALUATION(1), PURCHASED(2), FREEWARE(3);

	private final int id;

	RUIKeyType(int id) {
		this.id = id;
	}

	@Override
	public int getId() {
		return id;
	}

	/**
	 * The type with this id; UNKNOWN for any other.
	 */
	public static RUIKeyType fromId(int id) {
		for (RUIKeyType rc : values()) {
			if (rc.id == id) return rc;
		}
		return UNKNOWN;
	}
}
