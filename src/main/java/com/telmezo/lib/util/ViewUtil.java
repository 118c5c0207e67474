package com.telmezo.lib.util;

import android.view.View;

public class ViewUtil {

  /**
   * Sets the view's opacity, 0 (transparent) to 1 (opaque).
   */
  public static void applyAlphaToView(View view, float alpha) {
    view.setAlpha(alpha);
  }

}
