package com.telmezo.android.http;

/**
 * A host to connect to: scheme, host name and port.
 */
public class HttpHost {

  private final String _hostname;
  private final int _port;
  private final String _scheme;


  /**
   * @param port -1 for the scheme's default port
   */
  public HttpHost(String hostname, int port, String scheme) {
    _hostname = hostname;
    _port = port;
    _scheme = scheme;
  }


  /**
   * @return For example "http://127.0.0.1:8765" (no port when it is -1)
   */
  public String toURI() {
    return _scheme + "://" + _hostname + (_port != -1 ? ":" + _port : "");
  }


  @Override
  public String toString() {
    return toURI();
  }

}
