package com.telmezo.lib.async;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs work off the main thread, on a pool of daemon threads.
 */
public class AsyncManager {

  private final ExecutorService _executor = Executors.newCachedThreadPool(new ThreadFactory() {
    @Override
    public Thread newThread(Runnable task) {
      Thread thread = new Thread(task, "async-manager");
      thread.setDaemon(true);
      return thread;
    }
  });


  public void execute(Runnable task) {
    _executor.execute(task);
  }

}
