package com.telmezo.lib.async;

import java.util.ArrayList;
import java.util.List;

/**
 * Futures that are aborted together.
 */
public class AsyncFutureGroup {

  private final List<AsyncFuture<?, ?>> _futures = new ArrayList<AsyncFuture<?, ?>>();


  synchronized void _add(AsyncFuture<?, ?> future) {
    _futures.add(future);
  }


  /**
   * Aborts every future added so far and empties the group.
   */
  public synchronized void abort() {
    for (AsyncFuture<?, ?> future : _futures) {
      future.abort();
    }

    _futures.clear();
  }

}
