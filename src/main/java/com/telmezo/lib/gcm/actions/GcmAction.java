package com.telmezo.lib.gcm.actions;

import com.telmezo.lib.gcm.GcmOperations;

import rx.Observable;

/**
 * One operation run through GcmOperations with a token; isOppositeOf tells whether another action
 * forms its opposite pair.
 */
public interface GcmAction {
  public boolean isOppositeOf(GcmAction action);
  public Observable execute(GcmOperations operations, String token);
}
