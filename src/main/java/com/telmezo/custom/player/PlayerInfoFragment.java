/*
 * Shows the episode the player holds. On creation it reads the current episode from PlayerManager,
 * each PlayerLoadingChangeEvent then replaces it, and an UNLOADED state blanks the views.
 */
package com.telmezo.custom.player;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.telmezo.custom.BaseFragment;
import com.telmezo.custom.prod.app_12756.R;
import com.telmezo.lib.api.resources.Episode;
import com.telmezo.lib.api.resources.Image;
import com.telmezo.lib.audio.player.LoadingState;
import com.telmezo.lib.audio.player.PlayerManager;
import com.telmezo.lib.events.PlayerLoadingChangeEvent;
import com.telmezo.lib.managers.Managers;

import de.greenrobot.event.EventBus;

/**
 * The current episode's title, author and image, above the player controls.
 */
public class PlayerInfoFragment extends BaseFragment {

	/**
	 * Looked up once at attach, before the view exists, so onActivityCreated can read the current
	 * episode.
	 */
	private PlayerManager _playerManager;

	private TextView _titleView;
	private TextView _authorView;
	private ImageView _imageView;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		_playerManager = Managers.getManager(PlayerManager.class);

		// Registered from attach to detach like the other player parts: handlers check getView().
		EventBus.getDefault().register(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.player_info, container, false);
		_titleView = (TextView)view.findViewById(R.id.player_info_title);
		_authorView = (TextView)view.findViewById(R.id.player_info_author);
		_imageView = (ImageView)view.findViewById(R.id.player_info_image);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Events only report later changes, so the episode already loaded is shown here.
		_updateEpisode(_playerManager.getCurrentEpisode());
	}

	@Override
	public void onDetach() {
		EventBus.getDefault().unregister(this);
		super.onDetach();
	}

	/**
	 * Delivered on the main thread. The fragment stays registered between onDestroyView and
	 * onDetach, so the getView() check skips updates when no view is shown.
	 */
	public void onEventMainThread(PlayerLoadingChangeEvent event) {
		if (getView() != null) {
			// UNLOADED clears the display even if the event still carries an episode.
			_updateEpisode(event.getState() == LoadingState.UNLOADED ? null : event.getEpisode());
		}
	}

	/**
	 * A null episode blanks both texts. A null image, whether from no episode or from none
	 * returned by getImageWithFallback, passes a null URL to the loader.
	 */
	private void _updateEpisode(Episode episode) {
		Image image = episode != null ? episode.getImageWithFallback() : null;

		_titleView.setText(episode != null ? episode.getTitle() : null);
		_authorView.setText(episode != null ? episode.getAuthor() : null);
		ImageLoader.getInstance().displayImage(image != null ? image.getLargeUrl() : null, _imageView);
	}
}
