/*
 * Pins the sizing and null rules of ArrayUtil, StringUtil and ObjectUtil.
 */
package com.telmezo.lib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {

  @Test
  public void idealSizesRoundUpToPowerOfTwoLessTwelve() {
    // Sizes are 2^n − 12, from 16 upward: 16−12=4 covers 1, 32−12=20 covers 20, 64−12=52 covers
    // 21.
    assertEquals(4, ArrayUtil.idealByteArraySize(1));
    assertEquals(20, ArrayUtil.idealByteArraySize(20));
    assertEquals(52, ArrayUtil.idealByteArraySize(21));
    // No such size reaches Integer.MAX_VALUE, so the asked size comes back unchanged.
    assertEquals(Integer.MAX_VALUE, ArrayUtil.idealByteArraySize(Integer.MAX_VALUE));
    assertEquals(5, ArrayUtil.idealIntArraySize(5));
    // The same rule in bytes at four per int: 6 ints are 24 bytes, which round up to 52, that is
    // 13 ints.
    assertEquals(13, ArrayUtil.idealIntArraySize(6));
  }

  @Test
  public void emptinessAndImplode() {
    assertTrue(StringUtil.isEmpty(null));
    // Whitespace alone counts as empty.
    assertTrue(StringUtil.isEmpty(" \t\n"));
    assertFalse(StringUtil.isEmpty(" a "));

    assertEquals("", StringUtil.implode((String[]) null, ","));
    assertEquals("", StringUtil.implode(Collections.<String>emptyList(), ","));
    assertEquals("a", StringUtil.implode(new String[] {"a"}, ", "));
    // Null elements are written as "null".
    assertEquals("a, null, b", StringUtil.implode(new String[] {"a", null, "b"}, ", "));
    assertEquals("a--b", StringUtil.implode(Arrays.asList("a", "b"), "--"));
  }

  @Test
  public void safeEqualsHandlesNulls() {
    assertTrue(ObjectUtil.safeEquals(null, null));
    assertFalse(ObjectUtil.safeEquals("a", null));
    assertFalse(ObjectUtil.safeEquals(null, "a"));
    assertTrue(ObjectUtil.safeEquals(new String("a"), "a"));
  }
}
