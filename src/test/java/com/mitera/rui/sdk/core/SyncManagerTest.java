/*
 * Checks how often a SyncManager reaches the server when every request fails. A JDK HttpServer
 * answers each request with status 500 and counts them. The startup sync (run 0) starts at
 * construction and must finish before four manual syncs run; with the given settings only runs 0,
 * 2 and 4 send a request, three in total.
 */
package com.mitera.rui.sdk.core;

import static org.junit.Assert.*;

import com.mitera.rui.sdk.RUIProtocol;
import com.mitera.rui.sdk.config.ConfigAppTO;
import com.mitera.rui.sdk.config.ConfigFile;
import com.mitera.rui.sdk.config.ConfigManager;
import com.mitera.rui.sdk.config.ConfigSettings;
import com.mitera.rui.sdk.section.SystemInfo;
import com.mitera.rui.sdk.util.TimeSpecVO;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SyncManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void startupSyncRetriesOnlyOnModuloRuns() throws Exception {
		AtomicInteger requests = new AtomicInteger();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			// Counts before answering, so a request counts even though it fails.
			requests.incrementAndGet();
			// The body is read in full before replying, so the client can finish sending.
			ex.getRequestBody().readAllBytes();
			// Status 500 with length -1 sends no body.
			ex.sendResponseHeaders(500, -1);
			ex.close();
		});
		server.start();
		SyncManager sync = null;
		try {
			String dir = tmp.getRoot().getAbsolutePath();
			ConfigSettings settings = new ConfigSettings(60, 3, 60, 2, 10, false, 3600, 86400);
			ConfigAppTO app = new ConfigAppTO(dir, dir, "127.0.0.1:" + server.getAddress().getPort(), RUIProtocol.HTTP_PLUS_ENCRYPTION,
					"00112233445566778899aabbccddeeff", "PROD1", "app", false, false, "S");
			ConfigFile file = new ConfigFile(app.fullPathName(app.productIDHash + ".cfg"));
			// The client ID is preset in the config file, so the manager has one without
			// registering.
			file.setClientID("C1");
			SDKManagers managers = new SDKManagers(new ConfigManager(app, file, settings), new ReachOutManager(), new SystemInfo(settings), s -> { });
			// Construction starts run 0 at once; the loop below waits for it.
			sync = new SyncManager(managers, new LogWriter(app), new TimeSpecVO(), SyncMode.NORMAL);
			// run 0 (startup, at construction) must have ended before the manual runs
			long deadline = System.currentTimeMillis() + 10000;
			while ((requests.get() < 1 || sync.isSyncRunning()) && System.currentTimeMillis() < deadline) Thread.sleep(10);
			assertEquals(1, requests.get());
			for (int run = 1; run <= 4; run++) {
				// Each manual sync returns true even though the server fails it.
				assertTrue(sync.manualSync(false));
			}
			assertEquals("syncs on runs 0, 2 and 4", 3, requests.get());
		} finally {
			if (sync != null) {
				// stop ends the manager's thread and join waits for it, so no sync outlives the
				// test.
				sync.stop();
				sync.join();
			}
			// Stops the server with no delay.
			server.stop(0);
		}
	}
}
