package net.renvivel.androxplorerbase.collection;

import android.util.LongSparseArray;

/**
 * Map from long ids to objects, keys kept sorted.
 */
public class LongIdMap extends LongSparseArray<Object> {
}
