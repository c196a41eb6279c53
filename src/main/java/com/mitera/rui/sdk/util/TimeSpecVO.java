package com.mitera.rui.sdk.util;

/**
 * A point in time or a span, as seconds and microseconds. The no-argument form is the zero time.
 */
public class TimeSpecVO {

	/**
	 * Public and mutable, which is why SystemInfo.getTimestamp returns a copy.
	 */
	public long sec;
	/**
	 * Holds 0 to 999999 when produced by TimeUtil; the constructors do not check it.
	 */
	public long usec;

	public TimeSpecVO() {
		this(0, 0);
	}

	public TimeSpecVO(long sec, long usec) {
		this.sec = sec;
		this.usec = usec;
	}

	public TimeSpecVO(TimeSpecVO other) {
		this(other.sec, other.usec);
	}
}
