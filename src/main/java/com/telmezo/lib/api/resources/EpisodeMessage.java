package com.telmezo.lib.api.resources;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A chat message of an episode. Metadata holds the app's own state of the message, such as its
 * "status"; messages read from the server have status SEND_SUCCESS.
 */
public class EpisodeMessage {

  public enum Status {
    SENDING,
    SEND_SUCCESS,
    SEND_FAILURE,
    DELETING,
    DELETE_SUCCESS,
    DELETE_FAILURE
  }

  public static final Parser<EpisodeMessage> PARSER = json -> {
    EpisodeMessage message = new EpisodeMessage(json.getInt("message_id"));
    message._episodeId = json.getInt("episode_id");
    message._localId = Json.optString(json, "local_id");
    message._text = json.getString("text");
    message._createdAt = new Date(json.getLong("created_at"));
    message._authorId = json.getInt("author_id");
    message._authorFullname = Json.optString(json, "author_fullname");
    message._authorSiteUrl = Json.optString(json, "author_site_url");
    message._authorImageUrl = Json.optString(json, "author_image_url");
    message._authorOwner = json.optBoolean("author_owner");
    message.setMetadata("status", Status.SEND_SUCCESS);
    return message;
  };

  private int _messageId;
  private int _episodeId;
  private String _localId;
  private String _text;
  private Date _createdAt;
  private int _authorId;
  private String _authorFullname;
  private String _authorSiteUrl;
  private String _authorImageUrl;
  private boolean _authorOwner;
  private final Map<String, Object> _metadata = new HashMap<String, Object>();


  /**
   * @param messageId The server's id, 0 until the message is sent
   */
  public EpisodeMessage(int messageId) {
    _messageId = messageId;
  }


  public int getMessageId() {
    return _messageId;
  }


  public void setMessageId(int messageId) {
    _messageId = messageId;
  }


  public int getEpisodeId() {
    return _episodeId;
  }


  public void setEpisodeId(int episodeId) {
    _episodeId = episodeId;
  }


  /**
   * @return The id the sender gave the message before it had a server id, or null
   */
  public String getLocalId() {
    return _localId;
  }


  public void setLocalId(String localId) {
    _localId = localId;
  }


  public String getText() {
    return _text;
  }


  public void setText(String text) {
    _text = text;
  }


  public Date getCreatedAt() {
    return _createdAt;
  }


  public void setCreatedAt(Date createdAt) {
    _createdAt = createdAt;
  }


  public int getAuthorId() {
    return _authorId;
  }


  public void setAuthorId(int authorId) {
    _authorId = authorId;
  }


  public String getAuthorFullname() {
    return _authorFullname;
  }


  public void setAuthorFullname(String authorFullname) {
    _authorFullname = authorFullname;
  }


  public void setAuthorSiteUrl(String authorSiteUrl) {
    _authorSiteUrl = authorSiteUrl;
  }


  public String getAuthorImageUrl() {
    return _authorImageUrl;
  }


  public void setAuthorImageUrl(String authorImageUrl) {
    _authorImageUrl = authorImageUrl;
  }


  /**
   * @param authorOwner Whether the author owns the episode
   */
  public void setAuthorOwner(boolean authorOwner) {
    _authorOwner = authorOwner;
  }


  /**
   * @return The value stored under key, or null when there is none
   */
  public <T> T getMetadata(String key, Class<T> type) {
    return type.cast(_metadata.get(key));
  }


  /**
   * @return The value stored under key, or defaultValue when there is none
   */
  public <T> T getMetadata(String key, Class<T> type, T defaultValue) {
    T value = getMetadata(key, type);
    return value != null ? value : defaultValue;
  }


  public void setMetadata(String key, Object value) {
    _metadata.put(key, value);
  }

}
