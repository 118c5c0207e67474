/*
 * Small array helpers: a sum that treats null as 0, capacity rounding, and a contains check that
 * skips null elements.
 */
package com.telmezo.lib.util;

public class ArrayUtil {

  public static double sum(double[] array) {
    double sum = 0;
    
    if (array != null) {
      for (double el : array) {
        sum += el;
      }
    }
    
    return sum;
  }
  
  
  /**
   * Returns the smallest 2^i - 12 (i from 4) that is not below need, e.g. 20 gives 20 and 21 gives
   * 52; a need above every candidate is returned unchanged.
   */
  public static int idealByteArraySize(int need) {
    for (int i = 4; i < 32; i++) {
      if (need <= (1 << i) - 12) {
        return (1 << i) - 12;
      }
    }

    return need;
  }


  public static int idealIntArraySize(int need) {
    return idealByteArraySize(need * 4) / 4;
  }

  
  public static boolean contains(Object[] haystack, Object needle) {
    if (haystack == null || needle == null) {
      return false;
    }
    
    for (Object el : haystack) {
      if (el == null) {
        continue;
      }
      
      if (el.equals(needle)) {
        return true;
      }
    }
    
    return false;
    
  }
}
