package com.telmezo.lib.api.resources;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A show: its title and author. Parsing "{}" gives an empty one.
 */
public class Show {

  public static final Parser<Show> PARSER = json -> {
    Show show = new Show();
    show._showId = json.optInt("show_id");
    show._title = Json.optString(json, "title");
    show._author = json.isNull("author") ? null : User.PARSER.parse(json.getJSONObject("author"));
    return show;
  };

  private int _showId;
  private String _title;
  private User _author;


  public int getShowId() {
    return _showId;
  }


  public String getTitle() {
    return _title;
  }


  /**
   * @return The show's owner, or null
   */
  public User getAuthor() {
    return _author;
  }


  /**
   * @return The same JSON that PARSER reads
   */
  public JSONObject toJSON() throws JSONException {
    return new JSONObject()
      .put("show_id", _showId)
      .put("title", _title)
      .put("author", _author != null ? _author.toJSON() : null);
  }

}
