/*
 * Renders episode chat messages in two row layouts, one for the current user's messages and one
 * for everyone else's, on top of EpisodeMessagesAdapter. The base adapter queries the overridden
 * hooks for type count, type, layout and id, then calls _hydrateView to fill each row. The user's
 * own balloons are tinted with the selection color given to the constructor or to
 * setSelectedColor; all others use a fixed normal color. Per-message metadata "actionsVisible" and
 * "status" decide whether the delete and retry actions, a spinner or an error icon appear, and
 * whether the balloon is dimmed.
 */
package com.telmezo.custom.chat;

import android.graphics.PorterDuff;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.emojione.Emojione;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.telmezo.custom.prod.app_12756.R;
import com.telmezo.lib.api.resources.EpisodeMessage;
import com.telmezo.lib.formatters.DateTimeFormatter;
import com.telmezo.lib.messages.EpisodeMessagesAdapter;
import com.telmezo.lib.util.ViewUtil;

public class ChatMessagesAdapter extends EpisodeMessagesAdapter {

	private int					_normalColor	= 0xffebebeb;
	private int					_selectionColor;
	
	public ChatMessagesAdapter(int episodeId, boolean canModify, int selectionColor) {
		super(episodeId, canModify);
		_selectionColor = selectionColor;
	}
	
	/**
	 * notifyDataSetChanged makes the rows that are already visible hydrate again with the new
	 * tint.
	 */
	public void setSelectedColor(int selectionColor) {
		_selectionColor = selectionColor;
		notifyDataSetChanged();
	}
	
	/**
	 * The type is the enum ordinal and the count is the enum size (two), so every type stays
	 * between 0 and count minus one.
	 */
	@Override
	protected int _getItemTypeCount() {
		return MessageType.values().length;
	}
	
	@Override
	protected int _getItemType(EpisodeMessage message) {
		return (_isMine(message) ? MessageType.MINE : MessageType.OTHERS).ordinal();
	}
	
	@Override
	protected int _getResource(EpisodeMessage message) {
		return _isMine(message) ? R.layout.chat_item_mine : R.layout.chat_item_others;
	}
	
	@Override
	protected long _getItemId(EpisodeMessage message) {
		return message.getMessageId();
	}
	
	/**
	 * Message ids are reported but not declared stable, so the list does not rely on them across
	 * data changes.
	 */
	@Override
	public boolean hasStableIds() {
		return false;
	}
	
	@Override
	protected void _hydrateView(EpisodeMessage message, View view) {

		/*
		 * Get view references
		 */
		View 		baloonView 				= _getViewElementById(view, R.id.chat_item_baloon, View.class);
		View		arrowView 				= _getViewElementById(view, R.id.chat_item_baloon_arrow, View.class);
		View		actionsView 			= _getViewElementById(view, R.id.chat_item_actions, View.class);
		
		ImageView   authorImage				= _getViewElementById(view, R.id.chat_item_author_image, ImageView.class);
		TextView	authorName				= _getViewElementById(view, R.id.chat_item_author_name, TextView.class);
		TextView	messageText				= _getViewElementById(view, R.id.chat_item_message_text, TextView.class);
		TextView	messageTimestamp		= _getViewElementById(view, R.id.chat_item_message_time, TextView.class);
		ImageView	messageStatus			= _getViewElementById(view, R.id.chat_item_status, ImageView.class);
		Button		deleteButton			= _getViewElementById(view, R.id.chat_item_delete_button, Button.class);
		Button		retryButton				= _getViewElementById(view, R.id.chat_item_retry_button, Button.class);
		
		// The buttons get the row's list position tag, because the shared click handlers are
		// attached to the buttons rather than to the row.
		deleteButton.setTag(R.id.list_view_position, view.getTag(R.id.list_view_position));
		retryButton.setTag(R.id.list_view_position, view.getTag(R.id.list_view_position));
		
		/*
		 * Inflate the data
		 */
		authorName.setText(message.getAuthorFullname());
		// Emoji shortnames in the text are turned into unicode characters, and the time is shown
		// relative to now.
		messageText.setText(Emojione.shortnameToUnicode(message.getText(), true));
		messageTimestamp.setText(DateTimeFormatter.formatTimeAgo(view.getContext(), message.getCreatedAt().getTime()));
		// The placeholder is set before the asynchronous load, so a recycled row never shows the
		// previous author's picture and keeps the placeholder when there is no URL.
		authorImage.setImageResource(R.drawable.common_user_placeholder);
		
		if(message.getAuthorImageUrl() != null) {
			ImageLoader.getInstance().displayImage(message.getAuthorImageUrl(), authorImage);
		}
		
		/*
		 * Applies visual customization
		 */
		int color = _isMine(message) ? _selectionColor : _normalColor;
		// MULTIPLY tints the balloon and arrow backgrounds together, so both shapes always share
		// one color.
		baloonView.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		arrowView.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);

		/*
		 * Compute item state
		 */
		boolean 	canDelete				= _canDelete(message);
		boolean 	canRetry				= _canRetry(message);
		boolean		allowActions			= canDelete || canRetry;
		// Actions count as open only when one is allowed and the "actionsVisible" metadata is
		// true; a missing entry defaults to false.
		boolean		areActionsOpen			= allowActions && message.getMetadata("actionsVisible", Boolean.class, false);
		boolean 	showMessage				= true;
		
		deleteButton.setOnClickListener(canDelete ? DELETE_CLICK_HANDLER : null);
		deleteButton.setVisibility(canDelete ? View.VISIBLE : View.GONE);
		
		retryButton.setOnClickListener(canRetry ? RETRY_CLICK_HANDLER : null);
		retryButton.setVisibility(canRetry ? View.VISIBLE : View.GONE);
		
		/*
		 * Controls the visibility of the views
		 */
		actionsView.setVisibility(areActionsOpen ? View.VISIBLE : View.GONE);
		// A long press opens the actions only when delete or retry is possible; a plain tap on the
		// row or on the actions strip closes them.
		view.setOnLongClickListener(allowActions ? OPEN_ACTIONS_HANDLER : null);
		view.setOnClickListener(CLOSE_ACTIONS_HANDLER);
		actionsView.setOnClickListener(CLOSE_ACTIONS_HANDLER);
		
		// Dimming starts from whether the actions are open, and SENDING, DELETING and SEND_FAILURE
		// force it on. For example, open actions with SEND_SUCCESS give alpha 0.25, while closed
		// actions with DELETE_FAILURE give 1.0.
		showMessage = !areActionsOpen;
		
		/*
		 * Check for the error status
		 */
		switch(message.getMetadata("status", EpisodeMessage.Status.class)) {
		case SENDING:
		case DELETING:
			messageStatus.setImageResource(R.drawable.spinner_white);
			messageStatus.setVisibility(View.VISIBLE);
			showMessage = false;
			break;
			
		case SEND_SUCCESS:
		case DELETE_SUCCESS:
			// Resource 0 clears any spinner or error icon left in a recycled row.
			messageStatus.setImageResource(0);
			messageStatus.setVisibility(View.GONE);
			break;
					
		case SEND_FAILURE:
			messageStatus.setImageResource(R.drawable.chat_icon_error);
			messageStatus.setVisibility(View.VISIBLE);
			showMessage = false;
			break;
			
		case DELETE_FAILURE:
			messageStatus.setImageResource(R.drawable.chat_icon_error);
			messageStatus.setVisibility(View.VISIBLE);
			break;
		}
		
		ViewUtil.applyAlphaToView(baloonView, showMessage ? 1.0f : 0.25f);
		ViewUtil.applyAlphaToView(arrowView, showMessage ? 1.0f : 0.25f);
	}

	private enum MessageType {
		MINE,
		OTHERS
	}
}
