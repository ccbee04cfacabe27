/*
 * Keeps a process-wide static registry of ItemProviders by long key, with a second map holding
 * getTotal values for providers that are CachedItem instances. While the locked flag is set, add
 * and remove do nothing; lockAndClear sets it and empties both maps, and resetAll follows that
 * with unlock, so a reset ends unlocked with both maps empty. getIds reads keys from the second
 * map only.
 */
package net.renvivel.androxplorerpro.filelist;

import java.util.ArrayList;
import java.util.List;

import net.renvivel.androxplorerbase.collection.LongIdMap;
import net.renvivel.androxplorerbase.listing.ItemProvider;

public class EntryCache {

	static LongIdMap primaryCache = new LongIdMap();
	

	static LongIdMap secondaryCache = new LongIdMap();
	
	/**
	 * volatile so a change by one thread is seen by remove, which reads it without the class lock.
	 */
	private static volatile boolean locked = false;
	
	public static void unlock() {
		locked = false;
	}
	
	public static void remove(long key) {
		if ( ! locked ) {
			synchronized (primaryCache) {
				primaryCache.remove(key);
			}
			synchronized (secondaryCache) {
				secondaryCache.remove(key);
			}
		}
	}
	
	/**
	 * Only CachedItem providers get a total entry, so getIds never lists the keys of other
	 * providers.
	 */
	public static synchronized void add(ItemProvider node, long key) {
		if ( ! locked ) {
			synchronized (primaryCache) {
				primaryCache.put(key, node);
			}
			synchronized (secondaryCache) {
				if ( node instanceof CachedItem )
					secondaryCache.put(key, Long.valueOf(node.getTotal()));
			}
		}
	}

	public static ItemProvider get(long key) {
		synchronized (primaryCache) {
			Object value = primaryCache.get(key);
			if ( value != null ) {
				return (ItemProvider) value;
			}
		}
		return null;
	}
	
	public static void resetAll() {
		lockAndClear();
		unlock();
	}

	public static List getIds() {
		List result = new ArrayList();
		synchronized (secondaryCache) {
			for ( int i=0; i < secondaryCache.size(); i++ ) {
				result.add(Long.valueOf(secondaryCache.keyAt(i)));
			}		
		}
		return result;
	}
	
	private static synchronized void lockAndClear() {
		locked = true;
		if ( primaryCache != null )
			synchronized (primaryCache) {
				primaryCache.clear();
			}
		if ( secondaryCache != null )
			synchronized (secondaryCache) {
				secondaryCache.clear();
			}	
	}
}
