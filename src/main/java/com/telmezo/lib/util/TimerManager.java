package com.telmezo.lib.util;

import java.util.Timer;

/**
 * Two shared daemon timers, so periodic work doesn't each start a thread or keep the process
 * alive. The turk timer polls the players' positions; the swiss timer samples waveforms.
 */
public class TimerManager {

  private final Timer _turkTimer;
  private final Timer _swissTimer;

  public TimerManager() {
    _turkTimer = new Timer("TurkTimer", true);
    _swissTimer = new Timer("SwissTimer", true);
  }

  public Timer getTurkTimer() {
    return _turkTimer;
  }

  public Timer getSwissTimer() {
    return _swissTimer;
  }

}
