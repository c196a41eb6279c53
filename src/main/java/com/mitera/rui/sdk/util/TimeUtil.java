/*
 * Builds and combines seconds-plus-microseconds times. now reads the wall clock, sub subtracts
 * through a single microsecond count, and fullAsMicro gives that count.
 */
package com.mitera.rui.sdk.util;

public final class TimeUtil {

	private static final long MICRO_PER_SEC = 1000000L;

	private TimeUtil() {
		super();
	}

	// ===================================================================================
	public static TimeSpecVO now() {
		// The clock has millisecond resolution, so usec from now is always a multiple of 1000.
		long micro = System.currentTimeMillis() * 1000L;
		return new TimeSpecVO(micro / MICRO_PER_SEC, micro % MICRO_PER_SEC);
	}

	// ===================================================================================
	/**
	 * a - b, with the microseconds kept between 0 and 999999.
	 */
	public static TimeSpecVO sub(TimeSpecVO a, TimeSpecVO b) {
		long micro = fullAsMicro(a) - fullAsMicro(b);
		// floorDiv and floorMod keep usec in 0..999999 for negative spans too: a span of -1500000
		// µs becomes sec -2, usec 500000.
		return new TimeSpecVO(Math.floorDiv(micro, MICRO_PER_SEC), Math.floorMod(micro, MICRO_PER_SEC));
	}

	// ===================================================================================
	public static long fullAsMicro(TimeSpecVO t) {
		// The input is not normalised first, so a usec outside 0..999999 is simply added in.
		return t.sec * MICRO_PER_SEC + t.usec;
	}
}
