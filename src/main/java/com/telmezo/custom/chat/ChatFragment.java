/*
 * Shows the chat for the episode the player has loaded and sends new messages from a text field.
 * Managers are fetched on attach and views are built in onCreateView. onActivityCreated feeds the
 * player's current loading state to its own handler before joining the EventBus, so an episode
 * that is already loaded starts the message stream at once. A LOADED state builds a fresh
 * ChatMessagesAdapter, loads its first page and registers the realtime listener for that episode;
 * UNLOADED or destroying the view tears both down. Send, delete and ban events update the adapter
 * and the shared _banned flag, and that flag, together with the user's verification, decides
 * whether the input field, the banned notice or the unverified notice is shown.
 */
package com.telmezo.custom.chat;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.telmezo.custom.BaseFragment;
import com.telmezo.custom.data.DataManager;
import com.telmezo.custom.prod.app_12756.R;
import com.telmezo.lib.api.ApiManager;
import com.telmezo.lib.api.resources.EpisodeMessage;
import com.telmezo.lib.api.resources.User;
import com.telmezo.lib.audio.player.PlayerManager;
import com.telmezo.lib.episode.EpisodeManager;
import com.telmezo.lib.events.EpisodeMessageDeleteStateChangeEvent;
import com.telmezo.lib.events.EpisodeMessageSendStateChangeEvent;
import com.telmezo.lib.events.PlayerLoadingChangeEvent;
import com.telmezo.lib.events.UserApplicationUpdateSuccessEvent;
import com.telmezo.lib.events.UserSignInSuccessEvent;
import com.telmezo.lib.events.UserSignOutEvent;
import com.telmezo.lib.events.UserUpdateSuccessEvent;
import com.telmezo.lib.lists.PaginatedListView;
import com.telmezo.lib.managers.Managers;
import com.telmezo.lib.messages.EpisodeMessagesAdapterListener;
import com.telmezo.lib.realtime.EpisodeRealtimeListenerBase;
import com.telmezo.lib.realtime.EpisodeRealtimeManager;
import com.telmezo.lib.share.OpenExternalLinksOnClick;
import com.telmezo.lib.user.UserManager;
import com.telmezo.lib.util.StringUtil;

import de.greenrobot.event.EventBus;

public class ChatFragment extends BaseFragment {

	private UserManager 			_userManager;
	private DataManager				_dataManager;
	private EpisodeManager			_episodeManager;
	private PlayerManager			_playerManager;
	private EpisodeRealtimeManager	_realtimeManager;
	private EditText 				_textField;
	private TextView				_bannedText;
	private TextView				_unverifiedText;
	private View					_emptyView;
	private PaginatedListView		_messagesList;
	private ChatMessagesAdapter		_messagesAdapter;
	private MessagesRealtimeListener _realtimeListener;
	
	/**
	 * Null while no episode is loaded; _stopMessagesStream relies on this to skip removing the
	 * realtime listener.
	 */
	private Integer 				_episodeId;
	/**
	 * True only when the signed-in user's id equals the episode owner's id; it is handed both to
	 * the adapter and to sendMessage.
	 */
	private boolean					_canModify;
	/**
	 * Set by _onUserBanned for the current user, cleared by _onUserSbanned and reset on every
	 * LOADED or UNLOADED state.
	 */
	private boolean					_banned;
	
	
	/**
	 * The realtime listener is created once here because the same instance must be passed to
	 * addListener and later to removeListener.
	 */
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		_userManager	= Managers.getManager(UserManager.class);
		_dataManager	= Managers.getManager(DataManager.class);
		_realtimeManager = Managers.getManager(EpisodeRealtimeManager.class);
		_episodeManager = Managers.getManager(EpisodeManager.class);
		_playerManager	= Managers.getManager(PlayerManager.class);
		_realtimeListener = new MessagesRealtimeListener();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View frame = inflater.inflate(R.layout.chat, container, false);
		_textField 				= (EditText)frame.findViewById(R.id.chat_send_message);
		_bannedText 			= (TextView)frame.findViewById(R.id.chat_send_banned);
		_unverifiedText			= (TextView)frame.findViewById(R.id.chat_send_unverified);
		_emptyView				= frame.findViewById(R.id.chat_empty_view);
		_messagesList 			= (PaginatedListView)frame.findViewById(R.id.chat_messages_view);
		
		// The touch handler only closes open item actions and returns false, so scrolling and item
		// clicks still work.
		MessagesListHandler messagesListHandler = new MessagesListHandler();
		_messagesList.setOnTouchListener(messagesListHandler);
		_messagesList.setEmptyView(_emptyView);
		_registerInputListener();
		return frame;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The handler is called directly with the player's present state before registering,
		// because a state change that happened earlier would never arrive through the bus.
		super.onActivityCreated(savedInstanceState);
		
		// First event refresh
		onEventMainThread(new PlayerLoadingChangeEvent(_playerManager.getLoadingState(), _playerManager.getCurrentEpisode()));
		
		// Register event bus listeners
		EventBus.getDefault().register(this);
	}
	
	/**
	 * Unregistering first stops bus events from reaching the handlers while the adapter is
	 * released; _episodeId is still set, so the stream stop can remove the realtime listener.
	 */
	@Override
	public void onDestroyView() {
		// Release the event bus listeners
		EventBus.getDefault().unregister(this);
		
		// Stop messages stream
		_stopMessagesStream();
		
		super.onDestroyView();
	}
	
	@Override
	public String getAnalyticsViewName() {
		return "/chat";
	}
	
	@Override
	protected void onEnsureLoginResult(int token, Bundle payload, boolean result, User login) {
		// Token 1 matches the ensureLogin call in onEditorAction, and the payload carries the text
		// under "message_to_send". If login fails, the text stays in the field.
		if(token == 1) {
			if(result) {
				// Send the message
				_episodeManager.sendMessage(_episodeId, payload.getString("message_to_send"), _canModify);
				
				// Clear the field
				_textField.setText("");
			}
		}
	}
	
	/**
	 * Tapping the unverified notice opens the account verification URL, passing the login digest
	 * URL for authentication.
	 */
	private void _registerInputListener() {
		SendChatMessageListener listener = new SendChatMessageListener();
		_textField.setOnEditorActionListener(listener);
		_textField.setOnFocusChangeListener(listener);
		
		// Register text that opens link
		_unverifiedText.setOnClickListener(
				OpenExternalLinksOnClick.openUrlWithAuthentication(
						Managers.getManager(ApiManager.class).getRouteBuilder().buildAccountVerificationUrl(), 
						Managers.getManager(ApiManager.class).getRouteBuilder().buildLoginDigestUrl(),
						getActivity()));
	}
	
	public void onEventMainThread(UserApplicationUpdateSuccessEvent event) {
		// The adapter is null between streams; setSelectedColor redraws the rows with the new
		// color.
		if(getView() == null || _messagesAdapter == null) 
			return;

		// Update the selection color
		_messagesAdapter.setSelectedColor(event.getApp().getSkinSelectionColor());
	}
	
	public void onEventMainThread(PlayerLoadingChangeEvent event) {
		if(getView() == null) 
			return;
		
		// UNLOADED drops the stream and every per-episode flag. LOADED sets the episode and
		// ownership, then starts a new stream. Other states leave the chat as it is.
		switch(event.getState()) {
		case UNLOADED:
			_stopMessagesStream();
			
			_episodeId = null;
			_canModify = false;
			_banned = false;
			break;
			
		case LOADED:
			User user = _userManager.getUser();
			
			_episodeId = event.getEpisode().getEpisodeId();
			// A guest user gets false here. A signed-in user with id 42 on an episode owned by id
			// 42 gets true.
			_canModify = (user != null && user.getUserId() == event.getEpisode().getUserId());
			_banned = false;
			
			// Update the list of messages
			_startMessagesStream();
			break;
			
		default:
			// Nothing to do
		}
	}
	
	public void onEventMainThread(EpisodeMessageSendStateChangeEvent event) {
		if(getView() == null || _messagesAdapter == null) 
			return;
		
		EpisodeMessage message = event.getMessage();
		
		// A SENDING message is inserted at index 0 and scrolled into view; SUCCESS and FAILURE
		// replace that entry in place with the new state.
		switch(event.getState()) {
		case SENDING:
			// Add the message to the list
			_messagesAdapter.add(0, message);

			// Scroll to the message
			_messagesList.smoothScrollToPosition(_messagesAdapter.getPosition(message));
			break;
			
		case SUCCESS:
			// Update the message in the list
			_messagesAdapter.update(message);
			break;
			
		case FAILURE:
			// Update the message in the list
			_messagesAdapter.update(message);
			break;
		}
		
		// Check if the user has been banned
		if(_userManager.getUser() != null && event.getState() == EpisodeMessageSendStateChangeEvent.State.FAILURE) {
			if(event.getError() != null && event.getError().isUnauthorized()) {
				_onUserBanned(_userManager.getUser().getUserId());
			}
		}
	}
	
	public void onEventMainThread(EpisodeMessageDeleteStateChangeEvent event) {
		if(getView() == null || _messagesAdapter == null) 
			return;
		
		EpisodeMessage message = event.getMessage();
		// The message is removed from the list only on SUCCESS; SENDING and FAILURE just refresh
		// its row so its status icon changes.
		switch(event.getState()) {
		case SENDING:
			// Update the message in the list
			_messagesAdapter.update(message);
			break;
			
		case SUCCESS:
			// Remove the message in the list
			_messagesAdapter.remove(message);
			break;
			
		case FAILURE:
			// Update the message in the list
			_messagesAdapter.update(message);
			break;
		}
	}
	
	/*
	 * Views
	 */
	protected void _updateSendMessageUI() {
		// A ban takes priority. Signed-out and verified users see the field, because login is
		// asked for only at send time. Only a signed-in, unverified user sees the unverified
		// notice.
		if(_banned) {
			_bannedText.setVisibility(View.VISIBLE);
			_unverifiedText.setVisibility(View.GONE);
			_textField.setVisibility(View.GONE);
			
		} else if(_userManager.getUser() == null || _userManager.getUser().isVerified()) {
			_bannedText.setVisibility(View.GONE);
			_unverifiedText.setVisibility(View.GONE);
			_textField.setVisibility(View.VISIBLE);
			
		} else {
			_bannedText.setVisibility(View.GONE);
			_unverifiedText.setVisibility(View.VISIBLE);
			_textField.setVisibility(View.GONE);
			
		}
	}
	
	/**
	 * In this class it is called only from the LOADED branch after _episodeId is set; a null id
	 * would fail when unboxed for the adapter constructor.
	 */
	protected void _startMessagesStream() {
		_updateSendMessageUI();
		
		// Update the list of messages
		_messagesAdapter = new ChatMessagesAdapter(_episodeId, _canModify, _dataManager.getApp().getSkinSelectionColor());
		_messagesList.setAdapter(_messagesAdapter);
		// The item listener is attached before the first page loads, so rows are wired to delete
		// and retry as soon as they appear.
		_messagesAdapter.setEpisodeMessagesListener(new MessagesItemHandler());

		_messagesAdapter.loadFirstPage();

		// Start the realtime
		_realtimeManager.addListener(_episodeId, _realtimeListener);
		_realtimeManager.setCanReadMessages(_episodeId, true);
	}
	
	protected void _stopMessagesStream() {
		// This runs with the flags still holding their old values; the UNLOADED branch resets them
		// afterwards.
		_updateSendMessageUI();
		
		// Empty the list of messages
		if(_messagesAdapter != null) {
			// The list is detached and the item listener cleared before release, so no row calls
			// back into a released adapter.
			_messagesList.setAdapter(null);
			_messagesAdapter.setEpisodeMessagesListener(null);
			_messagesAdapter.release();
			_messagesAdapter = null;
		}
		
		// Stop the realtime
		if(_episodeId != null) {
			_realtimeManager.removeListener(_episodeId, _realtimeListener);
		}
	}
	
	/**
	 * Messages by any banned author leave the list, but the send UI changes only when the banned
	 * user is the current one.
	 */
	private void _onUserBanned(int userId) {
		_messagesAdapter.removeByAuthorId(userId);
		
		if(_userManager.getUser() != null && _userManager.getUser().getUserId() == userId) {
			_banned = true;
			_updateSendMessageUI();
		}
	}
	
	/**
	 * An unban only clears the flag for the current user; messages removed by the ban are not
	 * restored here.
	 */
	private void _onUserSbanned(int userId) {
		if(_userManager.getUser() != null && _userManager.getUser().getUserId() == userId) {
			_banned = false;
			_updateSendMessageUI();
		}
	}
	
	/**
	 * Sign-in, sign-out and profile updates can change whether a user exists or is verified, so
	 * the send UI is recomputed.
	 */
	public void onEventMainThread(UserSignInSuccessEvent event) {
		_updateSendMessageUI();
	}
	
	public void onEventMainThread(UserSignOutEvent event) {
		_updateSendMessageUI();
	}
	
	public void onEventMainThread(UserUpdateSuccessEvent event) {
		_updateSendMessageUI();
	}
	
	/**
	 * Realtime ban notices take the same path as unauthorized send failures, through
	 * _onUserBanned.
	 */
	private final class MessagesRealtimeListener extends EpisodeRealtimeListenerBase {
		
		@Override
		public void onUserBanned(User user) {
			_onUserBanned(user.getUserId());
		}
		
		@Override
		public void onUserSbanned(User user) {
			_onUserSbanned(user.getUserId());
		}
	}
	
	private class MessagesListHandler implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN && _messagesAdapter != null)
				_messagesAdapter.closeActions();
			
			return false;
		}
	}
	
	/**
	 * Delete and retry go to the episode manager, whose results come back as the state change
	 * events handled above; a ban click does nothing.
	 */
	private class MessagesItemHandler implements EpisodeMessagesAdapterListener {

		@Override
		public void onDeleteClick(EpisodeMessage message) {
			_episodeManager.deleteMessage(message);
		}

		@Override
		public void onBanClick(EpisodeMessage message) {
		}

		@Override
		public void onRetryClick(EpisodeMessage message) {
			_episodeManager.sendMessage(message);
		}
	}
	
	private class SendChatMessageListener implements View.OnFocusChangeListener, TextView.OnEditorActionListener {

		/**
		 * The action is consumed only for IME_ACTION_SEND with non-empty text. The field is
		 * cleared later, in onEnsureLoginResult, after login succeeds.
		 */
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean result = false;
			
			if(actionId == EditorInfo.IME_ACTION_SEND) {
				String text = v.getText().toString();
				if(!StringUtil.isEmpty(text)) {
					// Send the message
					Bundle payload = new Bundle();
					payload.putString("message_to_send", text);
					ensureLogin(1, payload);
					
					result = true;
				}
			}
			
			return result;
		}

		public void onFocusChange(View v, boolean hasFocus) {
			
		}
	}
}
