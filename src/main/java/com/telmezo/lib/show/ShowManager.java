/*
 * Holds the event bus, async manager, API manager and temporary directory given to its
 * constructor, each in a final field that is set once.
 */
package com.telmezo.lib.show;

import com.telmezo.lib.api.ApiManager;
import com.telmezo.lib.async.AsyncManager;

import de.greenrobot.event.EventBus;

import java.io.File;

public class ShowManager {

  private final EventBus _bus;
  private final AsyncManager _asyncManager;
  private final ApiManager _apiManager;
  private final File _tmpDir;
  

  public ShowManager(EventBus bus, AsyncManager asyncManager, ApiManager apiManager, File tmpDir) {
    _bus = bus;
    _asyncManager = asyncManager;
    _apiManager = apiManager;
    _tmpDir = tmpDir;
  }
  
}
