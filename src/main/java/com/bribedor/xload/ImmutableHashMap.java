package com.bribedor.xload;

import java.util.HashMap;
import java.util.Map;

// This class overrides certain methods from the HashMap class
// to make them throw exceptions when called
final class ImmutableHashMap extends HashMap {


  // Defines the constructor which simply passes its 
  // parameter up to the HashMap superclass constructor
  ImmutableHashMap(HashMap map) {
    // The HashMap constructor copies the entries once. Afterwards every overridden mutator throws.
    super(map);
  }


  public final void clear()
  throws UnsupportedOperationException {
    throw new UnsupportedOperationException();
  }


  /**
   * clone throws too, so no modifiable copy can be obtained through it.
   */
  public final Object clone()
  throws UnsupportedOperationException {
    throw new UnsupportedOperationException();
  }


  public final Object remove(Object key)
  throws UnsupportedOperationException {
    throw new UnsupportedOperationException();
  }


  public final Object put(Object key, Object value)
  throws UnsupportedOperationException {
    throw new UnsupportedOperationException();
  }


  public final void putAll(Map map)
  throws UnsupportedOperationException {
    throw new UnsupportedOperationException();
  }


}
