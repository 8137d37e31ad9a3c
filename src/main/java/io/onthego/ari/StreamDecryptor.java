/*
 * Copies streams and wraps an encrypted input stream so that reads return decrypted bytes. decrypt
 * turns the password into a triple-DES key through deriveKey and sets up CBC decryption with PKCS5
 * padding and an all-zero eight-byte IV. copy can then drain the returned stream into any output
 * stream.
 */
package io.onthego.ari;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class StreamDecryptor {

  /** Number of KB to read per iteration. */
  private static final int BUFFER_KBS = 128;

  private static final int KB_IN_B = 1024;

  public static void copy(InputStream in, OutputStream out) throws IOException {
    // One 128 KiB buffer is reused, and only the byteCount bytes read each pass are written;
    // neither stream is closed here.
    final byte[] buffer = new byte[BUFFER_KBS * KB_IN_B];
    int byteCount;
    while ((byteCount = in.read(buffer)) != -1) {
      out.write(buffer, 0, byteCount);
    }
  }

  /* Derives a 24-byte triple-DES key from the MD5 digest of the password,
     repeating the first 8 bytes as the last 8. */
  private static byte[] deriveKey(final String password)
      throws NoSuchAlgorithmException, UnsupportedEncodingException, NoSuchPaddingException,
      InvalidKeyException {
    byte[] digestBytes = MessageDigest.getInstance("md5").digest(password.getBytes("utf-8"));
    byte[] keyBytes = Arrays.copyOf(digestBytes,24);
    // Arrays.copyOf zero-fills indices 16 to 23 after the 16-byte digest, and this loop overwrites
    // them.
    for (int i = 16, j = 0; i < 24;) {
      keyBytes[i++] = keyBytes[j++];
    }
    return keyBytes;
  }

  public static InputStream decrypt(InputStream encryptedIn, String password)
      throws NoSuchAlgorithmException, UnsupportedEncodingException, NoSuchPaddingException,
      InvalidKeyException, InvalidAlgorithmParameterException {
    byte[] keyMaterial = deriveKey(password);
    SecretKeySpec keySpec = new SecretKeySpec(keyMaterial, "DESede");
    IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);

    final Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
    cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);

    // Decryption happens as the caller reads from the returned stream, which pulls from
    // encryptedIn.
    return new CipherInputStream(encryptedIn, cipher);
  }
}
