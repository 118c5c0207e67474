package com.telmezo.lib.api;

/**
 * A failed API call: the HTTP status code (0 when there was no readable answer) and the server's
 * message.
 */
public class ApiError {

  private final int _statusCode;
  private final String _message;


  public ApiError(int statusCode, String message) {
    _statusCode = statusCode;
    _message = message;
  }


  public int getStatusCode() {
    return _statusCode;
  }


  public String getMessage() {
    return _message;
  }


  /**
   * @return True for a 4xx status
   */
  public boolean isClientError() {
    return _statusCode >= 400 && _statusCode < 500;
  }


  /**
   * @return True for 401 (not signed in) or 403 (not allowed, e.g. banned)
   */
  public boolean isUnauthorized() {
    return _statusCode == 401 || _statusCode == 403;
  }


  @Override
  public String toString() {
    return "ApiError " + _statusCode + ": " + _message;
  }

}
