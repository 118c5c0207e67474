package com.telmezo.lib.async;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of a job that ends later. Each callback hears it once, also when it is added after
 * the end. After abort() no callback hears anything.
 */
public class AsyncFuture<T, E> {

  private final List<AsyncCallbackBase<T, E>> _callbacks = new ArrayList<AsyncCallbackBase<T, E>>();
  private boolean _done;
  private boolean _aborted;
  private boolean _succeeded;
  private T _result;
  private E _error;


  public synchronized AsyncFuture<T, E> notify(AsyncCallbackBase<T, E> callback) {
    if (_aborted) {
      return this;
    }

    _callbacks.add(callback);

    if (_done) {
      _deliver(callback);
    }

    return this;
  }


  /**
   * Adds this future to group, so that group.abort() aborts it.
   */
  public AsyncFuture<T, E> notify(AsyncFutureGroup group) {
    group._add(this);
    return this;
  }


  public synchronized void abort() {
    _aborted = true;

    for (AsyncCallbackBase<T, E> callback : _callbacks) {
      callback._abort();
    }

    _callbacks.clear();
  }


  /**
   * Ends the job with a result. Only the first end counts.
   */
  public synchronized void succeed(T result) {
    _end(true, result, null);
  }


  /**
   * Ends the job with an error. Only the first end counts.
   */
  public synchronized void fail(E error) {
    _end(false, null, error);
  }


  private void _end(boolean succeeded, T result, E error) {
    if (_done || _aborted) {
      return;
    }

    _done = true;
    _succeeded = succeeded;
    _result = result;
    _error = error;

    for (AsyncCallbackBase<T, E> callback : _callbacks) {
      _deliver(callback);
    }
  }


  private void _deliver(AsyncCallbackBase<T, E> callback) {
    if (_succeeded) {
      callback.onSuccess(_result);
    }
    else {
      callback.onFailure(_error);
    }

    callback.onDone();
  }

}
