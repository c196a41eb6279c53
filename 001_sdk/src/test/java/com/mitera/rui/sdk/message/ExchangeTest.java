package com.mitera.rui.sdk.message;

import static org.junit.Assert.*;

import com.mitera.rui.sdk.RUIProtocol;
import com.mitera.rui.sdk.config.ConfigAppTO;
import com.mitera.rui.sdk.config.ConfigFile;
import com.mitera.rui.sdk.config.ConfigManager;
import com.mitera.rui.sdk.config.ConfigSettings;
import com.mitera.rui.sdk.core.ReachOutManager;
import com.mitera.rui.sdk.core.SDKManagers;
import com.mitera.rui.sdk.section.SystemInfo;
import com.mitera.rui.stub.CallHomeServer;

import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExchangeTest {
	private static final String KEY = "00112233445566778899aabbccddeeff";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private CallHomeServer server;
	private Path data;

	@Before
	public void setUp() throws Exception {
		data = tmp.newFolder("server").toPath();
		server = CallHomeServer.start(0, "PROD1", KEY, data, null, null, null);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private SDKManagers managers(String key) throws Exception {
		String dir = tmp.newFolder().getAbsolutePath();
		ConfigSettings settings = new ConfigSettings();
		ConfigAppTO app = new ConfigAppTO(dir, dir, "127.0.0.1:" + server.getPort(), RUIProtocol.HTTP_PLUS_ENCRYPTION, key, "PROD1", "app", false, false, "S");
		ConfigFile file = new ConfigFile(app.fullPathName(app.productIDHash + ".cfg"));
		return new SDKManagers(new ConfigManager(app, file, settings), new ReachOutManager(), new SystemInfo(settings), s -> { });
	}

	@Test
	public void wrongKeyFailsRegistration() throws Exception {
		SDKManagers managers = managers("ffeeddccbbaa99887766554433221100");
		assertFalse(new NewRegistration(managers, false, false).makeRequest());
		assertEquals("", managers.getConfigManager().getFile().getClientID());
	}
}
