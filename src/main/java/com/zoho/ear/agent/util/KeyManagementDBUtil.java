/*
 * Keeps per-org data keys in the KMS_KeyStore table, wrapped under a caller-supplied
 * key-encryption key, and keeps partition rows in KMS_Partition. storeKey encrypts a key and IV
 * with AES/CTR under the SecretKeySpec and IvParameterSpec found in orgKeyIv, and saves them with
 * hashes of the plaintext. getKey reads the row back, decrypts it and accepts the result only when
 * both hashes match. deleteKey removes the row and writes an audit row that keeps the original
 * creation time. Every query and row is scoped by getLongOrgId, and each database method looks up
 * the org's persistence bean itself, so nothing but the logger is kept between calls.
 */
package com.zoho.ear.agent.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.zoho.ear.common.util.EARException;
import com.zoho.ear.common.util.EncryptUtil;
import com.zoho.ear.common.util.HexConverterUtil;

import java.io.ByteArrayInputStream;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class KeyManagementDBUtil {

    private static final Logger LOGGER = Logger.getLogger(KeyManagementDBUtil.class.getName());

    /**
     * When a row matches keyToken and the parsed orgId, this returns a JSON object with status,
     * the hex key, the hex IV and err_msg -1. When no row matches, it returns an empty object
     * without reading orgKeyIv, so callers must check for the status field. orgKeyIv must carry a
     * SecretKeySpec under "key" and an IvParameterSpec under "iv".
     */
    public static JSONObject getKey(String keyToken, String orgId, JSONObject orgKeyIv) throws Exception {

        SecretKeySpec keySpec = null;
        IvParameterSpec ivSpec = null;
        JSONObject keyiv = new JSONObject();
        Persistence per = null;
        Iterator it = null;

        per = (Persistence) BeanUtil.lookup("PersistenceLite",orgId);

        SelectQuery query = new SelectQueryImpl(Table.getTable("KMS_KeyStore"));
        query.addSelectColumn(Column.getColumn("KMS_KeyStore", "*"));

        // 0 = equality comparison
        Criteria c = new Criteria(Column.getColumn("KMS_KeyStore", "KEY_TOKEN"),
                keyToken, 0, false);
        // KEY_ID holds the numeric org id; an unparsable orgId becomes -1, so it matches only rows
        // that were also stored under -1.
        c = c.and(Column.getColumn("KMS_KeyStore", "KEY_ID"),
                getLongOrgId(orgId), 0, false);

        query.setCriteria(c);

        DataObject dataObject = per.get(query);
        it = dataObject.getRows("KMS_KeyStore");


        // Only the first matching row is used; any further rows for the same token and org are
        // ignored.
        if (it.hasNext()) {
            Row r = (Row) it.next();

            try {

                // JSONObject.get throws JSONException when a name is absent, which becomes
                // E001_11; a value of another type fails the cast with ClassCastException instead.
                keySpec = (SecretKeySpec) orgKeyIv.get("key");
                ivSpec = (IvParameterSpec) orgKeyIv.get("iv");

            } catch (JSONException e) {

                LOGGER.log(Level.SEVERE, "KMS Module:::JSONException while fetching key and iv from response json:::");
                throw new EARException(e, "E001_11");

            }

            if (keySpec == null || ivSpec == null) {

                LOGGER.log(Level.SEVERE, ":::KMS MODULE:::Unable to Decrypt DEK:::KEK Spec is NULL:::" + keyToken);
                throw new EARException("E008_2");

            }

            byte[] key = IOUtils.toByteArray((ByteArrayInputStream) r.get("ENCRYPTED_KEY"));
            byte[] iv = IOUtils.toByteArray((ByteArrayInputStream) r.get("ENCRYPTED_IV"));

            // The key is processed before the IV with the same cipher object and the same
            // transformation, mirroring the order in storeKey.
            Cipher decryptCipher = EncryptUtil.getCipherInstance(keySpec, ivSpec, EncryptUtil.DECRYPTMODE, "AES/CTR/NoPadding");
            byte[] decryptedKey = EncryptUtil.encryptBytes(decryptCipher, key, key.length);
            byte[] decryptedIv = EncryptUtil.encryptBytes(decryptCipher, iv, iv.length);


            // The stored hashes were taken over the plaintext, so the hex of the hash of each
            // decrypted value is compared with the hex of the stored hash bytes; a mismatch in
            // either the key or the IV throws E008_1.
            if(!HexConverterUtil.BASE16_ENCODE(EncryptUtil.getHash(decryptedKey)).equals(HexConverterUtil.BASE16_ENCODE(IOUtils.toByteArray((ByteArrayInputStream) r.get("KEY_HASH")))) // No I18N
                    || !HexConverterUtil.BASE16_ENCODE(EncryptUtil.getHash(decryptedIv)).equals(HexConverterUtil.BASE16_ENCODE(IOUtils.toByteArray((ByteArrayInputStream) r.get("IV_HASH"))))) // No I18N
            {
                LOGGER.log(Level.SEVERE, ":::KMS MODULE:::Key Verification Failed:::::" + keyToken + ":::::for OrgId:::" + orgId);
                throw new EARException("E008_1");
            }
            else {
                LOGGER.log(Level.INFO, "::::::::::KMS Module::::Key Verified::::::::::::" + keyToken);
                keyiv.put("status", "success");
                // Key and IV leave this method only as base16 strings, so callers decode them
                // before use.
                keyiv.put("key",HexConverterUtil.BASE16_ENCODE(decryptedKey));
                keyiv.put("iv",HexConverterUtil.BASE16_ENCODE(decryptedIv));
                keyiv.put("err_msg", -1);
            }
        }
        return keyiv;
    }

    /**
     * Encrypts keyBytes, then ivBytes, with one AES/CTR cipher built from orgKeyIv. It stores the
     * hashes of the plaintext, not of the ciphertext, because getKey checks them after decrypting.
     * A name missing from orgKeyIv throws E001_11.
     */
    public static void storeKey(String keyToken, String orgId, JSONObject orgKeyIv,byte[] keyBytes,byte[] ivBytes) throws Exception {
        SecretKeySpec keySpec = null;
        IvParameterSpec ivSpec = null;

        try {
            keySpec = (SecretKeySpec) orgKeyIv.get("key");
            ivSpec = (IvParameterSpec) orgKeyIv.get("iv");
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE, "KMS:::JSONException while fetching key and iv from response json:::");
            throw new EARException(e, "E001_11");
        }

        if (keySpec != null && ivSpec != null) {

            Cipher encryptCipher = EncryptUtil.getCipherInstance(keySpec, ivSpec, Cipher.ENCRYPT_MODE, "AES/CTR/NoPadding");
            byte[] newEncryptedKeyValue = EncryptUtil.encryptBytes(encryptCipher, keyBytes, keyBytes.length);
            byte[] newEncryptedIvValue = EncryptUtil.encryptBytes(encryptCipher, ivBytes, ivBytes.length);

            Persistence per = (Persistence) BeanUtil.lookup("PersistenceLite",orgId);

            // deleteKey later reads CREATED_TIME back and copies it into the audit row.
            Timestamp time = new Timestamp(System.currentTimeMillis());
            Row r = new Row("KMS_KeyStore");
            r.set("KEY_TOKEN", keyToken); // No I18N
            r.set("ENCRYPTED_KEY", newEncryptedKeyValue); // No I18N
            r.set("ENCRYPTED_IV", newEncryptedIvValue); // No I18N
            r.set("KEY_ID", getLongOrgId(orgId)); // No I18N
            r.set("CREATED_TIME", time); // No I18N
            r.set("KEY_HASH", EncryptUtil.getHash(keyBytes));
            r.set("IV_HASH", EncryptUtil.getHash(ivBytes));

            DataObject d = new WritableDataObject();
            d.addRow(r);
            per.update(d);
            LOGGER.log(Level.FINE, ":::::::::KMS MODULE:::::Key and Iv updated in DB::::::::::::" +keyToken);

        } else
            throw new EARException("E008_1");

    }

    /**
     * Reads the row first only to capture CREATED_TIME for the audit entry, then deletes by the
     * same criteria. Every row matching the token and org is removed, but only the first row's
     * time is audited. No match throws E008_9, and then nothing is deleted or audited.
     */
    protected static void deleteKey(String keyToken,String orgId) throws Exception {

        Iterator it = null;
        Persistence per = (Persistence) BeanUtil.lookup("PersistenceLite",orgId);

        SelectQuery query = new SelectQueryImpl(Table.getTable("KMS_KeyStore")); // No I18N
        query.addSelectColumn(Column.getColumn("KMS_KeyStore", "*")); // No I18N

        Criteria c = new Criteria(Column.getColumn("KMS_KeyStore", "KEY_TOKEN"),
                keyToken, 0, false); // No I18N
        c = c.and(Column.getColumn("KMS_KeyStore", "KEY_ID"),
                getLongOrgId(orgId), 0, false); // No I18N

        query.setCriteria(c);

        DataObject dataObject = per.get(query);
        it = dataObject.getRows("KMS_KeyStore"); // No I18N

        if (it.hasNext()) {
            Row r = (Row) it.next();
            per.delete(c);
            // The audit row is written only after the delete call returns; if the delete throws,
            // no audit row is added.
            addDeleteKeyAuditEntry(keyToken,orgId,(Timestamp) r.get("CREATED_TIME"));
            LOGGER.log(Level.INFO, "KMS Module:::::::Key Deleted in DB:::::::" + keyToken);
        }
        else {
            throw new EARException("E008_9");
        }
    }

    /**
     * Writes one KMS_KeyStore_Audit row per deleted key: AUDIT_TIME is the time of deletion, and
     * CREATED_TIME carries over from the deleted row.
     */
    private static void addDeleteKeyAuditEntry(String keyToken, String orgId,Timestamp createdTime) throws Exception {

        Persistence per = (Persistence) BeanUtil.lookup("PersistenceLite",orgId);
        Timestamp time = new Timestamp(System.currentTimeMillis());

        Row r = new Row("KMS_KeyStore_Audit"); // No I18N
        r.set("KEY_TOKEN", keyToken); // No I18N
        r.set("KEY_ID", getLongOrgId(orgId)); // No I18N
        r.set("AUDIT_TIME", time); // No I18N
        r.set("AUDIT_ACTION", 2); // No I18N
        r.set("CREATED_TIME", createdTime); // No I18N

        DataObject d = new WritableDataObject();
        d.addRow(r);
        per.update(d);
        LOGGER.log(Level.FINE, "KMS Module:::Deleted Key Entry Added:::"+keyToken);
    }

    /**
     * Removes all KMS_Partition rows for the org without reading them first and without an audit
     * entry; having no matching row is not an error here.
     */
    protected static void deletePartitionId(String orgId) throws Exception {
        Persistence per = (Persistence) BeanUtil.lookup("PersistenceLite",orgId);
        Criteria c = new Criteria(Column.getColumn("KMS_Partition", "KEY_ID"),
                getLongOrgId(orgId), 0, false); // No I18N
        per.delete(c);
    }

    /**
     * Returns the partition id from the first row for the org, read as an Integer and unboxed, or
     * -1 when there is no row, so a stored -1 looks the same as no row.
     */
    public static int getKMSPartitionId(String orgId) throws Exception{

        Persistence per = null;
        Iterator it = null;

        per = (Persistence) BeanUtil.lookup("PersistenceLite",orgId);

        SelectQuery query = new SelectQueryImpl(Table.getTable("KMS_Partition"));
        query.addSelectColumn(Column.getColumn("KMS_Partition", "*"));

        Criteria c = new Criteria(Column.getColumn("KMS_Partition", "KEY_ID"),
                getLongOrgId(orgId), 0, false);

        query.setCriteria(c);

        DataObject dataObject = per.get(query);
        it = dataObject.getRows("KMS_Partition"); // No I18N

        if (it.hasNext()) {
            Row r = (Row) it.next();
            return ((Integer)r.get("KMS_PARTITION_ID"));
        }
        else
            return -1;
    }

    /**
     * Failures are logged and rethrown, so the caller does not go on without the partition row.
     */
    public static void storeKMSPartitionId(String orgId,int kmsPartitionId) throws Exception
    {
        try {

            Persistence per = (Persistence) BeanUtil.lookup("PersistenceLite",orgId);

            Timestamp time = new Timestamp(System.currentTimeMillis());
            Row r = new Row("KMS_Partition");
            r.set("KEY_ID", getLongOrgId(orgId)); // No I18N
            r.set("KMS_PARTITION_ID", kmsPartitionId); // No I18N
            r.set("CREATED_TIME", time); // No I18N

            DataObject d = new WritableDataObject();
            d.addRow(r);
            per.update(d);
            LOGGER.log(Level.INFO,":::::::::KMS MODULE:::::Partition Entry added for new KEK::::::::::::"+ orgId);
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE,":::KMS MODULE:::::Exception while adding Partition Entry for KEK:::"+ orgId +"::::",e);
            throw e;
        }
    }

    /**
     * Parses the trimmed orgId as a long, and any failure gives -1, including a null orgId whose
     * trim throws. For example, " 42 " gives 42 and "abc" gives -1, while "-1" also gives -1 and
     * so looks the same as a bad id.
     */
    protected static long getLongOrgId(String orgId) {
        long orgID = -1;

        try {
            orgID = Long.parseLong(orgId.trim());
        }
        catch (Exception e) {
            LOGGER.log(Level.INFO, ":::::::::KMS MODULE:::::String value given for ORG ID::::::::::::" + orgId);
            orgID = -1;
        }
        return orgID;
    }
}
