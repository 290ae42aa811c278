// Stand-in for the instrumented Redis client that wraps a pooled Jedis connection (see README.md):
// the commands the library sends go to the wrapped connection as they are, with no metrics.
package com.zoho.redis.instrument;

import java.util.Map;

import redis.clients.jedis.Jedis;

public class WrappedJedis extends Jedis {

	private Jedis jedis;

	public WrappedJedis(String host) {
		super(host);
	}

	/**
	 * ip names the Redis host in the real client's metrics; there are none here.
	 */
	public void setWrappedJedis(Jedis jedis, String ip) {
		this.jedis = jedis;
	}

	@Override
	public Map<String, String> hgetAll(String key) {
		return jedis.hgetAll(key);
	}

	@Override
	public String hmset(String key, Map<String, String> hash) {
		return jedis.hmset(key, hash);
	}

	@Override
	public Long del(String key) {
		return jedis.del(key);
	}

	@Override
	public void close() {
		jedis.close();
	}
}
