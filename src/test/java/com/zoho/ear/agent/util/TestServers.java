package com.zoho.ear.agent.util;

import java.io.File;
import java.net.ServerSocket;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import redis.clients.jedis.Jedis;
import standin.kms.KMSServer;

/**
 * Starts, once per test JVM, a redis-server child process on a free port and the KMS stand-in
 * in-process, and points the library's settings at them as a caller's configuration.properties
 * would.
 */
public final class TestServers {

	public static final String OWNER = "owner-refresh-token-1";
	public static final String OTHER = "other-refresh-token-2";
	public static final String ALGORITHM = "AES/CTR/NoPadding";
	/**
	 * 54 bytes, past the 32 of two AES blocks, so an offset such as 19 lands mid-stream and
	 * mid-block.
	 */
	public static final byte[] TEXT = "Encryption at rest: a text longer than two AES blocks.".getBytes();

	private static int redisPort = -1;
	/**
	 * Seeded from the clock, for example 1700000123456 ms gives 123456 * 1000 = 123456000, so the
	 * first id is 123456001; incrementAndGet keeps ids unique across threads.
	 */
	private static final AtomicLong ORG_IDS = new AtomicLong(System.currentTimeMillis() % 1000000 * 1000);

	public static synchronized void start() throws Exception {
		if (redisPort != -1) {
			return;
		}
		int port;
		// Port 0 lets the OS pick a free port; the socket is closed before redis-server binds it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		new File("target").mkdirs();
		// Bound to loopback, with snapshots and the append-only file off, so nothing is written to
		// disk but the log in target.
		Process redis = new ProcessBuilder("redis-server", "--port", String.valueOf(port), "--bind", "127.0.0.1", "--save", "", "--appendonly", "no")
				.redirectErrorStream(true).redirectOutput(new File("target/redis-server.log")).start();
		// The child process is killed when the JVM exits.
		Runtime.getRuntime().addShutdownHook(new Thread(redis::destroy));
		redisPort = port;
		// Pings every 100 ms until Redis answers; the 51st failure is rethrown, giving it about
		// five seconds.
		for (int tries = 0;; tries++) {
			try (Jedis jedis = redis()) {
				jedis.ping();
				break;
			} catch (Exception e) {
				if (tries == 50) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
		Properties settings = KMSServer.loadSettings();
		settings.setProperty("port", "0");
		settings.setProperty("redis.port", String.valueOf(redisPort));
		String kms = "localhost:" + new KMSServer(settings).start();
		System.setProperty("javax.net.ssl.trustStore", settings.getProperty("keystore"));
		System.setProperty("javax.net.ssl.trustStorePassword", settings.getProperty("keystore.password"));
		System.setProperty("encryption.internal.domain", kms);
		System.setProperty("accounts.internal.domain", kms);
		System.setProperty("kms.client.id", "test-client");
		System.setProperty("kms.client.secret", "test-secret");
		System.setProperty("kms.file.redis.ip", "localhost");
		System.setProperty("kms.db.redis.ip", "localhost");
		System.setProperty("kms.redis.port", String.valueOf(redisPort));
		System.setProperty("kms.remote.redis", "true");
		KMSRedisUtil.init();
		KMSRedisUtil.getRemoteJedisPool(OWNER);
	}

	/** An org id that no test used before. */
	public static long newOrgId() {
		return ORG_IDS.incrementAndGet();
	}

	public static int redisPort() {
		return redisPort;
	}

	/** The test Redis, database 1, the one the library's pools use. */
	public static Jedis redis() {
		Jedis jedis = new Jedis("localhost", redisPort);
		jedis.select(1);
		return jedis;
	}
}
