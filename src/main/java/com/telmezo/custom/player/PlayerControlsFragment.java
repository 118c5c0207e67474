/*
 * Runs the player's control strip, whose play/stop, like, share, download and chat buttons act on
 * the episode PlayerManager currently holds. The manager references and the EventBus subscription
 * are set up in onAttach and released in onDetach, while the button fields are bound in
 * onCreateView. Loading events and the initial state decide which buttons are visible, and
 * playback events update the play button. A like or unlike click goes through ensureLogin, and the
 * result callback sends the actual request.
 */
package com.telmezo.custom.player;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.telmezo.custom.BaseFragment;
import com.telmezo.custom.prod.app_12756.R;
import com.telmezo.lib.api.ApiManager;
import com.telmezo.lib.api.resources.Episode;
import com.telmezo.lib.api.resources.User;
import com.telmezo.lib.audio.player.PlaybackState;
import com.telmezo.lib.audio.player.PlayerManager;
import com.telmezo.lib.events.EpisodeLikeChangeEvent;
import com.telmezo.lib.events.PlayerLoadingChangeEvent;
import com.telmezo.lib.events.PlayerPlaybackChangeEvent;
import com.telmezo.lib.events.UserSignInSuccessEvent;
import com.telmezo.lib.events.UserSignOutEvent;
import com.telmezo.lib.managers.Managers;
import com.telmezo.lib.user.UserActionsManager;

import de.greenrobot.event.EventBus;

public class PlayerControlsFragment extends BaseFragment {
	
	private PlayerManager _playerManager;
	private ApiManager _apiManager;
	
	private PlayerPlayPauseButton _playButton;
	private ImageButton _shareButton;
	private ImageButton _downloadButton;
	private ImageButton _chatButton;
	private PlayerLikeButton _likeButton;
	
	/**
	 * LifeCycle
	 */
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		_playerManager = Managers.getManager(PlayerManager.class);
		_apiManager = Managers.getManager(ApiManager.class);
		
		// The subscription lasts for the whole attachment, which is longer than the view's life.
		// That is why every handler below checks getView() before touching buttons.
		EventBus.getDefault().register(this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.player_controls, container, false);
		
		_playButton = (PlayerPlayPauseButton)view.findViewById(R.id.player_controls_playButton);
		_playButton.setOnClickListener(new PlayButtonListener());
		
		_likeButton = (PlayerLikeButton)view.findViewById(R.id.player_controls_likeButton);
		_likeButton.setOnClickListener(new LikeButtonListener());
		
		_shareButton = (ImageButton)view.findViewById(R.id.player_controls_shareButton);
		_shareButton.setOnClickListener(new ShareClickListener());
		
		_downloadButton = (ImageButton)view.findViewById(R.id.player_controls_downloadButton);
		_downloadButton.setOnClickListener(new DownloadClickListener());
		
		_chatButton = (ImageButton)view.findViewById(R.id.player_controls_chatButton);
		_chatButton.setOnClickListener(new ChatClickListener());
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// This runs after onCreateView, so the button fields exist. A null current episode hides
		// every optional button.
		_updateEpisode(_playerManager.getCurrentEpisode());
	}
	
	@Override
	public void onStart() {
		// Syncs the play button with the manager's playback state each time the fragment starts.
		_updateControls(_playerManager.getPlaybackState());
		
		super.onStart();
	}
	
	@Override
	public void onDetach() {
		EventBus.getDefault().unregister(this);
		super.onDetach();
	}
	
	
	/**
	 * Events
	 */
	
	public void onEventMainThread(PlayerPlaybackChangeEvent event) {
		if (getView() != null) {
			_updateControls(event.getState());
		}
	}
	
	public void onEventMainThread(PlayerLoadingChangeEvent event) {
		if (getView() != null) {
			// UNLOADED hides the episode buttons. LOADING and LOADED both show them for the
			// event's episode, so the buttons appear before loading finishes. Any other state
			// leaves them unchanged.
			switch (event.getState()) {
				case UNLOADED:
					_updateEpisode(null);
					break;
				case LOADING:
				case LOADED:
					_updateEpisode(event.getEpisode());
					break;
				default:
					// Do nothing
			}
		}
	}
	
	public void onEventMainThread(EpisodeLikeChangeEvent event) {
		if (getView() != null) {
			Episode currEpisode = _playerManager.getCurrentEpisode();
			
			// The event can concern any episode; only one whose id matches the current episode
			// changes the like button.
			if (currEpisode != null && currEpisode.getEpisodeId() == event.getEpisodeId()) {
				_likeButton.setSelected(event.getLike());
			}
		}
	}
	
	public void onEventMainThread(UserSignInSuccessEvent event) {
		if (getView() != null) {
		}
	}
	
	public void onEventMainThread(UserSignOutEvent event) {
		if (getView() != null) {
			_likeButton.setHeartFull(false);
		}
	}
	
	
	/**
	 * Private utilities
	 */
	
	private void _updateControls(PlaybackState playbackState) {
		_playButton.setState(playbackState);
	}
	
	private void _updateEpisode(Episode episode) {
		if (episode == null) {
			_likeButton.setVisibility(View.GONE);
			_downloadButton.setVisibility(View.GONE);
			_shareButton.setVisibility(View.GONE);
			_chatButton.setVisibility(View.GONE);
		} else {
			_likeButton.setHeartFull(episode.getLike());
			_likeButton.setVisibility(View.VISIBLE);
			_shareButton.setVisibility(View.VISIBLE);
			// Download appears only for episodes that are not live and have download enabled. For
			// example, a live episode with downloads enabled still hides it.
			_downloadButton.setVisibility(!episode.isLive() && episode.getDownloadEnabled() ? View.VISIBLE : View.GONE);
			_chatButton.setVisibility(!episode.existUserId()? View.GONE : View.VISIBLE);
		}
	}
	
	@Override
	protected void onEnsureLoginResult(int requestId, Bundle requestPayload, boolean success, User user) {
		if (!success) {
			_likeButton.setHeartFull(false);
		} else {
			UserActionsManager actions = Managers.getManager(UserActionsManager.class);
			int episodeId = requestPayload.getInt("episode_id");
			
			// Like
			if (requestId == 1) {
				actions.likeEpisode(episodeId);
			}
			
			// Unlike
			else if (requestId == 2) {
				actions.unlikeEpisode(episodeId);
			}
		}
	}
	
	
	/**
	 * Private classes
	 */
	
	class PlayButtonListener implements View.OnClickListener {
		
		/**
		 * OnClickListener implementation
		 */
		@Override
		public void onClick(View v) {
			// Every state other than STOPPED counts as active, so a click in any such state stops
			// playback.
			if (((PlayerPlayPauseButton)v).getState() == PlaybackState.STOPPED) {
				_playerManager.play();
			} else {
				_playerManager.stop();
			}
		}
	}
	
	class LikeButtonListener implements View.OnClickListener {
		
		/**
		 * OnClickListener implementation
		 */
		@Override
		public void onClick(View v) {
			Episode episode = _playerManager.getCurrentEpisode();
			
			if (episode != null) {
				Bundle payload = new Bundle();
				payload.putInt("episode_id", episode.getEpisodeId());
				
				// Unlike the episode
				if (_likeButton.isSelected()) {
					_likeButton.setHeartFull(false);
					
					ensureLogin(2, payload);
				}
				
				// Like the episode
				else {
					_likeButton.setHeartFull(true);
					
					ensureLogin(1, payload);
				}
			}
		}
	}
	
	private class ShareClickListener implements View.OnClickListener {
		
		/**
		 * OnClickListener implementation
		 */
		@Override
		public void onClick(View v) {
			Episode episode = _playerManager.getCurrentEpisode();
			
			if (episode != null) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, episode.getSiteUrl());
				// FLAG_ACTIVITY_NEW_DOCUMENT opens the chooser as a separate document task in the
				// recents list.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
				
				getActivity().startActivity(Intent.createChooser(intent, episode.getTitle()));
			}
		}
	}
	
	private class DownloadClickListener implements View.OnClickListener {
		
		/**
		 * OnClickListener implementation
		 */
		@Override
		public void onClick(View v) {
			Episode episode = _playerManager.getCurrentEpisode();
			
			if (episode != null) {
				// The route builder produces the download URL from the episode id. It is then
				// handed to whatever app handles ACTION_VIEW for that URL.
				String url = _apiManager.getRouteBuilder().buildEpisodeDownloadUrl(episode.getEpisodeId());
				
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				// If no app can handle the URL, startActivity throws ActivityNotFoundException.
				startActivity(intent);
			}
		}
	}
	
	private class ChatClickListener implements View.OnClickListener {
		
		/**
		 * OnClickListener implementation
		 */
		@Override
		public void onClick(View v) {
			Episode episode = _playerManager.getCurrentEpisode();
			
			// The cast requires this fragment to be a child of PlayerFragment, which is how
			// PlayerFragment creates it. Passing true slides the chat panel in with animation.
			if (episode != null) {
				((PlayerFragment)getParentFragment()).openChat(true);
			}
		}
	}
}
