package com.telmezo.lib.api.resources;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A signed-in user's API key.
 */
public class AuthKey {

  private final String _key;


  public AuthKey(String key) {
    _key = key;
  }


  public String getKey() {
    return _key;
  }


  /**
   * @return The SHA-256 digest of the key in lower-case hex, for links that sign the user in
   */
  public String generateDigest() {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(_key.getBytes(Charset.forName("UTF-8")));
      StringBuilder hex = new StringBuilder();
      for (byte b : digest) {
        hex.append(String.format("%02x", b & 0xff));
      }
      return hex.toString();
    }
    catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

}
