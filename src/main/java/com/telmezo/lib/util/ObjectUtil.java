/*
 * Equality that accepts null: two nulls are equal, a single null is not, and otherwise
 * o1.equals(o2) decides.
 */
package com.telmezo.lib.util;

public class ObjectUtil {

  /**
   * Check if two objects are equals
   */
  public static boolean safeEquals(Object o1, Object o2) {
    if (o1 == null && o2 == null) {
      return true;
    }
    else if (o1 == null || o2 == null) {
      return false;
    }
    else {
      return o1.equals(o2);
    }
  }
  
}
