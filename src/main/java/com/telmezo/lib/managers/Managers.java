package com.telmezo.lib.managers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of the app's managers, one instance per class. The app registers them at start.
 */
public class Managers {

  private static final Map<Class<?>, Object> _managers = new ConcurrentHashMap<Class<?>, Object>();


  public static <T> void register(Class<T> type, T manager) {
    _managers.put(type, manager);
  }


  /**
   * @return The manager registered for type, or null when there is none.
   */
  public static <T> T getManager(Class<T> type) {
    return type.cast(_managers.get(type));
  }

}
