/*
 * Reads and writes key records in the KMS_KeyStore table through the persistence bean, which is
 * looked up by name on each call. getKey turns the first matching row's blob columns into a
 * KMSAgentKeyMeta. storeKey writes a meta object as a new row stamped with the current time.
 */
package com.zoho.ear.agent.kmsagent.util;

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

import java.io.ByteArrayInputStream;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;

public class KMSAgentDBUtil implements KMSAgentDBInterface
{
	private static final Logger LOGGER = Logger.getLogger(KMSAgentDBUtil.class.getName());

	@Override
	public KMSAgentKeyMeta getKey(String keyToken) throws Exception 
	{
		KMSAgentKeyMeta kmsKeyMetaObject = null ;
		Persistence per = null;
		Iterator it = null;
		per = (Persistence) BeanUtil.lookup("PersistenceLite");
		SelectQuery query = new SelectQueryImpl(Table.getTable("KMS_KeyStore"));
		query.addSelectColumn(Column.getColumn("KMS_KeyStore", "*"));
		// Filters rows on the KEY_TOKEN column against the given token.
		Criteria c = new Criteria(Column.getColumn("KMS_KeyStore", "KEY_TOKEN"), keyToken, 0, false);
		query.setCriteria(c);
		DataObject dataObject = per.get(query);
		// Only the first row is used. With no row the method returns null, which
		// KMSAgentKeyManagement treats as an unknown token.
		it = dataObject.getRows("KMS_KeyStore");
		if (it.hasNext())
		{
			Row r = (Row)it.next();
			// Blob columns arrive as ByteArrayInputStream and are read fully into arrays; the
			// master id is set to 1 rather than read from MASTER_ID.
			kmsKeyMetaObject = new KMSAgentKeyMeta(keyToken,IOUtils.toByteArray( (ByteArrayInputStream) r.get("ENCRYPTED_KEY")),IOUtils.toByteArray((ByteArrayInputStream)r.get("ENCRYPTED_IV")),IOUtils.toByteArray((ByteArrayInputStream)r.get("KEY_HASH")),IOUtils.toByteArray((ByteArrayInputStream)r.get("IV_HASH")),1);
			LOGGER.log(Level.FINE,":::::::::KMS Agent:::::Encrypted Key and Iv Fetched from DB::::::::::::"+keyToken);	
		}
		return kmsKeyMetaObject;
	}
	@Override
	public void storeKey(KMSAgentKeyMeta kmsKeyMetaObject) throws Exception 
	{
		Persistence per = (Persistence) BeanUtil.lookup("PersistenceLite");
		Timestamp time = new Timestamp(System.currentTimeMillis());
		Row r = new Row("KMS_KeyStore");
		r.set("KEY_TOKEN", kmsKeyMetaObject.getKeyToken());
		r.set("ENCRYPTED_KEY", kmsKeyMetaObject.getEncryptedKeyBytes());
		r.set("ENCRYPTED_IV", kmsKeyMetaObject.getEncryptedIVBytes());
		r.set("CREATED_TIME", time);
		r.set("KEY_HASH", kmsKeyMetaObject.getKeyHash());
		r.set("IV_HASH", kmsKeyMetaObject.getIvHash());
		r.set("MASTER_ID", kmsKeyMetaObject.getMasterId());
		// The row goes into a fresh WritableDataObject passed to update. A DataAccessException
		// from here is caught by KMSAgentKeyManagement.getDEK, which re-reads the token instead of
		// failing.
		DataObject d = new WritableDataObject();
		d.addRow(r);
		per.update(d);
		LOGGER.log(Level.FINE,":::::::::KMS Agent:::::Key and Iv updated in DB::::::::::::"+kmsKeyMetaObject.getKeyToken());	
	}
	 
}
