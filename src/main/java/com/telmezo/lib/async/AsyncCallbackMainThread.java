/*
 * Wraps another callback and posts each of its three calls to a Handler on the main looper, so
 * they run there in the order they were posted. The _aborted flag is checked when each posted call
 * runs, not when it is posted.
 */
package com.telmezo.lib.async;

import android.os.Handler;
import android.os.Looper;

/**
 * Hands each call on to a callback on the main thread. Calls still queued when the future that
 * made them is aborted are dropped.
 */
public class AsyncCallbackMainThread<T, E> extends AsyncCallbackBase<T, E> {

  private final Handler _handler = new Handler(Looper.getMainLooper());
  private final AsyncCallbackBase<T, E> _callback;
  /**
   * Volatile because _abort() may set it on any thread while the main thread reads it in the
   * posted calls.
   */
  private volatile boolean _aborted;


  public AsyncCallbackMainThread(AsyncCallbackBase<T, E> callback) {
    _callback = callback;
  }


  @Override
  public void onSuccess(final T result) {
    _post(new Runnable() {
      @Override
      public void run() {
        _callback.onSuccess(result);
      }
    });
  }


  @Override
  public void onFailure(final E error) {
    _post(new Runnable() {
      @Override
      public void run() {
        _callback.onFailure(error);
      }
    });
  }


  @Override
  public void onDone() {
    _post(new Runnable() {
      @Override
      public void run() {
        _callback.onDone();
      }
    });
  }


  @Override
  void _abort() {
    _aborted = true;
    // The abort also reaches the wrapped callback, so a wrapped wrapper stops as well.
    _callback._abort();
  }


  private void _post(final Runnable call) {
    _handler.post(new Runnable() {
      @Override
      public void run() {
        if (!_aborted) {
          call.run();
        }
      }
    });
  }

}
