package com.mitera.rui.sdk;

/**
 * The ids are fixed; changing one changes what is stored and read back.
 */
public enum RUIKeyStatus implements RUIKeyData {
	UNKNOWN(0), YES(1), NO(2);

	private final int id;

	RUIKeyStatus(int id) {
		this.id = id;
	}

	@Override
	public int getId() {
		return id;
	}

	/**
	 * The status with this id; UNKNOWN for any other.
	 */
	public static RUIKeyStatus fromId(int id) {
		for (RUIKeyStatus rc : values()) {
			if (rc.id == id) return rc;
		}
		return UNKNOWN;
	}
}
