package com.telmezo.lib.util;

import android.text.TextUtils;

import java.util.Collection;

public class StringUtil {
  
  /**
   * Check a string is null, empty or whitespace only
   * @return  True if the string is null, empty or whitespace only, otherwise false
   */
  public static boolean isEmpty(CharSequence string) {
    // Trimming drops leading and trailing characters up to and including space.
    return string == null || TextUtils.getTrimmedLength(string) == 0;
  }
  
  
  /**
   * Join values in a list using separator
   * @param list        List of values to be joined
   * @param separator   Separator to use
   * @return            Return joined values
   */
  public static String implode(Collection<String> list, String separator) {
    // Returns "" for a null or empty list. Null values are appended as "null".
    String result = "";
    
    if (list == null || list.size() == 0) {
      return result;
    }
    
    for (String value : list) {
      result += value + separator;
    }
    
    // Remove last separator
    result = result.substring(0, result.length() - separator.length());
    
    return result;
  }
  
  
  /**
   * Join values in an array using separator
   * @param list        Array of values to be joined
   * @param separator   Separator to use
   * @return            Return joined values
   */
  public static String implode(String[] list, String separator) {
    // Same rules as the Collection overload: "" for null or empty, and null values become "null".
    String result = "";
    
    if (list == null || list.length == 0) {
      return result;
    }
    
    for (String value : list) {
      result += value + separator;
    }
    
    // Remove last separator
    result = result.substring(0, result.length() - separator.length());
    
    return result;
  }

}
