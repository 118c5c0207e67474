package com.telmezo.lib.messages;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.telmezo.lib.R;
import com.telmezo.lib.api.ApiCallbackBase;
import com.telmezo.lib.api.ApiCallbackMainThread;
import com.telmezo.lib.api.ApiError;
import com.telmezo.lib.api.ApiManager;
import com.telmezo.lib.api.resources.EpisodeMessage;
import com.telmezo.lib.api.resources.User;
import com.telmezo.lib.async.AsyncFutureGroup;
import com.telmezo.lib.lists.PaginatedListView;
import com.telmezo.lib.managers.Managers;
import com.telmezo.lib.realtime.EpisodeRealtimeListenerBase;
import com.telmezo.lib.realtime.EpisodeRealtimeManager;
import com.telmezo.lib.user.UserManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The messages of one episode, newest first: pages from the API as the list scrolls down, live
 * additions and deletions from EpisodeRealtimeManager on top. Subclasses give the rows' layouts
 * and fill them; the click handlers find their message through the R.id.list_view_position tag
 * that every row carries.
 */
public abstract class EpisodeMessagesAdapter extends BaseAdapter implements PaginatedListView.PaginatedAdapter {

	private static final int PAGE_SIZE = 20;

	private final Logger _logger = LoggerFactory.getLogger(EpisodeMessagesAdapter.class);

	private final int _episodeId;
	private final boolean _canModify;
	private final ApiManager _api;
	private final UserManager _userManager;
	private final EpisodeRealtimeManager _realtimeManager;
	private final RealtimeHandler _realtimeHandler;
	private final AsyncFutureGroup _requests;
	private final List<EpisodeMessage> _messages;
	private EpisodeMessagesAdapterListener _listener;

	/**
	 * Id of the last message of the last page received: the next page comes before it.
	 */
	private int _oldestMessageId;
	private boolean _loading;
	private boolean _hasMorePages;

	/**
	 * Calls the listener's onDeleteClick with the clicked row's message.
	 */
	protected final View.OnClickListener DELETE_CLICK_HANDLER = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if(_listener != null) {
				_listener.onDeleteClick(_getMessageOf(view));
			}
		}
	};

	/**
	 * Calls the listener's onRetryClick with the clicked row's message.
	 */
	protected final View.OnClickListener RETRY_CLICK_HANDLER = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if(_listener != null) {
				_listener.onRetryClick(_getMessageOf(view));
			}
		}
	};

	/**
	 * Opens the actions of the long-pressed row.
	 */
	protected final View.OnLongClickListener OPEN_ACTIONS_HANDLER = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View view) {
			_getMessageOf(view).setMetadata("actionsVisible", true);
			notifyDataSetChanged();
			return true;
		}
	};

	/**
	 * Closes the open actions, whichever view is clicked.
	 */
	protected final View.OnClickListener CLOSE_ACTIONS_HANDLER = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			closeActions();
		}
	};

	/**
	 * Starts listening to the episode's realtime messages at once.
	 *
	 * @param canModify Whether the signed-in user may delete others' messages
	 */
	public EpisodeMessagesAdapter(int episodeId, boolean canModify) {
		_episodeId = episodeId;
		_canModify = canModify;
		_api = Managers.getManager(ApiManager.class);
		_userManager = Managers.getManager(UserManager.class);
		_realtimeManager = Managers.getManager(EpisodeRealtimeManager.class);
		_realtimeHandler = new RealtimeHandler();
		_requests = new AsyncFutureGroup();
		_messages = new ArrayList<EpisodeMessage>();
		_hasMorePages = true;

		_realtimeManager.addListener(_episodeId, _realtimeHandler);
	}

	protected abstract int _getItemTypeCount();

	protected abstract int _getItemType(EpisodeMessage message);

	/**
	 * @return The layout of the message's row; rows of the same item type share one
	 */
	protected abstract int _getResource(EpisodeMessage message);

	protected abstract long _getItemId(EpisodeMessage message);

	/**
	 * Fills a row, new or recycled, with the message.
	 */
	protected abstract void _hydrateView(EpisodeMessage message, View view);

	public void setEpisodeMessagesListener(EpisodeMessagesAdapterListener listener) {
		_listener = listener;
	}

	/**
	 * Loads the newest page, dropping any page on its way.
	 */
	public void loadFirstPage() {
		_requests.abort();
		_loading = false;
		_oldestMessageId = 0;
		_hasMorePages = true;
		loadNextPage();
	}

	/**
	 * Loads the page before the oldest message received, unless a page is on its way or an
	 * empty page has ended the list.
	 */
	@Override
	public void loadNextPage() {
		if(_loading || !_hasMorePages) {
			return;
		}

		_loading = true;
		_api.getEpisodeMessages(_episodeId, _oldestMessageId, PAGE_SIZE)
			.notify(_requests)
			.notify(new ApiCallbackMainThread<List<EpisodeMessage>>(new PageCallback()));
	}

	/**
	 * Stops listening to the realtime messages and aborts the pending requests.
	 */
	public void release() {
		_realtimeManager.removeListener(_episodeId, _realtimeHandler);
		_requests.abort();
		_loading = false;
	}

	/**
	 * Lists message at position; one already listed (a retried send) moves there.
	 */
	public void add(int position, EpisodeMessage message) {
		int listed = getPosition(message);

		if(listed >= 0) {
			_messages.remove(listed);
		}
		_messages.add(position, message);
		notifyDataSetChanged();
	}

	/**
	 * Puts message in place of the listed one it matches (see getPosition); nothing when none.
	 */
	public void update(EpisodeMessage message) {
		int position = getPosition(message);

		if(position >= 0) {
			_messages.set(position, message);
			notifyDataSetChanged();
		}
	}

	public void remove(EpisodeMessage message) {
		int position = getPosition(message);

		if(position >= 0) {
			_messages.remove(position);
			notifyDataSetChanged();
		}
	}

	public void removeByAuthorId(int authorId) {
		Iterator<EpisodeMessage> iterator = _messages.iterator();

		while(iterator.hasNext()) {
			if(iterator.next().getAuthorId() == authorId) {
				iterator.remove();
			}
		}

		notifyDataSetChanged();
	}

	/**
	 * @return The position of the listed message that is message itself, or has its server id,
	 *         or its local id; -1 when none
	 */
	public int getPosition(EpisodeMessage message) {
		for(int i = 0; i < _messages.size(); i++) {
			EpisodeMessage listed = _messages.get(i);

			if(listed == message
					|| (message.getMessageId() != 0 && listed.getMessageId() == message.getMessageId())
					|| (message.getLocalId() != null && message.getLocalId().equals(listed.getLocalId()))) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Closes every row's actions.
	 */
	public void closeActions() {
		boolean changed = false;

		for(EpisodeMessage message : _messages) {
			if(message.getMetadata("actionsVisible", Boolean.class, false)) {
				message.setMetadata("actionsVisible", false);
				changed = true;
			}
		}

		if(changed) {
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return _messages.size();
	}

	@Override
	public EpisodeMessage getItem(int position) {
		return _messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return _getItemId(getItem(position));
	}

	@Override
	public int getViewTypeCount() {
		return _getItemTypeCount();
	}

	@Override
	public int getItemViewType(int position) {
		return _getItemType(getItem(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		EpisodeMessage message = getItem(position);
		View view = convertView;

		if(view == null) {
			view = LayoutInflater.from(parent.getContext()).inflate(_getResource(message), parent, false);
		}

		view.setTag(R.id.list_view_position, position);
		_hydrateView(message, view);
		return view;
	}

	/**
	 * @return The view with the id inside view, as type
	 */
	protected <T> T _getViewElementById(View view, int id, Class<T> type) {
		return type.cast(view.findViewById(id));
	}

	/**
	 * @return Whether the signed-in user wrote the message
	 */
	protected boolean _isMine(EpisodeMessage message) {
		User user = _userManager.getUser();
		return user != null && user.getUserId() == message.getAuthorId();
	}

	/**
	 * @return Whether the message, once sent, may be deleted by the signed-in user
	 */
	protected boolean _canDelete(EpisodeMessage message) {
		EpisodeMessage.Status status = message.getMetadata("status", EpisodeMessage.Status.class);
		boolean sent = status == EpisodeMessage.Status.SEND_SUCCESS || status == EpisodeMessage.Status.DELETE_FAILURE;
		return sent && (_isMine(message) || _canModify);
	}

	/**
	 * @return Whether the message is the signed-in user's and failed to send
	 */
	protected boolean _canRetry(EpisodeMessage message) {
		return _isMine(message) && message.getMetadata("status", EpisodeMessage.Status.class) == EpisodeMessage.Status.SEND_FAILURE;
	}

	private EpisodeMessage _getMessageOf(View view) {
		return getItem((Integer)view.getTag(R.id.list_view_position));
	}

	private class PageCallback extends ApiCallbackBase<List<EpisodeMessage>> {

		@Override
		public void onSuccess(List<EpisodeMessage> page) {
			_loading = false;
			_hasMorePages = !page.isEmpty();

			for(EpisodeMessage message : page) {
				// A realtime message may have been listed before its page came
				if(getPosition(message) < 0) {
					_messages.add(message);
				}

				_oldestMessageId = message.getMessageId();
			}

			notifyDataSetChanged();
		}

		@Override
		public void onFailure(ApiError error) {
			// The next scroll to the end asks again
			_loading = false;
			_logger.warn("Unable to load messages of episode " + _episodeId + ": " + error.getMessage());
		}
	}

	/**
	 * A message added with the local id of a listed one (the signed-in user's, sent from here)
	 * replaces it; others go on top.
	 */
	private class RealtimeHandler extends EpisodeRealtimeListenerBase {

		@Override
		public void onMessageAdded(EpisodeMessage message) {
			if(getPosition(message) >= 0) {
				update(message);
			}
			else {
				add(0, message);
			}
		}

		@Override
		public void onMessageDeleted(EpisodeMessage message) {
			remove(message);
		}
	}
}
