/*
 * Resolves host names through InetAddress, using its own time-limited cache keyed by host and an
 * integer id. lookup checks the cache first, falls back to getAllByName, and stores non-empty
 * results. A timeout of 0 or less bypasses the cache for both reading and writing. setDnsCacheTTL
 * sets the JVM's positive and negative address-cache TTLs to 0, leaving caching to this map, whose
 * access is synchronized on the map itself.
 */
package com.im.imtools;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;

public class IMDnsManager {
	public static class CMDnsCache {
		public long beginTimeStamp;
		public String host;
		public long endTimeStamp;
		public InetAddress[] ips;
		public boolean mPending;
		public long timeout;
		
		/**
		 * Counts from the time the entry was stored; because the difference is absolute, the entry
		 * also expires if the clock moves back by timeout or more.
		 */
		public boolean isTimeout() {
			long nowtm = System.currentTimeMillis();
			long delta = nowtm - this.endTimeStamp;
			return (Math.abs(delta) >= this.timeout);
		}
	}
	
	private static final Map<String, CMDnsCache> mDnsCaches = new HashMap<String, CMDnsCache>();
	
	public static boolean setDnsCacheTTL() {
		Security.setProperty("networkaddress.cache.ttl", String.valueOf(0));
		Security.setProperty("networkaddress.cache.negative.ttl", String.valueOf(0));
		return true;	
	}

	/**
	 * Returns the first resolved address as text, or null when resolution fails or yields nothing.
	 */
	public static String parse(String host) {
		String result = null;
		do {
			InetAddress[] ips = lookup(host);
			if (null == ips || 0 == ips.length) {
				result = null;
				break;
			}
			
			result = ips[0].getHostAddress();
		} while (false);
		return result;
	}
	
	/**
	 * Uses id 0 and a cache lifetime of 30000 ms.
	 */
	public static InetAddress[] lookup(String host) {
		return lookup(host, 0, 30000);
	}

	public static InetAddress[] lookup(String host, int cid, long timeout) {
		InetAddress[] ips = null;
		do {
			if (null == host || host.isEmpty())
				break;
			CMDnsCache dc = null;
			if (timeout > 0)
				dc = getCache(host, cid, timeout);
			if (null != dc) {
				ips = dc.ips;
				break;
			}
			
    		try {
    			// Failures are logged and leave ips null, which is returned without being cached.
    			ips = InetAddress.getAllByName(host);
            } catch (UnknownHostException e) {
                    e.printStackTrace();
            } catch (Exception e) {
                    e.printStackTrace();
            } catch (Throwable e) {
                    e.printStackTrace();
            }
    		
            if (null != ips && 0 != ips.length) {
				if (timeout > 0)
					setCache(ips, host, cid, timeout);
            }
		} while (false);
		return ips;
	}
	
	/**
	 * The key is host + "|" + cid, so "a.com" with ids 0 and 1 are separate entries. Expiry uses
	 * the timeout stored with the entry, and expired entries stay in the map until overwritten.
	 */
	public static CMDnsCache getCache(String host, int cid, long timeout) {
		do {
			if (null == host || host.isEmpty())
				break;

			String key = host + "|" + cid;
			synchronized (mDnsCaches) {
				CMDnsCache dc = mDnsCaches.get(key);
				if (null == dc)
					break;
				if (dc.isTimeout())
					break;
				
				return dc;
			}
		} while (false);
		
		return null;
	}
	
	/**
	 * Replaces any entry under the same key and stamps it with the current time; returns false for
	 * an empty address array or host.
	 */
	public static boolean setCache(InetAddress[] ips, String host, int cid, long timeout) {
		do {
			if (null == ips || 0 == ips.length)
				break;
			if (null == host || host.isEmpty())
				break;

			String key = host + "|" + cid;
			CMDnsCache dc = new CMDnsCache();
			
			dc.host = host;
			dc.ips = ips;
			dc.timeout = timeout;
			dc.endTimeStamp = System.currentTimeMillis();
			
			synchronized (mDnsCaches) {
				mDnsCaches.put(key, dc);
			}
			return true;
		} while (false);
		
		return false;
	}
}
