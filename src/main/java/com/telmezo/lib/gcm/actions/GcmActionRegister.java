package com.telmezo.lib.gcm.actions;

import com.telmezo.lib.gcm.GcmOperations;

import rx.Observable;

public class GcmActionRegister implements GcmAction {

  @Override
  public Observable execute(GcmOperations operations, String token) {
    return operations.register();
  }


  @Override
  public boolean isOppositeOf(GcmAction action) {
    // Register has no opposite, so it never pairs with any other action.
    return false;
  }


  @Override
  public String toString() {
    return "{GcmActionRegister}";
  }

}
