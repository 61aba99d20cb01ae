package com.rallelix.android.weathes.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 *<p>
 * 
 * A set backed by the key set of a map. Added keys are mapped to
 * Boolean.TRUE.
 * </p>
 * 
 * <p>
 * The implementation is not synchronized.
 * </p>
 */

class MapKeySet extends AbstractSet implements Serializable {

private Map m;
   
   private transient Set s;
   
   /**
    * The key set view is taken once. It is transient, so readObject takes it again from m.
    */
   MapKeySet(Map m) {
      this.m = m;
      s = m.keySet();
   }

   private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
      in.defaultReadObject();
      s = m.keySet();
   }

   /**
    * Equality and hash come from the key set, so this set equals any Set with the same keys.
    */
   public boolean equals(Object o) {
      return s.equals(o);
   }

   public int hashCode() {
      return s.hashCode();
   }


   // Operations borrowed from an embedded map: 

   public boolean add(Object key) {
		// Returns true only when the key was absent. Re-adding a present key keeps it and returns
		// false.
		return m.put(key, Boolean.TRUE) == null;
   }

   public void clear() {
      m.clear();
   }
   

   public String toString() {
      return s.toString();
   }

   
   public boolean contains(Object o) {
      return s.contains(o);
   }

   // Bulk operation
   public boolean containsAll(Collection c) {
      return s.containsAll(c);
   }

   public boolean isEmpty() {
      return m.isEmpty();
   }

   public boolean remove(Object o) {
     // Goes through the map and relies on the stored value being non-null, which add guarantees by
     // always storing Boolean.TRUE.
     return m.remove(o) != null;
   }

   // Bulk operation
   public boolean retainAll(Collection c) {
      // Delegated to the key set view, so keys removed here also drop their map entries.
      return s.retainAll(c);
   }

   public Object[] toArray() {
      return s.toArray();
   }

   public Object[] toArray(Object a[]) {
      return s.toArray(a);
   }

   public Iterator iterator() {
      return s.iterator();
   }

   public int size() {
      return m.size();
   }
}
