package com.mitera.rui.sdk.reader;

import static org.junit.Assert.assertEquals;

import java.util.TimeZone;

import org.junit.Test;

public class ReaderTest {

	@Test
	public void offsetBetweenMinusOneAndZeroHoursKeepsItsSign() throws Exception {
		TimeZone before = TimeZone.getDefault();
		try {
			TimeZone.setDefault(TimeZone.getTimeZone("GMT-00:30"));
			assertEquals("-0030", ReaderUtil.getReader().readTZUTCOffset());
		} finally {
			TimeZone.setDefault(before);
		}
	}
}
