/*
 * Lists the show's episodes from DataManager and reacts to its sync events: pending sets
 * MainActivity's action bar to REFRESH, success or failure sets it back to NORMAL, and success
 * also refills the list. The adapter belongs to the current view, so onCreateView rebuilds it from
 * the in-memory episodes, which stay empty until the process's first sync succeeds.
 */
package com.telmezo.custom.show;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telmezo.custom.BaseFragment;
import com.telmezo.custom.MainActivity;
import com.telmezo.custom.data.DataManager;
import com.telmezo.custom.prod.app_12756.R;
import com.telmezo.lib.api.resources.Episode;
import com.telmezo.lib.audio.player.PlayerManager;
import com.telmezo.lib.events.ShowUpdateFailureEvent;
import com.telmezo.lib.events.ShowUpdatePendingEvent;
import com.telmezo.lib.events.ShowUpdateSuccessEvent;
import com.telmezo.lib.managers.Managers;

import de.greenrobot.event.EventBus;

/**
 * The root screen: the show's episodes, newest first. A tap plays one. While DataManager syncs,
 * the main action bar shows its refresh state.
 */
public class ShowFragment extends BaseFragment {

	private DataManager _dataManager;
	private EpisodesAdapter _adapter;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		_dataManager = Managers.getManager(DataManager.class);

		// Registered from attach to detach, so a sync that ends while stopped still resets the bar.
		EventBus.getDefault().register(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView list = (ListView)inflater.inflate(R.layout.show, container, false);
		_adapter = new EpisodesAdapter(getActivity());
		// Seeds the list with whatever the last sync left, so a recreated view needs no new sync.
		_adapter.addAll(_dataManager.getEpisodes());
		list.setAdapter(_adapter);
		list.setOnItemClickListener(new EpisodeClickListener());
		return list;
	}

	@Override
	public void onDetach() {
		EventBus.getDefault().unregister(this);
		super.onDetach();
	}

	@Override
	public String getAnalyticsViewName() {
		return "/show";
	}


	/**
	 * Events
	 */

	public void onEventMainThread(ShowUpdatePendingEvent event) {
		((MainActivity)getActivity()).setActionBarState(MainActivity.ActionBarState.REFRESH);
	}

	public void onEventMainThread(ShowUpdateSuccessEvent event) {
		((MainActivity)getActivity()).setActionBarState(MainActivity.ActionBarState.NORMAL);

		// The adapter exists only with a view. The bar is reset regardless, while the list waits
		// for onCreateView to reload.
		if (getView() != null) {
			// Clear, then addAll, replaces the list with the new sync's episodes instead of
			// appending duplicates.
			_adapter.clear();
			_adapter.addAll(_dataManager.getEpisodes());
		}
	}

	public void onEventMainThread(ShowUpdateFailureEvent event) {
		((MainActivity)getActivity()).setActionBarState(MainActivity.ActionBarState.NORMAL);
	}


	/**
	 * Private classes
	 */

	private static class EpisodesAdapter extends ArrayAdapter<Episode> {

		EpisodesAdapter(Context context) {
			// With only a layout resource, ArrayAdapter expects the root of show_episode to be a
			// TextView, which the cast in getView relies on.
			super(context, R.layout.show_episode);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView view = (TextView)super.getView(position, convertView, parent);
			// Sets the title instead of the text ArrayAdapter would take from the item's toString.
			view.setText(getItem(position).getTitle());
			return view;
		}
	}

	private class EpisodeClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The position indexes the adapter, which holds DataManager's order, newest first.
			Managers.getManager(PlayerManager.class).play(_adapter.getItem(position));
		}
	}
}
