/*
 * Hosts the player screen: a blurred background image of the current episode, child fragments for
 * info, controls and chat, and the open or closed state of the chat panel. Child fragments are
 * looked up by tag and created only when missing, and the chat flag is saved in the instance state
 * and restored in onActivityCreated. Both EventBus loading events and onStart feed _updateImage,
 * which skips the reload when the image URL has not changed. The chat flag also drives back
 * handling, the analytics view name and the chat fragment's visibility hint.
 */
package com.telmezo.custom.player;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.telmezo.custom.BaseFragment;
import com.telmezo.custom.chat.ChatFragment;
import com.telmezo.custom.images.DisplayImageOptionsHelper;
import com.telmezo.custom.prod.app_12756.R;
import com.telmezo.lib.anim.AnimationUtil;
import com.telmezo.lib.api.resources.Episode;
import com.telmezo.lib.api.resources.Image;
import com.telmezo.lib.audio.player.PlayerManager;
import com.telmezo.lib.events.PlayerLoadingChangeEvent;
import com.telmezo.lib.image.BoxBlur;
import com.telmezo.lib.managers.Managers;

import de.greenrobot.event.EventBus;

public class PlayerFragment extends BaseFragment {
	
	private PlayerManager _playerManager;
	
	private ImageView _backgroundImageView;
	private View _backgroundMaskView;
	private View _playerViewContainer;
	private View _playerChatContainer;
	private PlayerInfoFragment _infoFragment;
	private PlayerControlsFragment _controlsFragment;
	private ChatFragment _chatMessagesFragment;
	
	/**
	 * Holds the URL last handed to the image loader, or null. It is cleared in onDestroyView so
	 * that a new view loads the image again.
	 */
	private String _bgImageLoaded;
	private DisplayImageOptions _bgImageOptions;
	private boolean _chatVisible;
	
	
	/**
	 * LifeCycle
	 */
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		_playerManager = Managers.getManager(PlayerManager.class);
		
		// Built on each attach. Memory caching is off, so blurred bitmaps are not kept in the
		// memory cache. The bundled player background is shown while loading, on failure and for a
		// null or empty URL.
		_bgImageOptions = DisplayImageOptionsHelper.getHeavyPresentationBuilder()
			.cacheInMemory(false)
			.postProcessor(new BlurPostProcessor())
			.showImageForEmptyUri(R.drawable.player_background)
			.showImageOnFail(R.drawable.player_background)
			.showStubImage(R.drawable.player_background)
			.build();
		
		EventBus.getDefault().register(this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.player, container, false);
		// Reset for every new view, so an open chat can only come back through the saved state
		// read in onActivityCreated.
		_chatVisible = false;
		_backgroundImageView = (ImageView)view.findViewById(R.id.player_background);
		_backgroundMaskView = view.findViewById(R.id.player_background_mask);
		_playerViewContainer = view.findViewById(R.id.player_view_container);
		_playerChatContainer = view.findViewById(R.id.player_chat_container);
		
		FragmentTransaction t = getChildFragmentManager().beginTransaction();
		
		// Setup the player info
		_infoFragment = (PlayerInfoFragment)getChildFragmentManager().findFragmentByTag("info");
		// The tag lookup reuses child fragments that the child FragmentManager restored after
		// recreation. A replace is queued only for missing ones, so a restored fragment is never
		// added twice.
		if (_infoFragment == null) {
			_infoFragment = new PlayerInfoFragment();
			t.replace(R.id.player_view_info, _infoFragment, "info");
		}
		
		// Setup the player controls
		_controlsFragment = (PlayerControlsFragment)getChildFragmentManager().findFragmentByTag("controls");
		if (_controlsFragment == null) {
			_controlsFragment = new PlayerControlsFragment();
			t.replace(R.id.player_view_controls, _controlsFragment, "controls");
		}
		
		// Show chat messages fragment
		_chatMessagesFragment = (ChatFragment)getChildFragmentManager().findFragmentByTag("chat");
		if (_chatMessagesFragment == null) {
			_chatMessagesFragment = new ChatFragment();
			t.replace(R.id.player_chat_messages, _chatMessagesFragment, "chat");
		}
		
		// All missing children go in one transaction. commit is asynchronous, so they may not be
		// attached yet when this method returns.
		t.commit();
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Make sure the chat view is displayed, if the user had it opened
		// after the configuration change or the app kill
		if (savedInstanceState != null && savedInstanceState.getBoolean("PlayerFragment:chatVisible")) {
			openChat(false);
		} else {
			closeChat(false);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Applies the current episode's image on each start; if the URL is unchanged, _updateImage
		// returns early without reloading.
		_updateImage(_playerManager.getCurrentEpisode());
	}
	
	@Override
	public void onDestroyView() {
		_bgImageLoaded = null;
		super.onDestroyView();
	}
	
	@Override
	public void onDetach() {
		EventBus.getDefault().unregister(this);
		_playerManager = null;
		super.onDetach();
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		
		if (_chatMessagesFragment != null) {
			// The chat fragment counts as visible only when this fragment is visible and the chat
			// container is shown. The null check covers calls made before onCreateView has created
			// the children.
			_chatMessagesFragment.setUserVisibleHint(isVisibleToUser && _playerChatContainer.getVisibility() == View.VISIBLE);
		}
	}
	
	@Override
	public String getAnalyticsViewName() {
		return _chatVisible? "/chat" : "/player";
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("PlayerFragment:chatVisible", _chatVisible);
	}
	
	@Override
	public boolean onBackPressed() {
		// Close the chat fragment if it is open
		if (_chatVisible) {
			// An open chat is closed with animation and the press is consumed. Returning false
			// lets the host handle the back press.
			closeChat(true);
			return true;
		} else {
			return false;
		}
	}
	
	
	/**
	 * Show and hide chat view
	 */
	
	public void openChat(boolean animated) {
		if (!_chatVisible) {
			_chatVisible = true;
			// The chat fragment takes this fragment's own hint, so opening chat on an off-screen
			// page keeps it marked as hidden.
			_chatMessagesFragment.setUserVisibleHint(getUserVisibleHint());
			
			if (animated) {
				AnimationUtil.executeEnterAnimation(getActivity(), _playerChatContainer, R.anim.slide_in_bottom);
			} else {
				_playerChatContainer.setVisibility(View.VISIBLE);
			}
			
			// Runs after the flag changes, so getAnalyticsViewName already reports the new view
			// name.
			updateAnalyticsTracking();
		}
	}
	
	public void closeChat(boolean animated) {
		if (_chatVisible) {
			_chatVisible = false;
			_chatMessagesFragment.setUserVisibleHint(false);
			
			if (animated) {
				AnimationUtil.executeExitAnimation(getActivity(), _playerChatContainer, R.anim.slide_out_bottom);
			} else {
				_playerChatContainer.setVisibility(View.GONE);
			}
			
			updateAnalyticsTracking();
		}
	}
	
	
	/**
	 * Events
	 */
	
	public void onEventMainThread(PlayerLoadingChangeEvent event) {
		if (getView() != null) {
			switch (event.getState()) {
				case UNLOADED:
					_updateImage(null);
					break;
				case LOADING:
				case LOADED:
					_updateImage(event.getEpisode());
					break;
				default:
					// Do nothing
			}
		}
	}
	
	private void _updateImage(Episode episode) {
		Image image = episode != null? episode.getImageWithFallback() : null;
		String url  = image != null? image.getBestUrl() : null;
		
		// Check if the URL has changed
		if (url == _bgImageLoaded || (url != null && url.equals(_bgImageLoaded))) {
			return;
		}
		
		_bgImageLoaded = url;
		ImageLoader.getInstance().displayImage(url, _backgroundImageView, _bgImageOptions, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				// Loader callbacks can arrive after the view is destroyed, and the getView() check
				// keeps them off the old mask. The mask is shown only after a successful load and
				// is hidden while loading and on failure.
				if (getView() != null) {
					_backgroundMaskView.setVisibility(View.INVISIBLE);
				}
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				if (getView() != null) {
					_backgroundMaskView.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				if (getView() != null) {
					_backgroundMaskView.setVisibility(View.INVISIBLE);
				}
			}
		});
	}
	
	
	/**
	 * Private classes
	 */
	
	private static class BlurPostProcessor implements BitmapProcessor {
		@Override
		public Bitmap process(Bitmap bmp) {
			// Runs on every decoded bitmap before it is displayed. With memory caching off, the
			// blur is redone whenever the image is decoded again.
			return BoxBlur.blurBitmap(bmp, 17);
		}
	}
}
