package com.telmezo.lib.async;

/**
 * Hears the outcome of an asynchronous job: onSuccess or onFailure, then onDone. Every method does
 * nothing unless overridden.
 */
public abstract class AsyncCallbackBase<T, E> {

  public void onSuccess(T result) {
  }


  public void onFailure(E error) {
  }


  public void onDone() {
  }


  /**
   * Called by AsyncFuture.abort(): no call may reach the callback after this.
   */
  void _abort() {
  }

}
