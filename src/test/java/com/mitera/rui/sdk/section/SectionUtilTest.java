/*
 * Checks the text that SectionUtil builds for request sections. This covers "****NAME" headers,
 * "TAG:value" lines ending in a newline, and lists joined by "&&" where an "&" inside an item is
 * escaped with a backslash.
 */
package com.mitera.rui.sdk.section;

import static org.junit.Assert.assertEquals;

import com.mitera.rui.sdk.util.FlaggedString;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class SectionUtilTest {

	@Test
	public void headerAndTaggedValues() {
		assertEquals("****SYSINFO\n", SectionUtil.formatSectionHeader("SYSINFO"));
		assertEquals("RAM:8192\n", SectionUtil.formatTaggedValue("RAM", "8192"));
		// A tag that already ends in a colon gets no second one.
		assertEquals("CORECOUNT:4\n", SectionUtil.formatTaggedValue("CORECOUNT:", 4));
		FlaggedString value = new FlaggedString();
		assertEquals("", SectionUtil.formatTaggedValue("PRODVERSION", value));
		// An unset FlaggedString gives an empty string for both tag forms. Once set, a short tag
		// becomes "C" plus at least two digits: 7 gives C07 and 42 gives C42.
		assertEquals("", SectionUtil.formatTaggedValue((short) 7, value));
		value.set("v");
		assertEquals("PRODVERSION:v\n", SectionUtil.formatTaggedValue("PRODVERSION", value));
		assertEquals("C07:v\n", SectionUtil.formatTaggedValue((short) 7, value));
		assertEquals("C42:v\n", SectionUtil.formatTaggedValue((short) 42, value));
	}

	@Test
	public void tagColonAndListQuoting() {
		assertEquals("RAM:", SectionUtil.formatTag("RAM"));
		assertEquals("RAM:", SectionUtil.formatTag("RAM:"));
		assertEquals("a&&b\\&c&&d", SectionUtil.formatValue(Arrays.asList("a", "b&c", "d")));
		assertEquals("", SectionUtil.formatValue(Collections.<String>emptyList()));
	}
}
