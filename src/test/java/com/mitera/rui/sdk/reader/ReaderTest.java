package com.mitera.rui.sdk.reader;

import static org.junit.Assert.assertEquals;

import java.util.TimeZone;

import org.junit.Test;

public class ReaderTest {

	@Test
	public void offsetBetweenMinusOneAndZeroHoursKeepsItsSign() throws Exception {
		TimeZone before = TimeZone.getDefault();
		try {
			// Half an hour west is under one hour, so the hours part is 0 and the "-" must come
			// from the offset itself.
			TimeZone.setDefault(TimeZone.getTimeZone("GMT-00:30"));
			assertEquals("-0030", ReaderUtil.getReader().readTZUTCOffset());
		} finally {
			// Restore the default zone so later tests run in the usual zone.
			TimeZone.setDefault(before);
		}
	}

	@Test
	public void ramThatCannotBeQueriedIsAnErrorValue() {
		// here the wmic command cannot run, so the query gives the error value
		assertEquals(ReaderUtil.ERROR_VALUE, new ReaderWindows().readRAM());
	}
}
