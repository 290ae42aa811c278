package com.zoho.ear.agent.util;

import static com.zoho.ear.agent.util.KeyManagerTest.assertCode;
import static com.zoho.ear.agent.util.TestServers.ALGORITHM;
import static com.zoho.ear.agent.util.TestServers.OTHER;
import static com.zoho.ear.agent.util.TestServers.OWNER;
import static com.zoho.ear.agent.util.TestServers.TEXT;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.zoho.ear.common.util.CipherHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

class ModuleKeyTest {

	/**
	 * The 35 bytes of TEXT from offset 19, which lies inside the second 16-byte block; the tests
	 * expect a cipher made with offset 19L to turn cipherText bytes 19 onward into exactly these.
	 */
	private static final byte[] TAIL = Arrays.copyOfRange(TEXT, 19, TEXT.length);

	@BeforeAll
	static void startServers() throws Exception {
		// Safe to call from every test class, since start returns at once once Redis is up.
		TestServers.start();
	}

	/** The rows of a table whose column has the value, as the library's queries read them. */
	private static List<Row> rows(String table, String column, Object value) throws Exception {
		// Only rows of this table whose column equals the value come back; the test at
		// storedDEKWhoseHashNoLongerMatchesIsRefused sets a column on a returned row and expects
		// that change to reach the stored key.
		SelectQuery query = new SelectQueryImpl(Table.getTable(table));
		query.addSelectColumn(Column.getColumn(table, "*"));
		query.setCriteria(new Criteria(Column.getColumn(table, column), value, 0, false));
		List<Row> rows = new ArrayList<>();
		Iterator<Row> it = persistence().get(query).getRows(table);
		it.forEachRemaining(rows::add);
		return rows;
	}

	private static Persistence persistence() throws Exception {
		return (Persistence) BeanUtil.lookup("PersistenceLite");
	}

	/**
	 * The Redis name is the id and keytoken joined with no separator, as in orgId + keytoken; each
	 * check opens and closes its own connection on database 1.
	 */
	private static boolean inRedis(String name) {
		try (Jedis jedis = TestServers.redis()) {
			return jedis.exists(name);
		}
	}

	private static void deleteFromRedis(String name) {
		try (Jedis jedis = TestServers.redis()) {
			jedis.del(name);
		}
	}

	@Test
	void orgModuleCipherForDecryptionGivesTheTextBackFromRedisAndFromTheTable() throws Exception {
		String orgId = String.valueOf(TestServers.newOrgId());
		String keytoken = "module-" + UUID.randomUUID();
		byte[] cipherText = CipherHandler.generateCipher(keytoken, orgId, 1, OWNER, ALGORITHM).doFinal(TEXT);

		// Making the first key for a new org is expected to have added exactly one partition row
		// for it, whose id selects the KEK that wraps the key.
		List<Row> partitions = rows("KMS_Partition", "KEY_ID", Long.parseLong(orgId));
		assertEquals(1, partitions.size());
		int partitionId = (Integer) partitions.get(0).get("KMS_PARTITION_ID");
		assertEquals("success", KeyManagementDBUtil.getKey(keytoken, orgId, KeyManagementCache.getKEK(orgId, partitionId, OWNER)).getString("status"));
		assertTrue(inRedis(orgId + keytoken));

		// With the Redis entry gone, this decrypt can only find the key through the KMS_KeyStore
		// row.
		deleteFromRedis(orgId + keytoken);
		assertArrayEquals(TEXT, CipherHandler.generateCipher(keytoken, orgId, 0, OWNER, ALGORITHM).doFinal(cipherText));
		// The decrypt above refilled Redis, so after the table row is removed the offset cipher
		// below can only be served from Redis.
		persistence().delete(new Criteria(Column.getColumn("KMS_KeyStore", "KEY_TOKEN"), keytoken, 0, false));
		assertArrayEquals(TAIL, CipherHandler.generateCipher(keytoken, orgId, 0, OWNER, 19L, ALGORITHM).doFinal(cipherText, 19, TAIL.length));
	}

	@Test
	void scopeModuleCipherKeepsItsKeyUnderTheModuleKEK() throws Exception {
		long scopeId = TestServers.newOrgId();
		String keytoken = "scope-" + UUID.randomUUID();
		byte[] cipherText = CipherHandler.generateCipher(keytoken, scopeId, 1, OWNER, ALGORITHM).doFinal(TEXT);

		// A scope's key is expected under the module KEK, not under a per-org KEK with a partition
		// as above.
		assertEquals("success", KeyManagementDBUtil.getKey(keytoken, String.valueOf(scopeId), KeyManagementCache.getKMSModuleKEK(0, OWNER)).getString("status"));
		deleteFromRedis(scopeId + keytoken);
		assertArrayEquals(TEXT, CipherHandler.generateCipher(keytoken, scopeId, 0, OWNER, ALGORITHM).doFinal(cipherText));
		// Reading the key from the table is expected to write the Redis entry back.
		assertTrue(inRedis(scopeId + keytoken));
		assertArrayEquals(TAIL, CipherHandler.generateCipher(keytoken, scopeId, 0, OWNER, 19L, ALGORITHM).doFinal(cipherText, 19, TAIL.length));
	}

	@Test
	void storedDEKWhoseHashNoLongerMatchesIsRefused() throws Exception {
		String orgId = String.valueOf(TestServers.newOrgId());
		String keytoken = "corrupt-" + UUID.randomUUID();
		CipherHandler.generateCipher(keytoken, orgId, 1, OWNER, ALGORITHM);
		// The stored hash is overwritten with a different 32-byte value and the Redis entry is
		// removed, so the next read must check the table row and find the mismatch.
		rows("KMS_KeyStore", "KEY_TOKEN", keytoken).get(0).set("KEY_HASH", new byte[32]);
		deleteFromRedis(orgId + keytoken);
		int partitionId = (Integer) rows("KMS_Partition", "KEY_ID", Long.parseLong(orgId)).get(0).get("KMS_PARTITION_ID");

		assertCode("E008_1", () -> KeyManagementDBUtil.getKey(keytoken, orgId, KeyManagementCache.getKEK(orgId, partitionId, OWNER)));
		// The cipher call fails with its own code, not with the E008_1 of getKey.
		assertCode("E001_11", () -> CipherHandler.generateCipher(keytoken, orgId, 0, OWNER, ALGORITHM));
	}

	@Test
	void moduleOwnerDeletesAModuleKey() throws Exception {
		String orgId = String.valueOf(TestServers.newOrgId());
		String keytoken = "deleted-" + UUID.randomUUID();
		CipherHandler.generateCipher(keytoken, orgId, 1, OWNER, ALGORITHM);

		// The owner's delete is expected to remove both stores and leave one audit row whose
		// KEY_ID is the org id as a long.
		KeyManager.getInstance().deleteKMSModuleDEK(keytoken, orgId, OWNER);
		assertFalse(inRedis(orgId + keytoken));
		assertTrue(rows("KMS_KeyStore", "KEY_TOKEN", keytoken).isEmpty());
		List<Row> audit = rows("KMS_KeyStore_Audit", "KEY_TOKEN", keytoken);
		assertEquals(1, audit.size());
		assertEquals(Long.parseLong(orgId), audit.get(0).get("KEY_ID"));
		assertCode("E001_11", () -> CipherHandler.generateCipher(keytoken, orgId, 0, OWNER, ALGORITHM));
		// Deleting a keytoken that was never made fails rather than doing nothing.
		assertCode("E008_11", () -> KeyManager.getInstance().deleteKMSModuleDEK("unknown-" + keytoken, orgId, OWNER));
	}

	@Test
	void onlyTheModuleOwnerDeletesAnOrgsModuleKeyButAnyoneAScopes() throws Exception {
		String orgId = String.valueOf(TestServers.newOrgId());
		long scopeId = TestServers.newOrgId();
		String keytoken = "kept-" + UUID.randomUUID();
		byte[] cipherText = CipherHandler.generateCipher(keytoken, orgId, 1, OWNER, ALGORITHM).doFinal(TEXT);
		// The same keytoken now has a key for the org and another for the scope.
		CipherHandler.generateCipher(keytoken, scopeId, 1, OWNER, ALGORITHM);

		assertCode("E008_11", () -> KeyManager.getInstance().deleteKMSModuleDEK(keytoken, orgId, OTHER));
		deleteFromRedis(orgId + keytoken);
		assertArrayEquals(TEXT, CipherHandler.generateCipher(keytoken, orgId, 0, OWNER, ALGORITHM).doFinal(cipherText));
		// A scope's key can be deleted by OTHER; the one KMS_KeyStore row left is the org's, which
		// the refused delete at the start kept.
		KeyManager.getInstance().deleteKMSModuleDEK(keytoken, scopeId, OTHER);
		assertFalse(inRedis(scopeId + keytoken));
		assertEquals(1, rows("KMS_KeyStore", "KEY_TOKEN", keytoken).size());
	}

	@Test
	void migratedKeyDecryptsInTheNewOrg() throws Exception {
		String oldOrgId = String.valueOf(TestServers.newOrgId());
		String newOrgId = String.valueOf(TestServers.newOrgId());
		String resourceId = "resource-" + UUID.randomUUID();
		byte[] cipherText = CipherHandler.generateCipher(resourceId, oldOrgId, 1, OWNER, ALGORITHM).doFinal(TEXT);

		MigrationHandler.migrateModuleKey(resourceId, oldOrgId, newOrgId, OWNER);
		List<Row> partitions = rows("KMS_Partition", "KEY_ID", Long.parseLong(newOrgId));
		assertEquals(1, partitions.size());
		assertNotEquals(KeyManagementCache.getKEK(oldOrgId, 1, OWNER).get("key"),
				KeyManagementCache.getKEK(newOrgId, (Integer) partitions.get(0).get("KMS_PARTITION_ID"), OWNER).get("key"));
		assertArrayEquals(TEXT, CipherHandler.generateCipher(resourceId, newOrgId, 0, OWNER, ALGORITHM).doFinal(cipherText));
		assertCode("E009_4", () -> MigrationHandler.migrateModuleKey("no-key-" + resourceId, oldOrgId, newOrgId, OWNER));
	}
}
