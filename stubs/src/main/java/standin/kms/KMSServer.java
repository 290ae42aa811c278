// Stand-in for the KMS server and its IAM sign-in service that the library calls over HTTPS (see
// README.md). One small HTTPS server on the loopback address, with a self-signed certificate for
// localhost made with keytool. The IAM part hands an access token for a refresh token it knows
// and checks nothing else; the KMS part tells the account by that access token and keeps its
// keys in memory, per account, but common keys, which are per owner. Its settings and accounts
// are in kms-standin.properties.
package standin.kms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

import redis.clients.jedis.Jedis;

public class KMSServer {

	private static final SecureRandom RANDOM = new SecureRandom();

	private final Properties settings;
	private final Map<String, Account> accountsByRefreshToken = new HashMap<>();
	private final Map<String, Account> accountsByAccessToken = new HashMap<>();
	/** owner → key token hash → {key, iv} */
	private final Map<String, Map<String, byte[][]>> commonKeys = new HashMap<>();
	private HttpsServer server;

	private static class Account {
		final String zaaid;
		final int kmsType;
		final boolean localKms;
		final byte[][] redisMaster = newKey();
		final Map<String, byte[][]> keys = new HashMap<>();
		final Set<String> archivedKeys = new HashSet<>();
		final Map<String, byte[][]> deks = new HashMap<>();
		final Set<String> archivedDeks = new HashSet<>();
		/** org id → its KEKs; partition id n is the n-th */
		final Map<String, List<byte[][]>> keks = new HashMap<>();
		final Set<String> archivedKeks = new HashSet<>();

		Account(String zaaid, int kmsType, boolean localKms) {
			this.zaaid = zaaid;
			this.kmsType = kmsType;
			this.localKms = localKms;
		}
	}

	public KMSServer(Properties settings) {
		this.settings = settings;
		for (String name : settings.stringPropertyNames()) {
			if (name.startsWith("account.")) {
				String[] account = settings.getProperty(name).split(",");
				accountsByRefreshToken.put(name.substring("account.".length()),
						new Account(account[0].trim(), Integer.parseInt(account[1].trim()), Boolean.parseBoolean(account[2].trim())));
			}
		}
	}

	/** The settings of kms-standin.properties on the class path. */
	public static Properties loadSettings() throws IOException {
		Properties settings = new Properties();
		try (InputStream in = KMSServer.class.getResourceAsStream("/kms-standin.properties")) {
			settings.load(in);
		}
		return settings;
	}

	/** Starts the server and gives its port. */
	public int start() throws Exception {
		String keystore = settings.getProperty("keystore");
		char[] password = settings.getProperty("keystore.password").toCharArray();
		makeKeystore(keystore, settings.getProperty("keystore.password"));
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			keyStore.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(settings.getProperty("port"))), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** A self-signed certificate for localhost, made once; the callers trust this file. */
	private static void makeKeystore(String keystore, String password) throws Exception {
		File file = new File(keystore).getAbsoluteFile();
		if (file.exists()) {
			return;
		}
		file.getParentFile().mkdirs();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "localhost",
				"-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
				"-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", password, "-keypass", password).inheritIO().start();
		if (keytool.waitFor() != 0) {
			throw new IOException("keytool could not make " + file);
		}
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		JSONObject answer;
		try {
			Map<String, String> params = parseParams("POST".equals(exchange.getRequestMethod())
					? new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8) : exchange.getRequestURI().getRawQuery());
			String path = exchange.getRequestURI().getPath();
			String authorization = exchange.getRequestHeaders().getFirst("Authorization");
			Account account = authorization == null ? null : accountsByAccessToken.get(authorization.substring(authorization.lastIndexOf(' ') + 1));
			if ("/oauth/v2/token".equals(path)) {
				answer = token(params);
			} else if (account == null) {
				status = 401;
				answer = new JSONObject().put("error", "unknown access token");
			} else {
				answer = kms(path, params, account);
				if (answer == null) {
					status = 404;
					answer = new JSONObject().put("error", "no such call: " + path);
				}
			}
		} catch (Exception e) {
			answer = failed(e.toString());
		}
		byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** The IAM part: an access token for a known refresh token. */
	private JSONObject token(Map<String, String> params) {
		Account account = accountsByRefreshToken.get(params.get("refresh_token"));
		if (account == null) {
			return new JSONObject().put("error", "invalid_code");
		}
		String accessToken = hex(random(32));
		accountsByAccessToken.put(accessToken, account);
		return new JSONObject().put("access_token", accessToken);
	}

	/** The KMS part; null for an unknown path. */
	private JSONObject kms(String path, Map<String, String> params, Account account) throws Exception {
		String orgId = params.get("org_id");
		switch (path) {
		case "/kms/init":
			return success().put("zaaid", account.zaaid).put("kms_type", account.kmsType).put("local_kms", account.localKms)
					.put("redis_master_key", hex(account.redisMaster[0])).put("redis_master_iv", hex(account.redisMaster[1]))
					.put("remote_redis_host", settings.getProperty("redis.host")).put("remote_redis_port", Integer.parseInt(settings.getProperty("redis.port")));
		case "/getKeyIv": {
			String keytoken = params.get("keytoken");
			if (account.archivedKeys.contains(keytoken)) {
				return failed("the keytoken is archived");
			}
			byte[][] key = getOrMake(account.keys, keytoken, params.get("operation"));
			if (key == null) {
				return failed("no key for the keytoken");
			}
			Map<String, String> redisEntry = new HashMap<>();
			redisEntry.put("key", hex(encrypt(account.redisMaster, key[0])));
			redisEntry.put("iv", hex(encrypt(account.redisMaster, key[1])));
			try (Jedis jedis = redis()) {
				jedis.hmset("e" + account.zaaid + keytoken, redisEntry);
			}
			return keyAnswer(key);
		}
		case "/isTokenPresent":
			return new JSONObject().put("isEncrypted", account.keys.containsKey(params.get("keytoken")));
		case "/kms/deleteKeyIv":
		case "/kms/archiveKeyIv":
			return deleteOrArchiveKeys(account, new JSONArray(params.get("keytokenlist")), path.equals("/kms/deleteKeyIv"));
		case "/kms/getDEK": {
			byte[][] dek = account.archivedDeks.contains(orgId) ? null : getOrMake(account.deks, orgId, params.get("operation"));
			return dek == null ? failed("no DEK for the org") : keyAnswer(dek);
		}
		case "/kms/deleteDEK":
			account.archivedDeks.remove(orgId);
			return account.deks.remove(orgId) == null ? failed("unknown org") : success();
		case "/kms/archiveDEK":
			return archive(account.deks.keySet(), account.archivedDeks, orgId);
		case "/kms/addKEK": {
			List<byte[][]> keks = account.keks.computeIfAbsent(orgId, org -> new ArrayList<>());
			keks.add(newKey());
			return keyAnswer(keks.get(keks.size() - 1)).put("partition_id", keks.size());
		}
		case "/kms/getKEK": {
			List<byte[][]> keks = account.keks.get(orgId);
			int partitionId = Integer.parseInt(params.get("partition_id"));
			return keks == null || account.archivedKeks.contains(orgId) || partitionId < 1 || partitionId > keks.size()
					? failed("no KEK for the org and partition") : keyAnswer(keks.get(partitionId - 1));
		}
		case "/kms/deleteKEK":
			account.archivedKeks.remove(orgId);
			return account.keks.remove(orgId) == null ? failed("unknown org") : success();
		case "/kms/archiveKEK":
			return archive(account.keks.keySet(), account.archivedKeks, orgId);
		case "/kms/getCommonKey": {
			byte[][] key = getOrMake(commonKeys.computeIfAbsent(params.get("owner"), owner -> new HashMap<>()), params.get("keytoken"), params.get("operation"));
			return key == null ? failed("no common key for the keytoken") : keyAnswer(key);
		}
		default:
			return null;
		}
	}

	/**
	 * Deletes or archives the keys of raw key tokens; an unknown one fails the call and changes
	 * nothing. Archived keys go to inactive_keytokenlist.
	 */
	private JSONObject deleteOrArchiveKeys(Account account, JSONArray keytokens, boolean delete) throws Exception {
		List<String> hashes = new ArrayList<>();
		for (int i = 0; i < keytokens.length(); i++) {
			hashes.add(hex(MessageDigest.getInstance("SHA-256").digest(keytokens.getString(i).getBytes(StandardCharsets.UTF_8))));
			if (!account.keys.containsKey(hashes.get(i))) {
				return failed("unknown keytoken: " + keytokens.getString(i));
			}
		}
		JSONArray done = new JSONArray();
		JSONArray inactive = new JSONArray();
		for (int i = 0; i < hashes.size(); i++) {
			boolean archived = account.archivedKeys.contains(hashes.get(i));
			if (archived) {
				inactive.put(keytokens.getString(i));
			}
			if (delete) {
				account.keys.remove(hashes.get(i));
				account.archivedKeys.remove(hashes.get(i));
				try (Jedis jedis = redis()) {
					jedis.del("e" + account.zaaid + hashes.get(i));
				}
				done.put(keytokens.getString(i));
			} else if (!archived) {
				account.archivedKeys.add(hashes.get(i));
				done.put(keytokens.getString(i));
			}
		}
		return success().put("keytokenlist", done).put("inactive_keytokenlist", inactive);
	}

	/** Marks a known org archived: the KMS keeps its keys but gives them no more. */
	private static JSONObject archive(Set<String> orgs, Set<String> archived, String orgId) {
		if (!orgs.contains(orgId)) {
			return failed("unknown org");
		}
		archived.add(orgId);
		return success();
	}

	/** The key under name, made when absent on operation 1; null when absent otherwise. */
	private static byte[][] getOrMake(Map<String, byte[][]> keys, String name, String operation) {
		if (!keys.containsKey(name) && "1".equals(operation)) {
			keys.put(name, newKey());
		}
		return keys.get(name);
	}

	/** Its Redis, database 1, as the library's pools use. */
	private Jedis redis() {
		Jedis jedis = new Jedis(settings.getProperty("redis.host"), Integer.parseInt(settings.getProperty("redis.port")));
		jedis.select(1);
		return jedis;
	}

	/** AES/CTR/NoPadding from the start of the master's key stream. */
	private static byte[] encrypt(byte[][] master, byte[] plain) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(master[0], "AES"), new IvParameterSpec(master[1]));
		return cipher.doFinal(plain);
	}

	private static byte[][] newKey() {
		return new byte[][] { random(32), random(16) };
	}

	private static byte[] random(int length) {
		byte[] bytes = new byte[length];
		RANDOM.nextBytes(bytes);
		return bytes;
	}

	private static JSONObject keyAnswer(byte[][] key) {
		return success().put("key", hex(key[0])).put("iv", hex(key[1]));
	}

	private static JSONObject success() {
		return new JSONObject().put("status", "success");
	}

	private static JSONObject failed(String message) {
		return new JSONObject().put("status", "failed").put("err_msg", message);
	}

	private static String hex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			hex.append(String.format("%02X", b));
		}
		return hex.toString();
	}

	/** The a=1&b=2 text the library sends, its values URL-encoded. */
	private static Map<String, String> parseParams(String text) throws IOException {
		Map<String, String> params = new HashMap<>();
		if (text != null && !text.isEmpty()) {
			for (String pair : text.split("&")) {
				int equals = pair.indexOf('=');
				params.put(equals < 0 ? pair : pair.substring(0, equals), equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
			}
		}
		return params;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int read; (read = in.read(buffer)) > 0;) {
			out.write(buffer, 0, read);
		}
		return out.toByteArray();
	}

	/** Starts the stand-in with kms-standin.properties, or with the settings file given. */
	public static void main(String[] args) throws Exception {
		Properties settings = loadSettings();
		if (args.length > 0) {
			try (InputStream in = new FileInputStream(args[0])) {
				settings.load(in);
			}
		}
		System.out.println("KMS stand-in listening on https://localhost:" + new KMSServer(settings).start());
	}
}
