package com.telmezo.lib.user;

import com.telmezo.lib.api.ApiCallbackBase;
import com.telmezo.lib.api.ApiCallbackMainThread;
import com.telmezo.lib.api.ApiError;
import com.telmezo.lib.api.ApiFuture;
import com.telmezo.lib.api.ApiManager;
import com.telmezo.lib.events.EpisodeLikeChangeEvent;

import de.greenrobot.event.EventBus;

/**
 * The signed-in user's actions on episodes. Each posts EpisodeLikeChangeEvent once the server has
 * answered: the like it now holds, or after a failure the one it kept (the opposite of the asked one).
 */
public class UserActionsManager {

  private final EventBus _bus;
  private final ApiManager _api;


  public UserActionsManager(EventBus bus, ApiManager api) {
    _bus = bus;
    _api = api;
  }


  public void likeEpisode(int episodeId) {
    _setLike(episodeId, true);
  }


  public void unlikeEpisode(int episodeId) {
    _setLike(episodeId, false);
  }


  private void _setLike(final int episodeId, final boolean like) {
    ApiFuture<Boolean> future = like ? _api.likeEpisode(episodeId) : _api.unlikeEpisode(episodeId);

    future.notify(new ApiCallbackMainThread<Boolean>(new ApiCallbackBase<Boolean>() {
      @Override
      public void onSuccess(Boolean result) {
        _bus.post(new EpisodeLikeChangeEvent(episodeId, result));
      }

      @Override
      public void onFailure(ApiError error) {
        _bus.post(new EpisodeLikeChangeEvent(episodeId, !like));
      }
    }));
  }

}
