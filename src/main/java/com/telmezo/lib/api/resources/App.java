package com.telmezo.lib.api.resources;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's record on the server: its title, help email, skin colour and show. Parsing "{}"
 * gives an empty one.
 */
public class App {

  private static final int DEFAULT_SKIN_SELECTION_COLOR = 0xffffffff;

  public static final Parser<App> PARSER = json -> {
    App app = new App();
    app._title = Json.optString(json, "title");
    app._helpEmail = Json.optString(json, "help_email");
    app._showId = json.optInt("show_id");
    String color = Json.optString(json, "skin_selection_color");
    try {
      app._skinSelectionColor = color != null ? 0xff000000 | Integer.parseInt(color.substring(1), 16) : DEFAULT_SKIN_SELECTION_COLOR;
    }
    catch (NumberFormatException e) {
      throw new JSONException("Bad skin_selection_color: " + color);
    }
    return app;
  };

  private String _title;
  private String _helpEmail;
  private int _skinSelectionColor;
  private int _showId;


  public String getTitle() {
    return _title;
  }


  public String getHelpEmail() {
    return _helpEmail;
  }


  /**
   * @return The opaque colour of "#rrggbb", white when there is none
   */
  public int getSkinSelectionColor() {
    return _skinSelectionColor;
  }


  public int getShowId() {
    return _showId;
  }


  /**
   * @return The same JSON that PARSER reads
   */
  public JSONObject toJSON() throws JSONException {
    return new JSONObject()
      .put("title", _title)
      .put("help_email", _helpEmail)
      .put("skin_selection_color", String.format("#%06x", _skinSelectionColor & 0xffffff))
      .put("show_id", _showId);
  }

}
