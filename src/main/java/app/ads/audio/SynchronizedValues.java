/*
 * Wraps a Hashtable's values as a collection synchronized on the table itself, sharing the table's
 * lock.
 */
package app.ads.audio;

import j$.util.DesugarCollections;

import java.util.Collection;
import java.util.Hashtable;

public final class SynchronizedValues {
   public static Collection synchronizedValues(Hashtable table) {
      return DesugarCollections.bridge_synchronizedCollection(table.values(), table);
   }
}
