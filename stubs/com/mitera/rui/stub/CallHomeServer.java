// Stand-in for the call-home server, which cannot be had here: a small working replacement written
// from what the SDK sends and reads. Not the real server.
//
// Run: java stubs/com/mitera/rui/stub/CallHomeServer.java <port> <productID> <aesKeyHex> <dataDir>
//      [callHomeAddress] [keystore.p12 storePassword]
package com.mitera.rui.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CallHomeServer
{
	private static final String DELIMITER = "++0--===--0++";
	private static final String DEFAULT_CONFIG = "CONFIGVERSION:1\nAUTOSYNCTHRESHOLD:1440\nBACKOFF:0\nPERMANENTDISABLE:false\n";
	private static final String REFUSED_LICENSE = "LICENSETYPE:0\nEXPIRED:2\nACTIVATED:2\nBLOCKED:2\nALLOWED:2\n";

	private final SecureRandom random = new SecureRandom();
	private final String productID;
	private final SecretKeySpec key;
	private final Path dataDir;
	private final String callHomeAddress;
	private HttpServer server;

	// ===================================================================================
	private CallHomeServer(String productID, String aesKeyHex, Path dataDir, String callHomeAddress)
	{
		byte[] keyBytes = HexFormat.of().parseHex(aesKeyHex);
		if (keyBytes.length != 16)
		{
			throw new IllegalArgumentException("AES key must be 32 hex digits");
		}
		this.productID = productID;
		this.key = new SecretKeySpec(keyBytes, "AES");
		this.dataDir = dataDir;
		this.callHomeAddress = callHomeAddress;
	}

	// ===================================================================================
	public static CallHomeServer start(int port, String productID, String aesKeyHex, Path dataDir, String callHomeAddress, Path keyStore, String storePassword) throws Exception
	{
		CallHomeServer rc = new CallHomeServer(productID, aesKeyHex, dataDir, callHomeAddress);
		Files.createDirectories(dataDir.resolve("clients"));
		Files.createDirectories(dataDir.resolve("reachout"));
		Path config = dataDir.resolve("config.txt");
		if (!Files.exists(config))
		{
			Files.writeString(config, DEFAULT_CONFIG);
		}
		InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
		if (keyStore == null)
		{
			rc.server = HttpServer.create(address, 0);
		}
		else
		{
			char[] password = storePassword == null ? new char[0] : storePassword.toCharArray();
			KeyStore store = KeyStore.getInstance("PKCS12");
			try (InputStream in = Files.newInputStream(keyStore))
			{
				store.load(in, password);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(store, password);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(address, 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			rc.server = https;
		}
		rc.server.createContext("/", rc::handle);
		rc.server.start();
		return rc;
	}

	// ===================================================================================
	public int getPort()
	{
		return server.getAddress().getPort();
	}

	// ===================================================================================
	public void stop()
	{
		server.stop(0);
	}

	// ===================================================================================
	public static void main(String[] args) throws Exception
	{
		if (args.length < 4 || args.length == 6 || args.length > 7)
		{
			System.err.println("usage: CallHomeServer <port> <productID> <aesKeyHex> <dataDir> [callHomeAddress] [keystore.p12 storePassword]");
			System.exit(2);
		}
		String address = args.length > 4 && !args[4].isEmpty() ? args[4] : null;
		Path keyStore = args.length == 7 ? Path.of(args[5]) : null;
		String password = args.length == 7 ? args[6] : null;
		CallHomeServer rc = start(Integer.parseInt(args[0]), args[1], args[2], Path.of(args[3]), address, keyStore, password);
		System.out.println("CallHomeServer listening on 127.0.0.1:" + rc.getPort());
	}

	// ===================================================================================
	private synchronized void handle(HttpExchange exchange) throws IOException
	{
		try (exchange)
		{
			if (!"POST".equals(exchange.getRequestMethod()) || !"/req1".equals(exchange.getRequestURI().getPath()))
			{
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			byte[] body = exchange.getRequestBody().readAllBytes();
			boolean encrypted = "false".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Cleartext"));
			String text;
			try
			{
				text = encrypted ? new String(decrypt(body), StandardCharsets.UTF_8) : new String(body, StandardCharsets.UTF_8);
			}
			catch (GeneralSecurityException | IllegalArgumentException ex)
			{
				reply(exchange, "VERIFICATIONERROR\n", false);
				return;
			}
			reply(exchange, answer(text, exchange.getRequestHeaders().getFirst("Host")), encrypted);
		}
		catch (Exception ex)
		{
			System.err.println("CallHomeServer: " + ex);
		}
	}

	// ===================================================================================
	private void reply(HttpExchange exchange, String text, boolean encrypt) throws Exception
	{
		byte[] rc = text.getBytes(StandardCharsets.UTF_8);
		if (encrypt)
		{
			rc = encrypt(rc);
		}
		exchange.getResponseHeaders().set("Server", "RUI");
		exchange.getResponseHeaders().set("Content-Cleartext", encrypt ? "false" : "true");
		exchange.getResponseHeaders().set("Content-Type", encrypt ? "application/octet-stream" : "text/plain");
		exchange.getResponseHeaders().set("Connection", "close");
		exchange.sendResponseHeaders(200, rc.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(rc);
		}
	}

	// ===================================================================================
	private String answer(String text, String host) throws IOException
	{
		String[] parts = text.split(Pattern.quote(DELIMITER), -1);
		Map<String, Map<String, String>> sections = parseSections(parts[0]);
		Map<String, String> info = sections.getOrDefault("REQUESTINFO", Map.of());
		Map<String, String> data = sections.getOrDefault("REQUESTDATA", Map.of());
		Map<String, String> instructions = sections.getOrDefault("INSTRUCTIONS", Map.of());
		String type = info.getOrDefault("TYPE", "");
		String clientID = info.getOrDefault("CLIENTID", "");
		Files.writeString(dataDir.resolve("requests.log"), type + " " + clientID + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		if (!productID.equals(info.get("PRODUCTID")))
		{
			return "INVALIDPROD\n";
		}
		switch (type)
		{
			case "newreg":
				String newID = UUID.randomUUID().toString().replace("-", "").toUpperCase();
				Path folder = Files.createDirectories(dataDir.resolve("clients").resolve(newID));
				Files.writeString(folder.resolve("fingerprints"), sections.getOrDefault("FINGERPRINTS", Map.of()).entrySet().stream()
						.map(e -> e.getKey() + ":" + e.getValue() + "\n").collect(Collectors.joining()));
				return "CLIENTID:" + newID + "\n****CONFIG\n" + readConfig();
			case "sync":
				return isSafeName(clientID) ? sync(clientID, instructions) : "ERROR\n";
			case "upload":
				return isSafeName(clientID) ? upload(clientID, parts) : "ERROR\n";
			case "ping":
				return "OK\n";
			case "testconn":
				return callHomeAddress != null && !callHomeAddress.equalsIgnoreCase(host) ? "URLMISMATCH\n" : "OK\n";
			case "keycheck":
				return REFUSED_LICENSE;
			case "keyset":
				return REFUSED_LICENSE + "LICENSESETID:" + UUID.randomUUID().toString().replace("-", "").toUpperCase() + "\n";
			case "msgcheck":
				return msgcheck(data.get("MSGTYPE"));
			default:
				return "ERROR\n";
		}
	}

	// ===================================================================================
	private String sync(String clientID, Map<String, String> instructions) throws IOException
	{
		Path folder = dataDir.resolve("clients").resolve(clientID);
		Files.createDirectories(folder);
		if ("true".equalsIgnoreCase(instructions.get("OPTOUT")))
		{
			Files.writeString(folder.resolve("optout"), "");
		}
		StringBuilder rc = new StringBuilder();
		rc.append("INSTRUCTION:").append(Files.exists(folder.resolve("optout")) ? "NOLOG" : "UPLOAD").append("\n");
		rc.append("****CONFIG\n").append(readConfig());
		if ("true".equalsIgnoreCase(instructions.get("SENDREACHOUT")))
		{
			List<Path> queued = queuedMessages(null);
			if (!queued.isEmpty())
			{
				Map<String, String> message = readTags(queued.get(0));
				rc.append("****REACHOUT\n");
				rc.append("DIMENSIONS:").append(message.getOrDefault("DIMENSIONS", "")).append("\n");
				rc.append("SCREENPOSITION:").append(message.getOrDefault("SCREENPOSITION", "")).append("\n");
				rc.append("MESSAGECONTENT:").append(message.getOrDefault("MESSAGECONTENT", "")).append("\n");
				Files.delete(queued.get(0));
			}
		}
		return rc.toString();
	}

	// ===================================================================================
	private String upload(String clientID, String[] parts) throws IOException
	{
		Map<String, String> files = new LinkedHashMap<>();
		for (int i = 1; i < parts.length; i++)
		{
			int pos = parts[i].indexOf('\n');
			String name = pos == -1 ? parts[i] : parts[i].substring(0, pos);
			if (!isSafeName(name))
			{
				return "ERROR\n";
			}
			files.put(name, pos == -1 ? "" : parts[i].substring(pos + 1));
		}
		Path folder = dataDir.resolve("clients").resolve(clientID);
		Files.createDirectories(folder);
		for (Map.Entry<String, String> file : files.entrySet())
		{
			Files.writeString(folder.resolve(file.getKey()), file.getValue());
		}
		return "OK\n";
	}

	// ===================================================================================
	private String msgcheck(String msgType) throws IOException
	{
		List<Path> queued = queuedMessages(msgType == null || msgType.isEmpty() ? null : msgType.trim());
		StringBuilder rc = new StringBuilder("COUNT:" + queued.size() + "\n");
		if (!queued.isEmpty())
		{
			Map<String, String> message = readTags(queued.get(0));
			rc.append("TYPE:").append(messageType(message)).append("\n");
			String url = message.get("URL");
			rc.append(url != null ? "URL:" + url : "MESSAGE:" + message.getOrDefault("MESSAGECONTENT", "")).append("\n");
			Files.delete(queued.get(0));
		}
		return rc.toString();
	}

	// ===================================================================================
	// Queued reach-out files in file-name order, only those of the given type when type is not null.
	private List<Path> queuedMessages(String type) throws IOException
	{
		List<Path> rc = new ArrayList<>();
		try (Stream<Path> files = Files.list(dataDir.resolve("reachout")))
		{
			for (Path file : files.filter(Files::isRegularFile).sorted().collect(Collectors.toList()))
			{
				if (type == null || type.equals(String.valueOf(messageType(readTags(file)))))
				{
					rc.add(file);
				}
			}
		}
		return rc;
	}

	// ===================================================================================
	private static int messageType(Map<String, String> message)
	{
		try
		{
			return Integer.parseInt(message.getOrDefault("TYPE", "0").trim());
		}
		catch (NumberFormatException ex)
		{
			return 0;
		}
	}

	// ===================================================================================
	private String readConfig() throws IOException
	{
		StringBuilder rc = new StringBuilder();
		for (String line : Files.readAllLines(dataDir.resolve("config.txt"), StandardCharsets.UTF_8))
		{
			if (!line.isBlank())
			{
				rc.append(line.strip()).append("\n");
			}
		}
		return rc.toString();
	}

	// ===================================================================================
	private static Map<String, String> readTags(Path file) throws IOException
	{
		Map<String, String> rc = new LinkedHashMap<>();
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8))
		{
			int pos = line.indexOf(':');
			if (pos > 0)
			{
				rc.putIfAbsent(line.substring(0, pos).trim(), line.substring(pos + 1));
			}
		}
		return rc;
	}

	// ===================================================================================
	// "****NAME" header lines start a section; "TAG:value" lines fill the current one.
	private static Map<String, Map<String, String>> parseSections(String text)
	{
		Map<String, Map<String, String>> rc = new LinkedHashMap<>();
		Map<String, String> current = null;
		for (String line : text.split("\r?\n"))
		{
			int pos = line.indexOf(':');
			if (line.startsWith("****"))
			{
				current = rc.computeIfAbsent(line.substring(4).trim(), k -> new LinkedHashMap<>());
			}
			else if (current != null && pos > 0)
			{
				current.putIfAbsent(line.substring(0, pos), line.substring(pos + 1));
			}
		}
		return rc;
	}

	// ===================================================================================
	private static boolean isSafeName(String name)
	{
		return !name.isEmpty() && !name.contains("/") && !name.contains("\\") && !name.contains("..") && !name.contains("\0");
	}

	// ===================================================================================
	private byte[] decrypt(byte[] body) throws GeneralSecurityException
	{
		if (body.length < 32 || body.length % 16 != 0)
		{
			throw new GeneralSecurityException("bad encrypted body length");
		}
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(body, 0, 16));
		return cipher.doFinal(body, 16, body.length - 16);
	}

	// ===================================================================================
	private byte[] encrypt(byte[] plain) throws GeneralSecurityException
	{
		byte[] iv = new byte[16];
		random.nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
		byte[] cipherText = cipher.doFinal(plain);
		byte[] rc = Arrays.copyOf(iv, 16 + cipherText.length);
		System.arraycopy(cipherText, 0, rc, 16, cipherText.length);
		return rc;
	}
}
