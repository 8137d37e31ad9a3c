/*
 * Lists the two directions something can face relative to the user.
 */
package io.onthego.ari;

public enum Facing {
  TOWARDS_USER,
  AWAY_FROM_USER
}
