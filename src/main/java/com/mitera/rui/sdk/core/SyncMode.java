package com.mitera.rui.sdk.core;

/**
 * NORMAL syncs as usual; OPTING_OUT sends the opt-out once and then nothing; NO_COMMUNICATIONS
 * sends nothing at all.
 */
public enum SyncMode {
	NORMAL, OPTING_OUT, NO_COMMUNICATIONS
}
