/*
 * Rebuilds a URI with extra query parameters: the constructor keeps the raw query, addParameter
 * appends encoded pairs, and build splices them back between path and fragment.
 */
package com.telmezo.android.http.client.utils;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

/**
 * Adds query parameters to a URI.
 */
public class URIBuilder {

  private final URI _uri;
  private final StringBuilder _query;


  public URIBuilder(String uri) throws URISyntaxException {
    _uri = new URI(uri);
    _query = new StringBuilder(_uri.getRawQuery() != null ? _uri.getRawQuery() : "");
  }


  /**
   * Appends name=value, both URL-encoded, to the query.
   */
  public URIBuilder addParameter(String name, String value) {
    // The separator goes only between pairs, so an empty query starts without "&".
    if (_query.length() > 0) {
      _query.append('&');
    }
    _query.append(_encode(name)).append('=').append(_encode(value));
    return this;
  }


  public URI build() throws URISyntaxException {
    String uri = _uri.toString();
    int end = _uri.getRawFragment() != null ? uri.indexOf('#') : uri.length();
    int start = _uri.getRawQuery() != null ? uri.indexOf('?') : end;
    String query = _query.length() > 0 ? "?" + _query : "";
    return new URI(uri.substring(0, start) + query + uri.substring(end));
  }


  private static String _encode(String value) {
    try {
      return URLEncoder.encode(value, "UTF-8");
    }
    catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

}
