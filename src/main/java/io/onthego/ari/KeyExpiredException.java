/*
 * Unchecked exception whose message prints the expiry, given in epoch milliseconds, as a
 * year-month-day date.
 */
package io.onthego.ari;

public class KeyExpiredException extends RuntimeException {

  public KeyExpiredException(long expirationDate) {
    super(String.format(
        "The provided API key expired on %tF.",
        expirationDate
    ));
  }

}
