/*
 * Converts an Android camera size into the library's Size, copying width and height unchanged.
 */
package io.onthego.ari.android;

import android.hardware.Camera;

import com.google.common.base.Preconditions;

import io.onthego.ari.geometry.Size;

public final class Convert {

  public static Size toAri(Camera.Size size) {
    // A null size throws NullPointerException here rather than when its fields are read.
    Preconditions.checkNotNull(size);
    return new Size(size.width, size.height);
  }
}
