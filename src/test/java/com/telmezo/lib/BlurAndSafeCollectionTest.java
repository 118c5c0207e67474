/*
 * Tests two utilities. BoxBlur.blurBitmap should leave a uniform bitmap unchanged and spread one
 * white pixel evenly over the 3x3 square around it without changing the source. SafeCollection
 * iteration sees the contents as they were when the loop began, while adds and removes made inside
 * it show on the next loop.
 */
package com.telmezo.lib;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.telmezo.lib.image.BoxBlur;
import com.telmezo.lib.util.SafeCollection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlurAndSafeCollectionTest {

  @Test
  public void boxBlurAveragesOverTheRadius() {
    Bitmap uniform = Bitmap.createBitmap(6, 5, Bitmap.Config.ARGB_8888);
    uniform.eraseColor(0xFF336699);
    // Averaging equal pixels gives the same pixel, edges included, so all 30 must match.
    Bitmap blurred = BoxBlur.blurBitmap(uniform, 2);
    for (int y = 0; y < 5; y++) {
      for (int x = 0; x < 6; x++) {
        assertEquals(0xFF336699, blurred.getPixel(x, y));
      }
    }

    // One white pixel on black, radius 1: it spreads evenly over its 3x3 square (255 / 9 = 28).
    Bitmap dot = Bitmap.createBitmap(9, 9, Bitmap.Config.ARGB_8888);
    dot.eraseColor(Color.BLACK);
    dot.setPixel(4, 4, Color.WHITE);
    blurred = BoxBlur.blurBitmap(dot, 1);
    // The centre and each neighbour one step away, diagonals included, get 255 / 9 = 28 in every
    // channel.
    assertEquals(28, Color.red(blurred.getPixel(4, 4)));
    assertEquals(28, Color.green(blurred.getPixel(3, 3)));
    assertEquals(28, Color.blue(blurred.getPixel(5, 4)));
    // Points two steps away, such as (4,6) and (2,2), are outside radius 1 and stay 0, and alpha
    // stays 255.
    assertEquals(0, Color.red(blurred.getPixel(4, 6)));
    assertEquals(0, Color.red(blurred.getPixel(2, 2)));
    assertEquals(255, Color.alpha(blurred.getPixel(4, 6)));
    // The source keeps its white pixel, so the blur writes into a new bitmap.
    assertEquals(Color.WHITE, dot.getPixel(4, 4));
  }

  @Test
  public void safeCollectionChangesDuringIterationShowNextTime() {
    final SafeCollection<String> items = new SafeCollection<String>();
    items.add("a");
    items.add("b");
    items.add("c");

    List<String> seen = new ArrayList<String>();
    for (String item : items) {
      seen.add(item);
      if (item.equals("a")) {
        // Inside this loop b is still seen and d is not.
        items.remove("b");
        items.add("d");
      }
    }
    assertEquals(Arrays.asList("a", "b", "c"), seen);

    seen.clear();
    for (String item : items) {
      seen.add(item);
    }
    // On the next loop b is gone, d comes last, and the size is 3.
    assertEquals(Arrays.asList("a", "c", "d"), seen);
    assertEquals(3, items.size());
  }
}
