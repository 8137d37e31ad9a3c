/*
 * Unchecked exception for a key that could not be decoded, built from a message or a cause.
 */
package io.onthego.ari;

public class KeyDecodingException extends RuntimeException {

  public KeyDecodingException(String message) {
    super(message);
  }

  public KeyDecodingException(Throwable cause) {
    super(cause);
  }

}
