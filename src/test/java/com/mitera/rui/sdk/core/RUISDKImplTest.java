/*
 * Drives RUISDKImpl end to end against a CallHomeServer on a loopback port whose data lives in a
 * temporary folder, then checks results by reading what the server wrote there: uploaded log lines
 * under "clients", per-client files and the request log. SDK objects come from helpers that record
 * them so tearDown stops each one before the server. started brings an SDK to RUNNING and runs one
 * sync, so later assertions do not race the startup sync. Waits poll every 10 ms and fail after 10
 * seconds.
 */
package com.mitera.rui.sdk.core;

import static com.mitera.rui.sdk.RUIResult.*;
import static org.junit.Assert.*;

import com.mitera.rui.sdk.RUIExceptionEvent;
import com.mitera.rui.sdk.RUIKeyData;
import com.mitera.rui.sdk.RUIKeyStatus;
import com.mitera.rui.sdk.RUIKeyType;
import com.mitera.rui.sdk.RUIMessageType;
import com.mitera.rui.sdk.RUINameValuePair;
import com.mitera.rui.sdk.RUIProtocol;
import com.mitera.rui.sdk.RUIResult;
import com.mitera.rui.sdk.RUIState;
import com.mitera.rui.sdk.config.ConfigFile;
import com.mitera.rui.sdk.config.ConfigSettings;
import com.mitera.rui.sdk.config.ConfigUtil;
import com.mitera.rui.stub.CallHomeServer;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.commons.lang3.mutable.MutableObject;
import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs of the SDK object, through it against the server stand-in.
 */
public class RUISDKImplTest {
	/**
	 * The AES key given to both the server and every default SDK config; testConnection with a
	 * different key expects NO_SERVER_ANSWER.
	 */
	private static final String KEY = "00112233445566778899aabbccddeeff";
	/**
	 * Name of the config file that createConfig writes into its folder, taken from the product ID
	 * hash; after an upload it is the only file the folder should keep.
	 */
	private static final String CFG = ConfigUtil.productIDHash("PROD1") + ".cfg";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Replaced by the connection test when it restarts the server, so tearDown stops whichever
	 * instance is current.
	 */
	private CallHomeServer server;
	private Path data;
	/**
	 * Every SDK made through sdk(), so tearDown can stop it even when a test fails halfway.
	 */
	private final List<RUISDKImpl> sdks = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		data = tmp.newFolder("server").toPath();
		// Port 0 lets the system choose a free port, which url() reads back. The arguments left
		// null here are given by the connection and HTTPS tests.
		server = CallHomeServer.start(0, "PROD1", KEY, data, null, null, null);
	}

	@After
	public void tearDown() {
		// Each SDK is stopped even if the test already stopped it; the result is ignored because a
		// second stop returns FUNCTION_NOT_AVAIL.
		for (RUISDKImpl sdk : sdks) sdk.stopSDK(5);
		server.stop();
	}

	// ===================================================================================
	private RUISDKImpl sdk(ConfigSettings settings) {
		RUISDKImpl rc = new RUISDKImpl(settings);
		sdks.add(rc);
		return rc;
	}

	private String url() {
		return "127.0.0.1:" + server.getPort();
	}

	/**
	 * Creates and configures an SDK with app name "app" and asserts OK, so any test using it
	 * starts from CONFIGURED.
	 */
	private RUISDKImpl configured(File dir, String url, String productID, RUIProtocol protocol, String key, boolean multiSession) {
		RUISDKImpl rc = sdk(new ConfigSettings());
		assertEquals(OK, rc.createConfig(dir.getPath(), url, productID, "app", protocol, key, multiSession, false));
		return rc;
	}

	private RUISDKImpl configured(File dir, boolean multiSession) {
		return configured(dir, url(), "PROD1", RUIProtocol.HTTP_PLUS_ENCRYPTION, KEY, multiSession);
	}

	/**
	 * A fresh temporary folder for each call, so each SDK gets its own config file and client ID.
	 */
	private RUISDKImpl configured(String url, String productID, RUIProtocol protocol, String key) throws Exception {
		return configured(tmp.newFolder(), url, productID, protocol, key, false);
	}

	private RUISDKImpl configured(boolean multiSession) throws Exception {
		return configured(tmp.newFolder(), multiSession);
	}

	/** Starts, waits for RUNNING and syncs once, so the startup sync has ended. */
	private static RUISDKImpl started(RUISDKImpl sdk) throws Exception {
		assertEquals(OK, sdk.startSDK());
		await(sdk, RUIState.RUNNING);
		// The extra sync returns only once the startup sync is over, so uploads counted afterwards
		// include everything logged at start.
		assertEquals(OK, sdk.sync(false));
		return sdk;
	}

	private static void await(RUISDKImpl sdk, RUIState state) throws InterruptedException {
		waitFor(() -> sdk.getState() == state);
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The condition is checked first, then the 10000 ms deadline is asserted, then the loop
		// sleeps 10 ms before checking again.
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
		}
	}

	private static int freePort() throws Exception {
		// Binding port 0 on loopback and closing again yields a port with nothing listening, used
		// as an address that refuses connections and as the proxy's port.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	private void queue(String name, String lines) throws Exception {
		// Each file in the server's "reachout" folder is one queued message made of DIMENSIONS,
		// SCREENPOSITION, URL or MESSAGECONTENT and an optional TYPE line.
		Files.writeString(data.resolve("reachout").resolve(name), lines);
	}

	/** The uploaded log lines of the given line type code, of all clients. */
	private List<String> uploaded(String code) throws Exception {
		List<String> rc = new ArrayList<>();
		// Every regular file under "clients" is read, so lines from all clients and all uploads
		// are counted together.
		try (Stream<Path> files = Files.walk(data.resolve("clients"))) {
			for (Path file : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
				// Matching code plus "$" keeps "0020$..." but not "0021$...", since all codes
				// share one prefix scheme.
				Files.readAllLines(file).stream().filter(l -> l.startsWith(code + "$")).forEach(rc::add);
			}
		}
		return rc;
	}

	private String[] clients() {
		// One folder name per registered client; null if no client has registered yet.
		return data.resolve("clients").toFile().list();
	}

	// ===================================================================================
	@Test
	public void versionStateAndClientID() throws Exception {
		RUISDKImpl sdk = sdk(new ConfigSettings());
		assertEquals("5.6.1.24853", sdk.getSDKVersion());
		assertEquals(RUIState.CREATED, sdk.getState());
		// The client ID stays empty until the SDK is started and registered.
		assertEquals("", sdk.getClientID());
		assertEquals(OK, sdk.createConfig(tmp.newFolder().getPath(), url(), "PROD1", "app", RUIProtocol.HTTP_PLUS_ENCRYPTION, KEY, false, false));
		assertEquals(RUIState.CONFIGURED, sdk.getState());
		assertEquals("", sdk.getClientID());
		started(sdk);
		assertEquals(1, clients().length);
		// The one client folder on the server is named by the ID the SDK reports.
		assertEquals(clients()[0], sdk.getClientID());
	}

	@Test
	public void createConfigChecksArguments() throws Exception {
		RUISDKImpl sdk = sdk(new ConfigSettings());
		// bad keeps the key's length but makes its first two characters non-hex.
		String dir = tmp.newFolder().getPath(), url = url(), bad = "zz" + KEY.substring(2);
		RUIProtocol http = RUIProtocol.HTTP_PLUS_ENCRYPTION;
		assertEquals(INVALID_CONFIG_PATH, sdk.createConfig(dir + "/missing", url, "PROD1", "app", http, KEY, false, false));
		assertEquals(INVALID_CALL_HOME_URL, sdk.createConfig(dir, "http://" + url, "PROD1", "app", http, KEY, false, false));
		assertEquals(INVALID_CALL_HOME_URL, sdk.createConfig(dir, "", "PROD1", "app", http, KEY, false, false));
		// 99999 is above the highest TCP port, 65535.
		assertEquals(INVALID_CALL_HOME_URL, sdk.createConfig(dir, "127.0.0.1:99999", "PROD1", "app", http, KEY, false, false));
		assertEquals(INVALID_PRODUCT_ID, sdk.createConfig(dir, url, "", "app", http, KEY, false, false));
		assertEquals(INVALID_APP_NAME, sdk.createConfig(dir, url, "PROD1", "", http, KEY, false, false));
		assertEquals(INVALID_PROTOCOL, sdk.createConfig(dir, url, "PROD1", "app", null, KEY, false, false));
		// Dropping two characters leaves a key of the wrong length.
		assertEquals(INVALID_AES_KEY, sdk.createConfig(dir, url, "PROD1", "app", http, KEY.substring(2), false, false));
		assertEquals(INVALID_AES_KEY, sdk.createConfig(dir, url, "PROD1", "app", http, bad, false, false));
		// HTTPS with a non-empty key is refused; the HTTPS test passes "" instead.
		assertEquals(INVALID_AES_KEY, sdk.createConfig(dir, url, "PROD1", "app", RUIProtocol.HTTPS, KEY, false, false));
		// None of the refused calls moved the SDK out of CREATED.
		assertEquals(RUIState.CREATED, sdk.getState());
		assertEquals(OK, sdk.createConfig(dir, url, "PROD1", "app", http, KEY, false, false));
		// A second createConfig is refused even with the same valid arguments.
		assertEquals(CONFIG_ALREADY_CREATED, sdk.createConfig(dir, url, "PROD1", "app", http, KEY, false, false));
		started(sdk);
		// After start both setters are refused, so the reach-out test sets its handler before
		// starting.
		assertEquals(FUNCTION_NOT_AVAIL, sdk.setProxy("proxy", (short) 8080, "u", "p"));
		assertEquals(FUNCTION_NOT_AVAIL, sdk.setReachOutHandler((w, h, p, m) -> { }));
	}

	@Test
	public void licenseDataIsLoggedAndUploaded() throws Exception {
		RUISDKImpl sdk = configured(false);
		assertEquals(OK, sdk.setLicenseData(RUIKeyType.PURCHASED, RUIKeyStatus.NO, RUIKeyStatus.YES, RUIKeyStatus.NO, RUIKeyStatus.YES));
		// Index 100 is refused while 99 is accepted, so 99 is the highest index.
		assertEquals(INVALID_CUSTOM_PROPERTY_INDEX, sdk.setCustomProperty(100, "x"));
		assertEquals(OK, sdk.setCustomProperty(99, "x"));
		started(sdk);
		List<String> lines = uploaded("0100");
		assertEquals(1, lines.size());
		// The five values given to setLicenseData appear as the last five fields of the uploaded
		// "0100" line.
		assertTrue(lines.get(0), lines.get(0).endsWith("$2$2$1$2$1"));
	}

	@Test
	public void startRegistersOnceAndAbortsWhenRegistrationFails() throws Exception {
		File dir = tmp.newFolder();
		RUISDKImpl first = started(configured(dir, false));
		String id = first.getClientID();
		assertFalse(id.isEmpty());
		String fingerprints = Files.readString(data.resolve("clients").resolve(id).resolve("fingerprints"));
		// The server stores a MACHINEID line and a V5FINGERPRINT line of 64 lowercase hex digits.
		assertTrue(fingerprints, fingerprints.matches("MACHINEID:\\S+\nV5FINGERPRINT:[0-9a-f]{64}\n"));
		// The client ID is also written into the config file, which lets a later SDK on the same
		// folder reuse it.
		assertEquals(id, new ConfigFile(new File(dir, CFG).getPath()).getClientID());
		assertEquals(OK, first.stopSDK(10));
		// A second SDK on the same folder reports the same ID and no second client folder appears,
		// so it did not register again.
		assertEquals(id, started(configured(dir, false)).getClientID());
		assertEquals(1, clients().length);

		int port = freePort();
		// Nothing listens on the free port, so registration cannot succeed.
		RUISDKImpl failing = sdk(new ConfigSettings(1, 2, 60, 5, 10, false, 3600, 86400));
		assertEquals(OK, failing.createConfig(tmp.newFolder().getPath(), "127.0.0.1:" + port, "PROD1", "app", RUIProtocol.HTTP_PLUS_ENCRYPTION, KEY, false, false));
		// startSDK itself returns OK; the failure only shows later as the ABORTED state.
		assertEquals(OK, failing.startSDK());
		await(failing, RUIState.ABORTED);
	}

	@Test
	public void sessionsNeedMultiSession() throws Exception {
		RUISDKImpl single = configured(false);
		// A single-session SDK refuses session calls, even before start.
		assertEquals(FUNCTION_NOT_AVAIL, single.startSession("S1"));
		assertEquals(FUNCTION_NOT_AVAIL, single.stopSession(""));
		RUISDKImpl multi = started(configured(true));
		assertEquals(OK, multi.startSession("S1"));
		assertEquals(OK, multi.stopSession("done"));
		assertEquals(OK, multi.sync(false));
		List<String> start = uploaded("0010"), stop = uploaded("0011");
		assertEquals(1, start.size());
		// The start line ends with the containing session ID from the common head and then the
		// session name, both "S1".
		assertTrue(start.get(0), start.get(0).endsWith("$S1$S1"));
		assertEquals(1, stop.size());
		// The stop line carries the session "S1" in its head and then the argument "done".
		assertTrue(stop.get(0), stop.get(0).endsWith("$S1$done"));
	}

	@Test
	public void everyTrackCallWritesOneLineAndBadArgumentsNone() throws Exception {
		RUISDKImpl sdk = started(configured(false));
		List<RUINameValuePair> pairs = List.of(new RUINameValuePair("k", "v"));
		RUIExceptionEvent ex = new RUIExceptionEvent(new IllegalStateException("boom"));
		// Ten calls, two per line type: each without and with the optional last argument.
		RUIResult[] ok = { sdk.trackEvent("c", "a"), sdk.trackEvent("c", "a", "l"), sdk.trackEventNumeric("c", "a", 1.5),
				sdk.trackEventNumeric("c", "a", 2, "l"), sdk.trackEventText("c", "a", "t"), sdk.trackEventText("c", "a", "t", "l"),
				sdk.trackEventCustom("c", "a", pairs), sdk.trackEventCustom("c", "a", pairs, "l"), sdk.trackException(ex),
				sdk.trackException(new RUIExceptionEvent(new NullPointerException()), "s") };
		// Empty category or action, null label, NaN value, null pairs and null exception are each
		// refused.
		RUIResult[] bad = { sdk.trackEvent("", "a"), sdk.trackEvent("c", ""), sdk.trackEvent("c", "a", null),
				sdk.trackEventNumeric("c", "a", Double.NaN), sdk.trackEventCustom("c", "a", null), sdk.trackException(null) };
		assertEquals(Arrays.asList(OK, OK, OK, OK, OK, OK, OK, OK, OK, OK), Arrays.asList(ok));
		assertEquals(Arrays.asList(INVALID_PARAMETER, INVALID_PARAMETER, INVALID_PARAMETER, INVALID_PARAMETER, INVALID_PARAMETER,
				INVALID_PARAMETER), Arrays.asList(bad));
		assertEquals(OK, sdk.sync(false));
		for (String code : new String[] { "0020", "0021", "0022", "0023", "0030" }) {
			// Exactly two lines per code shows that refused calls wrote nothing.
			assertEquals(code, 2, uploaded(code).size());
		}
		// The NullPointerException was made without a message, and the field between its class
		// name and "s" is empty.
		assertTrue(uploaded("0030").get(1), uploaded("0030").get(1).contains("$java.lang.NullPointerException$$s$"));
	}

	@Test
	public void syncUploadsAndDeletesSentFiles() throws Exception {
		File dir = tmp.newFolder();
		RUISDKImpl sdk = started(configured(dir, false));
		assertEquals(OK, sdk.trackEvent("c", "a", "sync"));
		assertEquals(OK, sdk.sync(false));
		List<String> lines = uploaded("0020");
		assertEquals(1, lines.size());
		// The line carries this SDK's client ID in its head and ends with category, action and
		// label in call order.
		assertTrue(lines.get(0), lines.get(0).contains("$" + sdk.getClientID() + "$") && lines.get(0).endsWith("$c$a$sync"));
		// After the upload the config folder holds only the config file, so sent log files were
		// deleted.
		assertEquals(List.of(CFG), Arrays.asList(dir.list()));
	}

	@Test
	public void stopSDKEndsTheSDK() throws Exception {
		RUISDKImpl sdk = started(configured(false));
		assertEquals(OK, sdk.stopSDK(10));
		assertEquals(RUIState.STOPPED, sdk.getState());
		// Stopping writes and uploads one session stop line.
		assertEquals(1, uploaded("0011").size());
		assertEquals(FUNCTION_NOT_AVAIL, sdk.trackEvent("c", "a"));
		assertEquals(FUNCTION_NOT_AVAIL, sdk.sync(false));
		// Every call after stop, including a second stop, is refused.
		assertEquals(FUNCTION_NOT_AVAIL, sdk.stopSDK(10));
	}

	// ===================================================================================
	// Status Check API and deliveries
	// ===================================================================================
	@Test
	public void testConnectionTellsEachAnswerApart() throws Exception {
		int port = server.getPort();
		server.stop();
		server = CallHomeServer.start(port, "PROD1", KEY, data, "127.0.0.1:" + port, null, null);
		// HTTPS with fallback still reaches the plain HTTP server.
		assertEquals(OK, configured("127.0.0.1:" + port, "PROD1", RUIProtocol.HTTPS_WITH_FALLBACK, KEY).testConnection());
		assertEquals(TEST_CONNECTION_INVALID_PRODUCT_ID, configured("127.0.0.1:" + port, "OTHER", RUIProtocol.HTTP_PLUS_ENCRYPTION, KEY).testConnection());
		// The same server under the name "localhost" gives a URL mismatch, so the address is
		// compared as text.
		assertEquals(TEST_CONNECTION_URL_MISMATCH, configured("localhost:" + port, "PROD1", RUIProtocol.HTTP_PLUS_ENCRYPTION, KEY).testConnection());
		assertEquals(NO_SERVER_ANSWER, configured("127.0.0.1:" + freePort(), "PROD1", RUIProtocol.HTTP_PLUS_ENCRYPTION, KEY).testConnection());
		// A wrong key gives the same answer as no server at all.
		assertEquals(NO_SERVER_ANSWER, configured("127.0.0.1:" + port, "PROD1", RUIProtocol.HTTP_PLUS_ENCRYPTION, "ffeeddccbbaa99887766554433221100").testConnection());
	}

	@Test
	public void optOutTellsTheServerOnceAndSendsNothingAfter() throws Exception {
		File dir = tmp.newFolder();
		RUISDKImpl sdk = started(configured(dir, false));
		Path client = data.resolve("clients").resolve(sdk.getClientID());
		assertEquals(OK, sdk.optOut());
		// The opt-out reaches the server on its own; the test waits for the "optout" file rather
		// than syncing.
		waitFor(() -> Files.exists(client.resolve("optout")));
		// Tracking after opt-out still returns OK, yet nothing is uploaded, as the last assertion
		// shows.
		assertEquals(OK, sdk.trackEvent("after", "optout"));
		assertEquals(OK, sdk.stopSDK(10));
		List<String> requests = Files.readAllLines(data.resolve("requests.log"));
		RUISDKImpl later = started(configured(dir, false));
		assertEquals(OK, later.stopSDK(10));
		// A later SDK on the same folder starts and stops without adding a single request, so the
		// opt-out holds across restarts.
		assertEquals(requests, Files.readAllLines(data.resolve("requests.log")));
		assertEquals(0, uploaded("0020").size());
	}

	@Test
	public void checkForReachOutTakesQueuedMessagesOnce() throws Exception {
		RUISDKImpl sdk = started(configured(false));
		queue("1", "DIMENSIONS:400x300\nSCREENPOSITION:1\nURL:http://127.0.0.1/offer\n");
		queue("2", "DIMENSIONS:400x300\nSCREENPOSITION:1\nMESSAGECONTENT:typed\nTYPE:3\n");
		MutableObject<String> message = new MutableObject<>("");
		// Presetting type to 3 makes checkForReachOutOfType take message 2 first although message
		// 1 was queued earlier.
		MutableInt type = new MutableInt(3);
		MutableObject<RUIMessageType> kind = new MutableObject<>();
		assertEquals(OK, sdk.checkForReachOutOfType(message, type, kind));
		assertEquals("typed", message.getValue());
		assertEquals(RUIMessageType.TEXT, kind.getValue());
		assertEquals(OK, sdk.checkForReachOut(message, type, kind));
		assertEquals("http://127.0.0.1/offer", message.getValue());
		assertEquals(RUIMessageType.URL, kind.getValue());
		// Message 1 has no TYPE line and comes back with type 0.
		assertEquals(0, type.intValue());
		assertEquals(OK, sdk.checkForReachOut(message, type, kind));
		assertEquals(RUIMessageType.NO_MESSAGE, kind.getValue());
		// With the queue empty the result is still OK, with NO_MESSAGE and an empty message, so
		// each message is delivered once.
		assertEquals("", message.getValue());
	}

	@Test
	public void licenseKeysAreRefusedAndSetIsLogged() throws Exception {
		RUISDKImpl sdk = started(configured(false));
		List<RUIKeyData> keys = new ArrayList<>();
		assertEquals(INVALID_LICENSE_KEY, sdk.checkLicenseKey("", keys));
		assertEquals(OK, sdk.checkLicenseKey("K-1", keys));
		// For the accepted key the list gets one type and four statuses: UNKNOWN and four NO.
		assertEquals(List.of(RUIKeyType.UNKNOWN, RUIKeyStatus.NO, RUIKeyStatus.NO, RUIKeyStatus.NO, RUIKeyStatus.NO), keys);
		keys.clear();
		assertEquals(OK, sdk.setLicenseKey("K-1", keys, "typed\nwrong"));
		assertEquals(5, keys.size());
		assertEquals(OK, sdk.sync(false));
		List<String> lines = uploaded("0110");
		assertEquals(1, lines.size());
		// The line holds a field of 32 uppercase hex digits, then "0" and four "2"s, then the text
		// with its newline quoted as backslash n.
		assertTrue(lines.get(0), lines.get(0).matches(".*\\$[0-9A-F]{32}\\$0\\$2\\$2\\$2\\$2\\$typed\\\\nwrong"));
	}

	@Test
	public void syncWithReachOutReachesTheHandler() throws Exception {
		BlockingQueue<String> shown = new LinkedBlockingQueue<>();
		RUISDKImpl sdk = configured(false);
		// The handler must be set before start, since setReachOutHandler is refused once running.
		assertEquals(OK, sdk.setReachOutHandler((width, height, position, message) -> shown.add(width + "x" + height + "@" + position + ":" + message)));
		started(sdk);
		queue("1", "DIMENSIONS:640x480\nSCREENPOSITION:2\nMESSAGECONTENT:hello\n");
		assertEquals(OK, sdk.sync(true));
		// poll waits up to 10 seconds, so the handler may run after sync has returned.
		assertEquals("640x480@2:hello", shown.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void requestsGoThroughTheProxy() throws Exception {
		// The test is skipped, not failed, when no proxy binary is installed.
		Assume.assumeTrue(new File("/usr/bin/tinyproxy").canExecute());
		int port = freePort();
		File log = tmp.newFile("proxy.log");
		File conf = tmp.newFile("proxy.conf");
		// The proxy listens only on loopback, needs basic authentication and logs each request to
		// proxy.log.
		Files.writeString(conf.toPath(), "Port " + port + "\nListen 127.0.0.1\nAllow 127.0.0.1\nBasicAuth user secret\nLogLevel Info\nLogFile \"" + log + "\"\n");
		Process proxy = new ProcessBuilder("/usr/bin/tinyproxy", "-d", "-c", conf.getPath()).redirectErrorStream(true).redirectOutput(tmp.newFile()).start();
		try {
			// Waits until the proxy accepts connections before any SDK uses it.
			waitFor(() -> {
				try (java.net.Socket socket = new java.net.Socket("127.0.0.1", port)) {
					return true;
				} catch (java.io.IOException ex) {
					return false;
				}
			});
			RUISDKImpl good = configured(false);
			assertEquals(OK, good.setProxy("127.0.0.1", (short) port, "user", "secret"));
			assertEquals(OK, good.testConnection());
			// The proxy log shows the POST to the server's /req1 path, proving the request passed
			// through it.
			assertTrue(Files.readString(log.toPath()).contains("POST http://" + url() + "/req1"));
			RUISDKImpl bad = configured(false);
			assertEquals(OK, bad.setProxy("127.0.0.1", (short) port, "user", "wrong"));
			// Wrong proxy credentials give NO_SERVER_ANSWER, the same as an unreachable server.
			assertEquals(NO_SERVER_ANSWER, bad.testConnection());
		} finally {
			proxy.destroy();
		}
	}

	@Test
	public void httpsReachesTheStandInOverTls() throws Exception {
		File store = new File(tmp.getRoot(), "rui.p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "rui", "-keyalg", "RSA",
				"-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "changeit")
				.redirectErrorStream(true).redirectOutput(tmp.newFile()).start();
		assertEquals(0, keytool.waitFor());
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The same keystore serves as trust store, so exactly that certificate is trusted.
		trust.init(KeyStore.getInstance(store, "changeit".toCharArray()));
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, trust.getTrustManagers(), null);
		SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
		// HTTPS connections using the default factory now trust the certificate; the previous
		// factory is restored in finally so other tests see the normal one.
		HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
		CallHomeServer tls = CallHomeServer.start(0, "PROD1", KEY, tmp.newFolder().toPath(), null, store.toPath(), "changeit");
		try {
			// HTTPS is configured with an empty key, the only key createConfig accepts for it.
			assertEquals(OK, configured("127.0.0.1:" + tls.getPort(), "PROD1", RUIProtocol.HTTPS, "").testConnection());
		} finally {
			tls.stop();
			HttpsURLConnection.setDefaultSSLSocketFactory(factory);
		}
	}
}
