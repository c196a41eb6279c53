/*
 * Tests how MessageUtil applies the lines of a server reply to a ConfigFile and a ReachOutManager.
 * Each processing call returns true only when its part of the reply is found and usable. Values
 * are checked both on the ConfigFile that was passed in and on a new ConfigFile read from the same
 * path, which shows what was written to disk. The reach-out test records handler calls in a queue
 * to count them and read their arguments.
 */
package com.mitera.rui.sdk.message;

import static org.junit.Assert.*;

import com.mitera.rui.sdk.config.ConfigFile;
import com.mitera.rui.sdk.core.ReachOutManager;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MessageUtilTest {
	/**
	 * JUnit gives each test a new empty folder and deletes it afterwards, so one test's config
	 * file is never seen by another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private String path;
	private ConfigFile file;

	@Before
	public void setUp() throws Exception {
		path = tmp.getRoot() + "/p.cfg";
		file = new ConfigFile(path);
	}

	private static List<String> lines(String... lines) {
		return Arrays.asList(lines);
	}

	@Test
	public void clientIDLineSetsIDAndBlankKeepsIt() throws Exception {
		// The INSTRUCTION line before it shows the CLIENTID line need not come first. Rereading
		// from the path proves the ID was saved to the file.
		assertTrue(MessageUtil.processClientIDLine(lines("INSTRUCTION:X", "CLIENTID:ABC"), file));
		assertEquals("ABC", new ConfigFile(path).getClientID());
		// An empty value after the colon returns false, and so does a reply with no CLIENTID line.
		// In both cases the saved "ABC" stays unchanged.
		assertFalse(MessageUtil.processClientIDLine(lines("CLIENTID:"), file));
		assertFalse(MessageUtil.processClientIDLine(lines("OK"), file));
		assertEquals("ABC", file.getClientID());
	}

	@Test
	public void configSectionUpdatesFileUntilNextHeader() throws Exception {
		// The section runs from "****CONFIG" up to "****REACHOUT". PERMANENTDISABLE after that
		// header is not applied, so it is asserted false below. The "no colon" line is skipped
		// without failing the call.
		assertTrue(MessageUtil.processConfigSection(lines("INSTRUCTION:UPLOAD", "****CONFIG", "CONFIGVERSION:7", "no colon",
				"AUTOSYNCTHRESHOLD:30", "BACKOFF:600", "****REACHOUT", "PERMANENTDISABLE:true"), file));
		ConfigFile reread = new ConfigFile(path);
		assertEquals("7", reread.getConfigVersion());
		assertEquals(30, reread.getAutoSyncTimeThresholdMin());
		assertTrue(reread.isDuringBackoff());
		assertFalse(reread.getPermanentDisableFlag());
		// With no "****CONFIG" header, the call returns false and CONFIGVERSION:9 is ignored.
		assertFalse(MessageUtil.processConfigSection(lines("CLIENTID:X", "CONFIGVERSION:9"), file));
		assertEquals("7", file.getConfigVersion());
	}

	@Test
	public void reachOutSectionReachesHandlerOnlyWhenComplete() throws Exception {
		// poll below waits up to ten seconds, so the test passes even if the handler runs on
		// another thread.
		BlockingQueue<String> calls = new ArrayBlockingQueue<>(4);
		ReachOutManager manager = new ReachOutManager();
		manager.setHandler((w, h, p, m) -> calls.add(w + "|" + h + "|" + p + "|" + m));
		String dim = "DIMENSIONS:800x600", pos = "SCREENPOSITION:3", msg = "MESSAGECONTENT:hello";
		// In order, these replies hold: a line without a colon, an unknown tag, dimensions without
		// an "x", a missing width, a missing height, a non-numeric position, no message, no
		// position, and no section header.
		List<List<String>> bad = Arrays.asList(lines("****REACHOUT", dim, "garbage", pos, msg),
				lines("****REACHOUT", dim, "COLOR:red", pos, msg), lines("****REACHOUT", "DIMENSIONS:800600", pos, msg),
				lines("****REACHOUT", "DIMENSIONS:x600", pos, msg), lines("****REACHOUT", "DIMENSIONS:800x", pos, msg),
				lines("****REACHOUT", dim, "SCREENPOSITION:left", msg), lines("****REACHOUT", dim, pos),
				lines("****REACHOUT", dim, msg), lines(dim, pos, msg));
		for (List<String> reply : bad) {
			assertFalse(reply.toString(), MessageUtil.processReachOutSection(reply, manager));
		}
		assertTrue(MessageUtil.processReachOutSection(lines("INSTRUCTION:UPLOAD", "****REACHOUT", dim, pos, msg, "****END"), manager));
		// "800x600" is split into width 800 and height 600. These are passed with position 3 and
		// the message text.
		assertEquals("800|600|3|hello", calls.poll(10, TimeUnit.SECONDS));
		// Only the one complete reply reached the handler; none of the rejected ones did.
		assertTrue(calls.isEmpty());
	}
}
