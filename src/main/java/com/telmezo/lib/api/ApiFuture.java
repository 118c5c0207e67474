package com.telmezo.lib.api;

import com.telmezo.lib.async.AsyncCallbackBase;
import com.telmezo.lib.async.AsyncFuture;
import com.telmezo.lib.async.AsyncFutureGroup;

/**
 * The pending answer of an API call. notify() calls chain; after abort() no callback follows.
 */
public class ApiFuture<T> extends AsyncFuture<T, ApiError> {

  @Override
  public ApiFuture<T> notify(AsyncCallbackBase<T, ApiError> callback) {
    super.notify(callback);
    return this;
  }


  @Override
  public ApiFuture<T> notify(AsyncFutureGroup group) {
    super.notify(group);
    return this;
  }

}
