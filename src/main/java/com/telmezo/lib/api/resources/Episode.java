package com.telmezo.lib.api.resources;

import java.io.Serializable;

/**
 * An episode of a show. One built from its id alone lacks the other fields (see the exist*
 * methods) until it is fetched. Episodes are equal when their ids are.
 */
public class Episode implements Serializable {

  private static final long serialVersionUID = 1L;

  public static final Parser<Episode> PARSER = json -> {
    Episode episode = new Episode(json.getInt("episode_id"));
    episode._userId = json.isNull("user_id") ? null : json.getInt("user_id");
    episode._title = Json.optString(json, "title");
    episode._type = Json.optString(json, "type");
    episode._author = Json.optString(json, "author");
    episode._length = json.isNull("length") ? null : json.getInt("length");
    episode._like = json.isNull("like") ? null : json.getBoolean("like");
    episode._siteUrl = Json.optString(json, "site_url");
    episode._downloadEnabled = json.isNull("download_enabled") ? null : json.getBoolean("download_enabled");
    episode._live = json.optBoolean("live");
    episode._image = Json.optImage(json, "image");
    episode._showImage = Json.optImage(json, "show_image");
    return episode;
  };

  private final int _episodeId;
  private Integer _userId;
  private String _title;
  private String _type;
  private String _author;
  private Integer _length;
  private Boolean _like;
  private String _siteUrl;
  private Boolean _downloadEnabled;
  private boolean _live;
  private Image _image;
  private Image _showImage;


  public Episode(int episodeId) {
    _episodeId = episodeId;
  }


  public int getEpisodeId() {
    return _episodeId;
  }


  public boolean existUserId() {
    return _userId != null;
  }


  /**
   * @return The owner's user id, 0 when unknown
   */
  public int getUserId() {
    return _userId != null ? _userId : 0;
  }


  public String getTitle() {
    return _title;
  }


  /**
   * @return "live" or "recorded"
   */
  public String getType() {
    return _type;
  }


  /**
   * @return The author's display name
   */
  public String getAuthor() {
    return _author;
  }


  public boolean existLength() {
    return _length != null;
  }


  /**
   * @return The length in ms, 0 when unknown
   */
  public int getLength() {
    return _length != null ? _length : 0;
  }


  public boolean existLike() {
    return _like != null;
  }


  /**
   * @return Whether the signed-in user likes it
   */
  public boolean getLike() {
    return _like != null && _like;
  }


  public void setLike(boolean like) {
    _like = like;
  }


  public String getSiteUrl() {
    return _siteUrl;
  }


  public boolean existDownloadEnabled() {
    return _downloadEnabled != null;
  }


  public boolean getDownloadEnabled() {
    return _downloadEnabled != null && _downloadEnabled;
  }


  public boolean isLive() {
    return _live;
  }


  /**
   * @return The episode's image, else the show's
   */
  public Image getImageWithFallback() {
    return _image != null ? _image : _showImage;
  }


  @Override
  public boolean equals(Object other) {
    return other instanceof Episode && ((Episode) other)._episodeId == _episodeId;
  }


  @Override
  public int hashCode() {
    return _episodeId;
  }

}
