/*
 * Builds click listeners that open an external URI (web page, mail, phone call, SMS, Skype,
 * Twitter profile) through an ACTION_VIEW intent. Each static factory adds a URI scheme in front
 * of the given value and stores the result. onClick then turns that string into an intent and
 * starts it from the stored context. Every factory returns null for a null argument, so the caller
 * gets no listener at all rather than one holding a broken URI.
 */
package com.telmezo.lib.share;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.telmezo.android.http.client.utils.URIBuilder;
import com.telmezo.lib.api.resources.User;
import com.telmezo.lib.managers.Managers;
import com.telmezo.lib.user.UserManager;

import org.slf4j.LoggerFactory;

public class OpenExternalLinksOnClick implements View.OnClickListener {

  private String _action;
  private String _url;
  private Context _context;
  
  private OpenExternalLinksOnClick(String action, String url, Context context) {
    _action = action;
    _url = url;
    _context = context;
  }


  public static OpenExternalLinksOnClick openMail(String email, Context context) {
    return email != null ? new OpenExternalLinksOnClick(Intent.ACTION_VIEW, "mailto:" + email, context) : null;
  }


  public static OpenExternalLinksOnClick openUrl(String url, Context context) {
    return url != null ? new OpenExternalLinksOnClick(Intent.ACTION_VIEW, url, context) : null;
  }
  
  
  /**
   * When a user is logged in, the target is wrapped in authenticationUrl, which carries the user's
   * digest and the target as the "redirect" parameter. When no user is logged in, or building the
   * wrapped URL throws anything, the plain url is opened instead.
   */
  public static OpenExternalLinksOnClick openUrlWithAuthentication(String url, String authenticationUrl, Context context) {
    OpenExternalLinksOnClick result = null;
    
    User user = Managers.getManager(UserManager.class).getUser();    
    
    if (user == null) {
      result = openUrl(url, context);
    }
    else {
      try {
        URIBuilder authUrl = new URIBuilder(authenticationUrl);
        authUrl.addParameter("digest", user.getAuthKey().generateDigest());                
        authUrl.addParameter("redirect", url);
        result = openUrl(authUrl.build().toString(), context);
      }
      catch (Exception e) {
        // Fallback to standard url
        result = openUrl(url, context);
      }      
    }
    
    return result;
  }
  
  
  public static OpenExternalLinksOnClick openTwitterUserPage(String twitterUsername, Context context) {
    return twitterUsername != null ? new OpenExternalLinksOnClick(Intent.ACTION_VIEW, "http://www.twitter.com/" + twitterUsername, context) : null;
  }
  
  
  public static OpenExternalLinksOnClick openSkypeCall(String skypeUsername, Context context) {
    return skypeUsername != null ? new OpenExternalLinksOnClick(Intent.ACTION_VIEW, "skype:" + skypeUsername, context) : null;
  }
  
  
  public static OpenExternalLinksOnClick openTelephoneCall(String telephoneNumber, Context context) {
    return telephoneNumber != null ? new OpenExternalLinksOnClick(Intent.ACTION_VIEW, "tel:" + telephoneNumber, context) : null;
  }
  
  
  public static OpenExternalLinksOnClick openTelephoneSms(String telephoneNumber, Context context) {
    return telephoneNumber != null ? new OpenExternalLinksOnClick(Intent.ACTION_VIEW, "sms:" + telephoneNumber, context) : null;
  }

  
  @Override
  public void onClick(View view) {
    try {
      Intent intent = new Intent(_action, Uri.parse(_url));
      // Marks the launched activity so that resetting this app's task clears it, rather than
      // leaving it in the app's task.
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
      _context.startActivity(intent);
    }
    catch (ActivityNotFoundException e) {
      // A scheme with no installed handler, such as skype: when no app handles it, is only logged,
      // and the click does nothing.
      LoggerFactory.getLogger(OpenExternalLinksOnClick.class).warn("Unable to launch intent for {}", _url, e);
    }
  }

}
