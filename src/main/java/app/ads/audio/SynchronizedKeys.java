/*
 * Wraps a Hashtable's key set as a set synchronized on the table; iterating it still needs the
 * table's lock held.
 */
package app.ads.audio;

import j$.util.DesugarCollections;

import java.util.Hashtable;
import java.util.Set;

public final class SynchronizedKeys {
   public static Set synchronizedKeySet(Hashtable table) {
      return DesugarCollections.bridge_synchronizedSet(table.keySet(), table);
   }
}
