package com.telmezo.lib.util;

import android.os.Build;

public class DetectionUtil {

  /**
   * Whether an Equalizer should not be attached to a player's audio session on this device.
   * The rule: Android before 4.1 (Jelly Bean, API 16), whose session effects we don't trust, and
   * emulator builds (Build.FINGERPRINT starting with "generic"), which may lack the effect engine.
   * A true answer only means playing without the Equalizer; the Visualizer is still tried.
   */
  public static boolean isEqualizerBuggy() {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN
        || (Build.FINGERPRINT != null && Build.FINGERPRINT.startsWith("generic"));
  }

}
